/*
 * STAND-IN for the NCCM server (which commands network devices and can't be had here).
 * Not part of the product: it only lets the client code in src/main/java run for real.
 *
 * Serves the proxy protocol of com.galvivex.nccm.nm.modules.proxy over TLSv1.2 on this machine:
 * one request object read through a fresh ObjectInputStream, one reply written through a fresh
 * ObjectOutputStream, again and again; file uploads (FileSendRequest, then the bytes up to EOF)
 * and downloads (FileGetRequest). Settings (system properties):
 *   stub.backend.port  backend port (42605)      stub.mt.port  middle tier port (42603)
 *   stub.users         user:password,...          (admin:admin)
 *   stub.files         directory for uploaded files (a new temporary directory)
 *   stub.auditMillis   how long an audit runs     (1000)
 *   stub.trustStore    where its certificate is written, as a trust store for the clients
 *                      (nccmTrustStore, password changeit as in nccm.properties)
 */
package com.galvivex.stubs;

import com.galvivex.mt.MiddleTierHanlderIf;
import com.galvivex.nccm.api.BackendXmlIf;
import com.galvivex.nccm.nm.modules.proxy.FileGetRequest;
import com.galvivex.nccm.nm.modules.proxy.FileSendRequest;
import com.galvivex.nccm.nm.modules.proxy.ProxyInvalidSessionException;
import com.galvivex.nccm.nm.modules.proxy.ProxyInvocationMessage;
import com.galvivex.nccm.nm.modules.proxy.ProxyLoginMessage;
import com.galvivex.nccm.nm.modules.proxy.ProxyLoginResponse;
import com.galvivex.nccm.nm.modules.proxy.ProxyLookupMessage;
import com.galvivex.nccm.nm.modules.proxy.ProxyLookupResponse;
import com.galvivex.nccm.nm.modules.proxy.ProxyMultiConnectionMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class NccmStubServer {

	private final Map<String, Object> targets = new ConcurrentHashMap<String, Object>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final File filesDir;
	private final StubBackend backend;

	public NccmStubServer() throws Exception {
		for (String u : System.getProperty("stub.users", "admin:admin").split(",")) {
			int i = u.indexOf(':');
			users.put(u.trim(), u.substring(0, i).trim());
		}
		String dir = System.getProperty("stub.files");
		filesDir = dir == null ? Files.createTempDirectory("nccm-stub-files").toFile() : new File(dir);
		filesDir.mkdirs();
		backend = new StubBackend(Long.getLong("stub.auditMillis", 1000L));
		targets.put("BACKENDXMLIF", backend);
		targets.put("WEBIF", new StubMiddleTier(backend));
	}

	public StubBackend getBackend() {
		return backend;
	}

	public File getFilesDir() {
		return filesDir;
	}

	/** Starts listening on the backend and middle tier ports. */
	public NccmStubServer start() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		KeyStore keys = selfSignedKeyStore();
		kmf.init(keys, "stubpass".toCharArray());
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("nccm-stand-in", keys.getCertificate("stub"));
		try (OutputStream out = new FileOutputStream(System.getProperty("stub.trustStore", "nccmTrustStore"))) {
			trust.store(out, "changeit".toCharArray());
		}
		ctx.init(kmf.getKeyManagers(), null, null);
		int[] ports = { Integer.getInteger("stub.backend.port", 42605), Integer.getInteger("stub.mt.port", 42603) };
		for (int i = 0; i < ports.length; i++) {
			final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(ports[i], 50,
					InetAddress.getLoopbackAddress());
			ss.setEnabledProtocols(new String[] { "TLSv1.2" });
			ss.setNeedClientAuth(false);
			daemon(() -> {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						daemon(() -> serve(s));
					} catch (Exception e) {
						// closed
					}
				}
			});
		}
		System.out.println("NCCM stand-in listening on " + ports[0] + " (backend) and " + ports[1] + " (middle tier)");
		return this;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** A new key pair with a self-signed certificate, made by the JDK's keytool. */
	private static KeyStore selfSignedKeyStore() throws Exception {
		File ks = File.createTempFile("nccm-stub", ".p12");
		ks.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new Exception("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "stubpass".toCharArray());
		}
		ks.delete();
		return store;
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				ObjectInputStream ois = new ObjectInputStream(in);
				Object req = ois.readObject();
				if (req instanceof FileSendRequest) {
					FileSendRequest r = (FileSendRequest) req;
					if (sessions.contains(r.getSessionId())) {
						Files.write(storedFile(r.getFileName()).toPath(), in.readAllBytes());
					}
					break;
				}
				if (req instanceof FileGetRequest) {
					FileGetRequest r = (FileGetRequest) req;
					File f = storedFile(r.getFileName());
					if (sessions.contains(r.getSessionId()) && f.exists()) {
						out.write(Files.readAllBytes(f.toPath()));
					}
					out.flush();
					break;
				}
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(handle(req));
				oos.flush();
			}
		} catch (Exception e) {
			// the client closed the connection
		} finally {
			try {
				s.close();
			} catch (Exception ignore) {
			}
		}
	}

	private File storedFile(String name) {
		return new File(filesDir, new File(name.replace('\\', '/')).getName());
	}

	Object handle(Object req) {
		if (req instanceof ProxyLoginMessage) {
			Map<?, ?> props = ((ProxyLoginMessage) req).getClientProperties();
			Object uid = props == null ? null : props.get("UID");
			Object pw = props == null ? null : props.get("PASSWORD");
			if (uid == null || !uid.equals(users.get(uid + ":" + pw))) {
				return new ProxyLoginResponse(false, "Invalid user name or password", null);
			}
			String sid = UUID.randomUUID().toString();
			sessions.add(sid);
			return new ProxyLoginResponse(true, null, sid);
		}
		if (req instanceof ProxyMultiConnectionMessage) {
			String sid = ((ProxyMultiConnectionMessage) req).getSessionId();
			return sessions.contains(sid) ? new ProxyLoginResponse(true, null, sid)
					: new ProxyLoginResponse(false, "Unknown session", null);
		}
		if (req instanceof ProxyLookupMessage) {
			String id = ((ProxyLookupMessage) req).getTargetObjectId();
			Class<?> c = "BACKENDXMLIF".equals(id) ? BackendXmlIf.class : "WEBIF".equals(id) ? MiddleTierHanlderIf.class : null;
			return new ProxyLookupResponse(id, c, c != null);
		}
		if (req instanceof ProxyInvocationMessage) {
			ProxyInvocationMessage m = (ProxyInvocationMessage) req;
			if (!sessions.contains(m.getSessionId())) {
				return new ProxyInvalidSessionException("Invalid session: " + m.getSessionId());
			}
			Object target = targets.get(m.getTargetObjectId());
			if (target == null) {
				return new Exception("Unknown object: " + m.getTargetObjectId());
			}
			try {
				return findMethod(target, m).invoke(target, m.getArgs());
			} catch (InvocationTargetException e) {
				return e.getCause();
			} catch (Exception e) {
				return e;
			}
		}
		return new Exception("Unknown request: " + (req == null ? null : req.getClass().getName()));
	}

	/** The public method of that name whose parameter types match; a null type stands for a primitive. */
	private static Method findMethod(Object target, ProxyInvocationMessage m) throws NoSuchMethodException {
		Class<?>[] pt = m.getParamTypes() == null ? new Class<?>[0] : m.getParamTypes();
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] mt = method.getParameterTypes();
			if (!method.getName().equals(m.getMethodName()) || mt.length != pt.length) continue;
			boolean ok = true;
			for (int i = 0; i < mt.length; i++) {
				ok &= pt[i] == null ? mt[i].isPrimitive() : pt[i].equals(mt[i]);
			}
			if (ok) return method;
		}
		throw new NoSuchMethodException(m.getMethodName());
	}

	public static void main(String[] args) throws Exception {
		new NccmStubServer().start();
		Thread.currentThread().join();
	}
}
