/*
 * Sends serialized request objects to a server over one TLS socket and reads back one serialized
 * reply for each request. The socket factory is built in the constructor, and again on each
 * getInstance call, from an empty client key store and the platform's default trust managers.
 * connect opens the socket, completes the handshake and records the address; sendRequest reuses
 * that address to reconnect after a failed exchange. closeConnection releases the streams and the
 * socket.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.properties.EncryptableProperties;

public class ClientProxy implements ProxyTransportIf {
	/**
	 * Created when the class loads; getInstance rebuilds its socket factory on every call.
	 */
	static ClientProxy _instance = new ClientProxy();

	/**
	 * Recorded by connect so that sendRequest can reopen the same endpoint after a failure.
	 */
	String host;
	int port;
	/**
	 * Null until connect succeeds, and sendRequest uses it directly, so connect must run first.
	 */
	SSLSocket sock = null;

	ObjectInputStream is;
	ObjectOutputStream os;
	// the classes a response may hold: the JDK's and the product's
	private static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config.createFilter("java.**;com.galvivex.**;!*");

	// accepts every certificate; the connections no longer use it, they check the server against the trust store
	private static class MyTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	public ClientProxy() {
		initialize();
	}

	public static ClientProxy getInstance() {
		_instance.initialize();
		return _instance;
	}

	SSLSocketFactory sslFactory = null;

	private void initialize() {
		try {
			KeyManager[] kms = getKeyManagers();
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			// Passing null trust managers makes the context use the default ones, so the server
			// certificate is checked against the JVM trust store. Any exception here is dropped,
			// and sslFactory keeps its previous value.
			context.init(kms, null, new java.security.SecureRandom());
			sslFactory = context.getSocketFactory();
		} catch (Exception e) {
		}
	}

	public String getTrustStorePassword() {
		try {
			String resourceName = "/nccm.properties";

			InputStream in = this.getClass().getResourceAsStream(resourceName);
			if (in == null) {
				System.out.println("Error in loading resource nccm.properties. Exiting ...");
				System.exit(1);
			}

			Class cls = Class.forName("org.jasypt.encryption.pbe.StandardPBEStringEncryptor");
			Object obj = cls.newInstance();
			Method setPasswordMethod = cls.getDeclaredMethod("setPassword", new Class[] { String.class });
			setPasswordMethod.invoke(obj, new Object[] { "ENCRYPTOR_PASSWORD_PLACEHOLDER" });
			Method setIterationsMethod = cls.getDeclaredMethod("setKeyObtentionIterations", new Class[] { int.class });
			setIterationsMethod.invoke(obj, new Object[] { 5000 });
			Method setAlgorithmMethod = cls.getDeclaredMethod("setAlgorithm", new Class[] { String.class });
			setAlgorithmMethod.invoke(obj, new Object[] { "PBEWITHMD5ANDDES" });
			StringEncryptor encryptor = (StringEncryptor) obj;

			// When a value is read, EncryptableProperties decrypts it if it is written as
			// ENC(...). A missing resource or any error here ends the JVM with status 1.
			Properties props = new EncryptableProperties(encryptor);
			props.load(in);
			return props.getProperty("trustStorePasswd");
		} catch (Exception ee) {
			System.out.println("Error in loading resource nccm.properties. Exiting ... " + ee.getMessage());
			System.exit(1);
		}
		return null;
	}

	protected KeyManager[] getKeyManagers()
			throws IOException, GeneralSecurityException {
		String alg = KeyManagerFactory.getDefaultAlgorithm();

		KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);
		// no stream: an empty key store is created
		InputStream inStream = null;
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(inStream, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

		// The store is empty, so there are no client keys and no certificate is offered in the
		// handshake.
		kmFact.init(ks, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

		KeyManager[] kms = kmFact.getKeyManagers();

		return kms;
	}

	public void connect(String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		try {
			sock = (SSLSocket) sslFactory.createSocket(host, port);
			// Forces the handshake here, so certificate and protocol errors are thrown from
			// connect rather than on the first write.
			sock.startHandshake();
		} catch (Exception ee) {
			throw ee;
		}
	}

	@Override
	public synchronized Object sendRequest(ProxyMessage req, boolean retry) throws Exception {
		Object resp = null;

		try {
			// Each message starts with a fresh stream header. The output header is flushed before
			// the ObjectInputStream is built, because that constructor blocks until the peer's
			// header arrives.
			os = new ObjectOutputStream(sock.getOutputStream());
			os.writeObject(req);
			os.flush();

			is = new ObjectInputStream(sock.getInputStream());
			is.setObjectInputFilter(RESPONSE_FILTER);
			resp = is.readObject();
		} catch (Exception ee) {
			try {
				sock.close();
			} catch (Exception e) {
			}
			// The socket is replaced even when retry is false, so the next call starts on a fresh
			// connection. With retry true the request is resent once with retry false, which gives
			// at most two attempts. If the reconnect fails, its exception is thrown instead.
			connect(host, port);

			if (retry == false) {
				throw ee;
			}
			resp = sendRequest(req, false);
		}
		return resp;
	}

	@Override
	public void closeConnection() {
		// Each close is tried on its own, so one failure does not leave the others open; the
		// streams stay null until the first request.
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
		}
		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception e) {
		}
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (Exception e) {
		}
	}
}
