/*
 * Keeps one shared instance that logs in to a remote server through a DynamicProxyClient and
 * exposes the server's "BACKENDXMLIF" object as a BackendXmlIf. init records the host, port and
 * credentials, while sudoInit logs in with the given credentials but records the sudo id as uId.
 * sendFile then uploads using the stored host, port and session id. main is a standalone run: it
 * loads encrypted properties, sets the SSL key and trust store system properties, logs in, submits
 * an audit through APIHelper, polls its status and prints the violations XML.
 */
package com.galvivex.nccm.api;

import com.galvivex.api.audit.PolicyAuditType;
import com.galvivex.api.files.UploadProgressListener;
import com.galvivex.api.xml.APIHelper;
import com.galvivex.api.xml.Status;
import com.galvivex.nccm.api.files.SendFileThread;
import com.galvivex.nccm.nm.modules.proxy.ClientProxy;
import com.galvivex.nccm.nm.modules.proxy.DynamicProxyClient;
import com.galvivex.nccm.nm.modules.proxy.ProxyClientInvokerIf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.properties.EncryptableProperties;

public class BackendIf implements ProxyClientInvokerIf {

	/**
	 * Created when the class loads; getInstance returns this same object each time, so calling
	 * init on it replaces the connection for every caller.
	 */
	static BackendIf _instance = new BackendIf();
	String host, port, uId, passwd;
	ClientProxy cProxy;
	DynamicProxyClient proxyClient;
	String sessId = null;
	BackendXmlIf backendXmlIf = null;

	public static BackendIf getInstance() {
		return _instance;
	}

	public void init(String host, String port, String uid, String passwd)
			throws Exception {
		// Delegates with remote set to true; neither init variant reads remote.
		init(host, port, uid, passwd, true);
	}

	public void init(String host, String port, String uid, String passwd,
			boolean remote) throws Exception {
		this.host = host;
		this.port = port;
		this.uId = uid;
		this.passwd = passwd;
		HashMap<String, String> clientProperties = new HashMap<String, String>();
		clientProperties.put("UID", uId);
		clientProperties.put("PASSWORD", passwd);
		proxyClient = new DynamicProxyClient(host, port, clientProperties, this);
		// Login exceptions propagate uncaught; host, port and credentials have already been
		// overwritten at that point, while backendXmlIf keeps its previous value.
		sessId = proxyClient.doLogin();

		// initialize server runtime api
		backendXmlIf = (BackendXmlIf) proxyClient.lookup("BACKENDXMLIF");

	}

	public void sudoInit(String host, String port, String uid, String passwd,
			String sudoUid, boolean remote) throws Exception {
		this.host = host;
		this.port = port;
		// uId holds the sudo id rather than the login uid, and passwd is not updated here, unlike
		// in init.
		this.uId = sudoUid;
		HashMap<String, String> clientProperties = new HashMap<String, String>();
		clientProperties.put("UID", uid);
		clientProperties.put("PASSWORD", passwd);
		if (sudoUid != null)
			clientProperties.put("SUDO_ID", sudoUid);
		proxyClient = new DynamicProxyClient(host, port, clientProperties, this);
		sessId = proxyClient.doLogin();

		// initialize server runtime api
		backendXmlIf = (BackendXmlIf) proxyClient.lookup("BACKENDXMLIF");

	}

	/**
	 * Same flow as the middle-tier upload: it returns fileName once the thread has started and
	 * null on any exception, with no message logged.
	 */
	public String sendFile(InputStream in, String fileName,
			UploadProgressListener listener) {
		try {
			SendFileThread sT = new SendFileThread(host, port, sessId,
					fileName, in, listener);
			sT.sendFileRequest();
			sT.start();
			return fileName;
		} catch (Exception ee) {
			return null;
		}
	}

	public String getHost() {
		return host;
	}

	public static void main(String args[]) {
		try {
			String resourceName = "/nccm.properties";
			InputStream in = BackendIf.class
					.getResourceAsStream(resourceName);
			if (in == null) {
				System.out
						.println("Error in loading resource nccm.properties. Exiting ...");
				System.exit(1);
			}
			// The encryptor is created by reflection and given a password, 5000 key iterations and
			// an algorithm before being wrapped in EncryptableProperties, so encrypted values in
			// the file are decrypted when getProperty reads them.
			Class cls = Class
					.forName("org.jasypt.encryption.pbe.StandardPBEStringEncryptor");
			Object obj = cls.newInstance();
			Method setPasswordMethod = cls.getDeclaredMethod("setPassword", String.class);
			setPasswordMethod.invoke(obj, "ENCRYPTOR_PASSWORD_PLACEHOLDER");
			Method setIterationsMethod = cls.getDeclaredMethod("setKeyObtentionIterations",
					int.class);
			setIterationsMethod.invoke(obj, 5000);
			Method setAlgorithmMethod = cls.getDeclaredMethod("setAlgorithm", String.class);
			setAlgorithmMethod.invoke(obj, "PBEWITHMD5ANDDES");
			Properties props = new EncryptableProperties((StringEncryptor) obj);
			props.load(in);
			// These properties are set before init opens the connection, so the default SSL
			// context, which is built on first use, picks up these stores.
			System.setProperty("javax.net.ssl.trustStore", "nccmTrustStore");
			System.setProperty("javax.net.ssl.trustStorePassword",
					props.getProperty("trustStorePasswd"));
			System.setProperty("javax.net.ssl.keyStore", "nccmKeyStore");
			System.setProperty("javax.net.ssl.keyStorePassword",
					props.getProperty("keyStorePasswd"));

			BackendIf backIf = BackendIf.getInstance();
			backIf.init("127.0.0.1", "42605", "admin", "admin", true);
			String deviceName = "2800";

			String taskName = deviceName + System.currentTimeMillis();
			String jobId = APIHelper.audit(taskName,
					deviceName, "Cisco", "C2600", "IOS", "12.3(6a)",
					readFileContents(new File("c:\\temp\\2800_config.txt")),
					PolicyAuditType.NSA.getPolicyGroupName());
			System.out.println("Obtained JobID = "+jobId);
			// Polls at most 10 times, about two seconds apart, and stops early once the job
			// reports 100 percent; the violations are fetched afterwards whether or not the job
			// completed.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(1000);
				Status st = APIHelper.checkStatus(jobId);
				if (st.getPercentCompleted() == 100) {
					break;
				}
				Thread.sleep(1000);
			}
			String response = APIHelper
					.getPolicyViolationsAsXML(jobId);
			System.out.println(response);
		} catch (Exception e) {
		}
	}

	/**
	 * Appends "\n" after every line that readLine returns, so CRLF endings become LF and any
	 * non-empty file gains a trailing newline; an empty file yields "". The reader is closed in
	 * finally even when reading throws.
	 */
	private static String readFileContents(File f) throws Exception {
		BufferedReader r = null;
		StringBuffer sb = new StringBuffer();
		try {
			r = new BufferedReader(new FileReader(f));
			String line = null;
			while ((line = r.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			if (r != null) {
				r.close();
			}
		}
		return sb.toString();
	}

	public BackendXmlIf getBackendXmlIf() {
		return backendXmlIf;
	}

	@Override
	public void serverDisconnected() {

	}

	@Override
	public void serverConnected(String sessionId) {

	}

	public DynamicProxyClient getProxyClient() {
		return proxyClient;
	}
}
