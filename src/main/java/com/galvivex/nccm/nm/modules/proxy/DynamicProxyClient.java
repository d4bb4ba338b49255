/*
 * Gives out java.lang.reflect.Proxy instances for remote objects. lookup and lookupBulk ask the
 * server for a target's interface and register a proxy whose calls all go to invoke. invoke sends
 * the method name, parameter types and arguments in one message and returns the decoded reply. The
 * class is also the pool factory for its ClientProxy connections: each login builds a new pool.
 * The first connection carries the login, and later ones join the session. loggedIn, sessionId,
 * idHash and transportConnectionList are shared by these paths, and every lookup and call runs
 * doLogin first.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class DynamicProxyClient extends BasePooledObjectFactory<ClientProxy>
		implements InvocationHandler, ProxyClientIf {
	/**
	 * Rebuilt by getLoginProxy on every login; closeAllConnections closes it and sets it to null.
	 */
	GenericObjectPool<ClientProxy> transportConnectionPool = null;
	/**
	 * Every connection that create() has opened. While it is null, the next connection created is
	 * taken to be the login connection.
	 */
	ArrayList<ClientProxy> transportConnectionList = null;
	/**
	 * Milliseconds that a login waits for the pool to reach numServConn connections.
	 */
	private long TIME_OUT = 10000;
	/**
	 * Maps a target object id to its registered proxy; lookups answer from here before asking the
	 * server.
	 */
	private Hashtable idHash = new Hashtable();

	// HashMap of client properties
	private HashMap clientProps = null;

	private String sessionId;
	private boolean loggedIn = false;

	String host = null;
	String port = null;

	/**
	 * Caps the pool's total and idle sizes, and is the number of connections a login waits for.
	 */
	int numServConn = 3;

	ProxyClientInvokerIf invokerIf = null;

	public DynamicProxyClient(String host, String port, HashMap clientProperties, ProxyClientInvokerIf invokerIf,
			int numServConn) {
		this(host, port, clientProperties, invokerIf);
		this.numServConn = numServConn;
	}

	public DynamicProxyClient(String host, String port, HashMap clientProperties, ProxyClientInvokerIf invokerIf) {
		this.host = host;
		this.port = port;
		this.clientProps = clientProperties;
		this.invokerIf = invokerIf;
	}

	public void setClientProperties(HashMap clprops) {
		clientProps = clprops;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Pool callback for a connection being discarded. Close errors are printed, not rethrown, so
	 * the pool can finish destroying it.
	 */
	public void destroyObject(PooledObject<ClientProxy> p) throws Exception {
		System.out.println("Destroying ClientProxy");
		try {
			ClientProxy client = p.getObject();
			if (client != null) {
				client.closeConnection();
			}
		} catch (Exception e) {
			System.err.println("Error while destroying ClientProxy " + e.getMessage());
		}
	}

	@Override
	public Map<String, Object> lookupBulk(Set<String> targetIds) {
		if (targetIds == null || targetIds.isEmpty()) {
			return new HashMap<String, Object>();
		}
		ClientProxy proxy = null;
		try {
			doLogin();
			// Only ids missing from the cache go to the server, in one bulk message. For example,
			// with {a, b, c} and a already cached, the request carries {b, c} and a's proxy comes
			// from idHash.
			Set<String> newIds = new HashSet<String>();
			Map<String, Object> retMap = new HashMap<String, Object>();
			for (String targetId : targetIds) {
				Object o = idHash.get(targetId);
				if (o == null) {
					newIds.add(targetId);
				} else {
					retMap.put(targetId, o);
				}
			}
			if (newIds.isEmpty()) {
				return retMap;
			}
			ProxyBulkLookupMessage lkmsg = new ProxyBulkLookupMessage(newIds);
			proxy = transportConnectionPool.borrowObject();
			Object result = proxy.sendRequest(lkmsg, true);
			// The connection goes back to the pool before the reply is examined.
			if (proxy != null) {
				try {
					transportConnectionPool.returnObject(proxy);
				} catch (java.lang.IllegalStateException ex) {
					System.err.println("IllegalStateException when trying to add the object : " + proxy.toString()
							+ "IllegalStateException : " + ExceptionUtils.getStackTrace(ex));
				} catch (Exception ex) {
					System.err.println("Exception while return the object to pool Normal Exception trace : "
							+ ExceptionUtils.getStackTrace(ex));
				}
			}
			if (result instanceof ProxyBulkLookupResponse) {
				ProxyBulkLookupResponse resp = (ProxyBulkLookupResponse) result;
				Map<String, ProxyLookupResponse> map = resp.getTargetClasses();
				for (String target : map.keySet()) {
					ProxyLookupResponse m = map.get(target);
					// Targets that the server answered with null are left out of the returned map.
					if (m != null) {
						Object o = registerProxyObject(m);
						retMap.put(target,o);
					} 
				}
				return retMap;
			} else {
				System.err.println("Invalid response for ProxyBulkLookup request");
				return null;
			}
		} catch (Exception ex) {
			// Any failure, including a failed login, returns null instead of throwing.
			System.err.println("Exception while regristering proxy object. Exception stack trace : "
					+ ExceptionUtils.getStackTrace(ex));
			if (proxy != null) {
				try {
					transportConnectionPool.returnObject(proxy);
				} catch (java.lang.IllegalStateException is) {
					System.err.println("IllegalStateException when trying to add the object : " + proxy.toString()
							+ "Trace : " + ExceptionUtils.getStackTrace(is));
				} catch (Exception ee) {
					System.err.println("Exception while return the object to pool. Trace is : "
							+ ExceptionUtils.getStackTrace(ee));
				}
			}
			return null;
		}
	}

	@Override
	public Object lookup(String targetId) {
		ClientProxy proxy = null;
		try {
			doLogin();
			// The cache is checked only after doLogin, so even a cached id triggers a login once
			// the session has been reset.
			if (idHash.containsKey(targetId)) {
				return idHash.get(targetId);
			}
			ProxyLookupMessage lkmsg = new ProxyLookupMessage(targetId);
			proxy = transportConnectionPool.borrowObject();
			Object result = proxy.sendRequest(lkmsg, true);
			if (proxy != null) {
				try {
					transportConnectionPool.returnObject(proxy);
				} catch (java.lang.IllegalStateException ex) {
					System.err.println("IllegalStateException when trying to add the object : " + proxy.toString()
							+ "StackTrace : " + ExceptionUtils.getStackTrace(ex));
				} catch (Exception ex) {
					System.err.println("Exception while return the object to pool. "
							+ "Stack trace : " + ExceptionUtils.getStackTrace(ex));
				}
			}
			if (result instanceof ProxyLookupResponse) {
				ProxyLookupResponse resp = (ProxyLookupResponse) result;
				return registerProxyObject(resp);
			} else {
				System.err.println("Invalid response for ProxyLookup request");
				return null;
			}
		} catch (Exception ex) {
			System.err.println("Exception while registering the proxyObject. Stack trace : "
					+ ExceptionUtils.getStackTrace(ex));
			if (proxy != null) {
				try {
					transportConnectionPool.returnObject(proxy);
				} catch (java.lang.IllegalStateException is) {
					System.err.println("IllegalStateException when trying to add the object : " + proxy.toString()
							+ "IllegalStack trace : " + ExceptionUtils.getStackTrace(is));
				} catch (Exception ee) {
					System.err.println("Exception while return the object to pool. Stack trace : "
							+ ExceptionUtils.getStackTrace(ee));
				}
			}
			return null;
		}
	}

	public synchronized String doLogin() throws Exception {
		long t = System.currentTimeMillis();
		// Returns null, not the session id, when already logged in; use getSessionId to read the
		// id.
		if (loggedIn) {
			return null;
		}

		// A new login closes every earlier connection and drops the old pool before building a
		// fresh one.
		if (transportConnectionList != null) {
			closeAllConnections();
			transportConnectionList = null;
		}
		// The login travels on the new pool's first connection. create() skips the
		// multi-connection step for it because the list is still null.
		ClientProxy transport = getLoginProxy();
		System.out.println("Login - Connect: " + (System.currentTimeMillis() - t) + " msec");
		t = System.currentTimeMillis();
		ProxyLoginMessage msg = new ProxyLoginMessage(clientProps);
		Object result = transport.sendRequest(msg, true);
		try {
			transportConnectionPool.returnObject(transport);
		} catch (Exception ex) {
			System.err.println("Exception while return the object to pool from Login: " +
					ExceptionUtils.getStackTrace(ex));
		}
		if (result != null && result instanceof ProxyLoginResponse) {
			ProxyLoginResponse loginResp = (ProxyLoginResponse) result;
			System.out.println("Login - Response: " + (System.currentTimeMillis() - t) + " msec");
			t = System.currentTimeMillis();
			loggedIn = loginResp.isSuccess();
			sessionId = loginResp.getSessionId();
			if (!loggedIn) {
				System.err.println("DynamicProxyClient: failed to login " + loginResp.getReason());
				// A server-supplied exception is rethrown as it is; otherwise the reason text goes
				// into a RuntimeException.
				if (loginResp.getEx() != null) {
					throw loginResp.getEx();
				}
				throw new RuntimeException("Login to server failed: " + loginResp.getReason());
			} else {
				long systemTime = System.currentTimeMillis();
                long timeOut = systemTime + TIME_OUT;
                // Opens the other numServConn - 1 connections on background threads, then checks
                // once a second until the list holds numServConn. With the default of 3, that is
                // the login connection plus two more. If they are not there after 10 s, an
                // exception is thrown.
                populateConnections(sessionId);
                while (transportConnectionList.size() < numServConn) {
                	System.out.println("Number of sockets:" + transportConnectionList.size() + " Time elapsed:" + ((System.currentTimeMillis() - systemTime)/1000) + " Sec");
                    if (System.currentTimeMillis() >= timeOut){
                          throw new Exception(
                                      "Exception while creating socket. "
                                              + "Connection Timedout");
                    }
                    Thread.sleep(1000);
              }
				// The invoker is told of the connection only after the pool has been filled.
				invokerIf.serverConnected(sessionId);
				System.out.println("Login - pool: " + (System.currentTimeMillis() - t) + " msec");
				t = System.currentTimeMillis();
				return sessionId;
			}
		} else {
			throw new RuntimeException("Invalid response for login request.");
		}
	}

	/**
	 * Follows the same flow as doLogin() but sends the enhanced login message. If login fails and
	 * the user validation reports it unsuccessful, that validation response is returned instead of
	 * an exception. A successful login returns the validation response as well.
	 */
	public synchronized UserValidationResponse doLogin(boolean isEnhanced) throws Exception {
		long t = System.currentTimeMillis();
		if (loggedIn) {
			return null;
		}

		if (transportConnectionList != null) {
			closeAllConnections();
			transportConnectionList = null;
		}
		ClientProxy transport = getLoginProxy();
		System.out.println("Login - Connect: " + (System.currentTimeMillis() - t) + " msec");
		t = System.currentTimeMillis();
		EnhancedProxyLoginMessage msg = new EnhancedProxyLoginMessage(clientProps);
		Object result = transport.sendRequest(msg, true);
		try {
			transportConnectionPool.returnObject(transport);
		} catch (Exception ex) {
			System.err.println("Exception while return the object to pool from Login: "
							+ ExceptionUtils.getStackTrace(ex));
		}
		if (result != null && result instanceof EnhancedProxyLoginResponse) {
			EnhancedProxyLoginResponse loginResp = (EnhancedProxyLoginResponse) result;
			System.out.println("Login - Response: " + (System.currentTimeMillis() - t) + " msec");
			t = System.currentTimeMillis();
			loggedIn = loginResp.isSuccess();
			sessionId = loginResp.getSessionId();
			if (!loggedIn) {
				if (!loginResp.getUserValidationResponse().isSuccessful()) {
					return loginResp.getUserValidationResponse();
				}
				System.err.println("DynamicProxyClient: failed to login " + loginResp.getReason());
				if (loginResp.getEx() != null) {
					throw loginResp.getEx();
				}
				throw new RuntimeException("Login to server failed: " + loginResp.getReason());
			} else {
				long systemTime = System.currentTimeMillis();
				long timeOut = systemTime + TIME_OUT;
				populateConnections(sessionId);
				while (transportConnectionList.size() < numServConn) {
					System.out.println("Number of sockets:" + transportConnectionList.size() + " Time elapsed:"
							+ ((System.currentTimeMillis() - systemTime) / 1000) + " Sec");
					if (System.currentTimeMillis() >= timeOut) {
						throw new Exception("Exception while creating socket. Connection Timedout");
					}
					Thread.sleep(1000);
				}
				invokerIf.serverConnected(sessionId);
				System.out.println("Login - pool: " + (System.currentTimeMillis() - t) + " msec");
				t = System.currentTimeMillis();
				return loginResp.getUserValidationResponse();
			}
		} else {
			throw new RuntimeException("Invalid response for login request.");
		}
	}

	public void closeAllConnections() {
		// Requires transportConnectionList to be non-null; both callers check this first.
		int size = transportConnectionList.size();

		for (int i = 0; i < size; i++) {
			try {
				// Removing index 0 size times takes out every entry, even when a close throws.
				ClientProxy proxy = transportConnectionList.remove(0);
				proxy.closeConnection();
			} catch (Exception ee) {
				System.err.println("Exception while closing the proxy connection. Stack trace : " +
						ExceptionUtils.getStackTrace(ee));
			}
		}
		try {
			if (transportConnectionPool != null) {
				transportConnectionPool.clear();
				transportConnectionPool.close();
			}
		} catch (Exception ee) {
			System.err.println("Exception while closing the transportConnectionPool. Stack trace : "
					+ ExceptionUtils.getStackTrace(ee));
		}
		transportConnectionPool = null;
	}

	private void populateConnections(String sessionId) {
		try {
			// Starts at 1 because the login connection is already the first. Each addObject runs
			// create() on its own thread, and failures are only printed, so doLogin's wait loop is
			// what detects a shortfall.
			for (int i = 1; i < numServConn; i++) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							transportConnectionPool.addObject();
						} catch (Exception ee) {
							System.err
									.println("Exception while adding the object to transportConnectionPool. "
											+ "Stack trace : " + ExceptionUtils.getStackTrace(ee));
						}
					}
				});
				t.start();
			}
		} catch (Exception ee) {
			System.err.println("Exception while adding the object to transportConnectionPool. Stack trace : "
					+ ExceptionUtils.getStackTrace(ee));
		}
	}

	@Override
	public void closeConnection() {
		// Closes the sockets but leaves the list, the pool and the login state unchanged.
		if (transportConnectionList != null) {
			for (ClientProxy proxy : transportConnectionList) {
				try {
					proxy.closeConnection();
				} catch (Exception ee) {
					System.err.println("Exception while closing the proxy connection. Stack trace : "
							+ ExceptionUtils.getStackTrace(ee));
				}
			}
		}
	}

	private synchronized Object registerProxyObject(ProxyLookupResponse resp) {
		// Returns the proxy already made for this id, so an id maps to one proxy instance.
		if (idHash.containsKey(resp.getTargetObjectId())) {
			return idHash.get(resp.getTargetObjectId());
		}
		Class ifClass = resp.getInterfaceClass();
		Class[] interfaces = new Class[1];
		interfaces[0] = ifClass;
		ClassLoader cloader = this.getClass().getClassLoader();

		if (ifClass == null) {
			System.err.println("ERROR: DynamicProxyClient: registerProxyObject: ifClass is NULL");
		}
		if (cloader == null) {
			System.err.println("WARNING: DynamicProxyClient: registerProxyObject: cloader is NULL");
		}
		// Passing this as the handler sends every call on the proxy to invoke.
		Object obj = Proxy.newProxyInstance(cloader, interfaces, this);
		idHash.put(resp.getTargetObjectId(), obj);
		return obj;
	}

	private String getId(Object proxy) {
		Enumeration en = idHash.keys();
		while (en.hasMoreElements()) {
			String id = (String) en.nextElement();
			Object p = idHash.get(id);
			// Compares by identity, not equals, and scans the entries, so the cost grows with the
			// number of registered proxies.
			if (p == proxy) {
				return id;
			}
		}
		return null;
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		// A stale session or any RuntimeException resets the login state and notifies the invoker,
		// then retries once. The retry runs doLogin, which logs in again because loggedIn is now
		// false. A second failure resets the state again and propagates. Checked exceptions of any
		// other type pass through with no retry.
		try {
			return invokeMethod(proxy, m, args);
		} catch (ProxyInvalidSessionException ex) {
			System.err.println("ProxyClientSession expired: " + ex.getMessage());
			System.err.println("Attempting to re-login...");
			loggedIn = false;
			sessionId = null;
			invokerIf.serverDisconnected();

			try {
				return invokeMethod(proxy, m, args);
			} catch (Throwable th) {
				loggedIn = false;
				sessionId = null;
				invokerIf.serverDisconnected();
				throw th;
			}
		} catch (RuntimeException ex) {
			System.err.println("ProxyClientSession expired: " + ex.getMessage());
			System.err.println("Attempting to re-login...");
			loggedIn = false;
			sessionId = null;
			invokerIf.serverDisconnected();

			try {
				return invokeMethod(proxy, m, args);
			} catch (Throwable th) {
				loggedIn = false;
				sessionId = null;
				invokerIf.serverDisconnected();
				throw th;
			}
		}
	}

	private Object invokeMethod(Object proxy, Method m, Object[] args) throws Throwable {
		doLogin();

		ClientProxy trnsProxy = null;

		String id = getId(proxy);
		if (id == null) {
			throw new RuntimeException("DynamicProxyClient: attempt to call invoke on an un-registered object");
		}

		Class[] pt = m.getParameterTypes();
		if (pt != null && args != null) {
			for (int i = 0; i < pt.length; i++) {
				// Primitive parameter types are sent as null; for example, (int, String) goes out
				// as [null, String.class]. Nothing is replaced when args is null.
				if (pt[i].isPrimitive()) {
					pt[i] = null;
				}
			}
		}

		ProxyInvocationMessage message = new ProxyInvocationMessage(sessionId, id, m.getName(), pt, args);

		Object result = null;
		try {
			trnsProxy = transportConnectionPool.borrowObject();
			// With retry false there is one attempt. Any transport failure becomes a
			// RuntimeException, which invoke treats as a reason to log in again and retry.
			result = trnsProxy.sendRequest(message, false);
		} catch (Exception ex) {
			System.err.println("DynamicProxyClient: Error occured while invoking method on " + id + ". Stack trace : " +
					ExceptionUtils.getStackTrace(ex));
			throw new RuntimeException("ProxyClient: Exception " + ex + ", while invoking " + m);
		}
		if (proxy != null) {
			try {
				transportConnectionPool.returnObject(trnsProxy);
			} catch (java.lang.IllegalStateException ex) {
				System.err.println("IllegalStateException when trying to add the object : " + trnsProxy.toString()
						+ "IllegalStackTrace : " + ExceptionUtils.getStackTrace(ex));
			} catch (Exception ex) {
				System.err.println("Exception while return the object to pool normal Exception trace : "
						+ ExceptionUtils.getStackTrace(ex));
			}
		}
		// A ProxyLookupResponse means the remote method returned another remote object, which gets
		// its own proxy. A returned checked Throwable is rethrown as it is. A returned
		// RuntimeException is rethrown as a plain Exception holding its text, so it does not set
		// off invoke's re-login.
		if (result == null) {
			return result;
		} else if (result instanceof ProxyLookupResponse) {
			ProxyLookupResponse resp = (ProxyLookupResponse) result;
			return registerProxyObject(resp);
		} else if (!(result instanceof RuntimeException)) {
			if (result instanceof Throwable)
				throw (Throwable) result;
		} else if (result instanceof Throwable) {
			// RuntimeException to Exception
			throw new Exception(result.toString());
		}

		return result;
	}

	/**
	 * Setting false makes the next lookup or call run a full login again.
	 */
	public void setLoggedIn(boolean b) {
		loggedIn = b;
	}

	public Object sendMapMessage(ProxyMessage message) throws Exception {
		// Uses a one-off connection outside the pool, with no session message; it is closed in
		// finally even when the send fails. port must parse as an int.
		ClientProxy clientProxy = new ClientProxy();
		Object result = null;
		try {
			clientProxy.connect(host, Integer.parseInt(port));
			result = clientProxy.sendRequest(message, true);
		} finally {
			clientProxy.closeConnection();
		}
		return result;
	}

	public void disconnect() {
		// Closes only the shared singleton's connection, not the pooled ones.
		ClientProxy.getInstance().closeConnection();
		
	}

	@Override
	public ClientProxy create() throws Exception {
		ClientProxy tr = new ClientProxy();
		tr.connect(host, Integer.parseInt(port));
		// The first connection of a pool, created while the list is null, carries the login
		// itself. Each later one must present the current sessionId in a multi-connection message.
		// It is refused unless the server answers with a successful ProxyLoginResponse.
		if (transportConnectionList == null) {
			transportConnectionList = new ArrayList<ClientProxy>();
		} else {
			ProxyMultiConnectionMessage msg = new ProxyMultiConnectionMessage(sessionId);
			Object result = tr.sendRequest(msg, true);
			if (result != null && result instanceof ProxyLoginResponse) {
				ProxyLoginResponse loginResp = (ProxyLoginResponse) result;
				if (!loginResp.isSuccess()) {
					throw new RuntimeException(
							"Unable to verify the credentils. Close and restart the client again.");
				}
			} else {
				throw new RuntimeException("Invalid response for login request.");
			}
		}
		// Locked because the threads started by populateConnections call create() at the same
		// time.
		synchronized (transportConnectionList) {
			transportConnectionList.add(tr);
		}
		return tr;
	}

	@Override
	public PooledObject<ClientProxy> wrap(ClientProxy client) {
		return new DefaultPooledObject<ClientProxy>(client);
	}

	private ClientProxy getLoginProxy() throws Exception {
		ClientProxy clientProxy = null;
		try {
			// Builds a fresh pool for each login, sized to numServConn. Calling addObject and then
			// borrowObject makes the first create() run while the list is null, so that connection
			// becomes the login connection.
			transportConnectionPool = new GenericObjectPool(this);
			transportConnectionPool.setMaxTotal(numServConn);
			transportConnectionPool.setMaxIdle(numServConn);
			transportConnectionPool.addObject();
			clientProxy = transportConnectionPool.borrowObject();
			return clientProxy;
		} catch (Exception ee) {
			System.err.println("Exception while adding the object to transportConnectionPool. Stack trace : "
					+ ExceptionUtils.getStackTrace(ee));
			throw ee;
		}
	}

}
