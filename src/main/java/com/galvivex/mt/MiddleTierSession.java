/*
 * Opens a session to a remote server through a DynamicProxyClient. Both init and sudoInit store
 * the host and port, log in with a UID/PASSWORD property map (plus SUDO_ID when one is given),
 * keep the returned session id, and look up the "WEBIF" object as the MiddleTierHanlderIf used for
 * XML requests. sendFile reuses the stored host, port and session id, so it depends on a prior
 * successful init. isConnected turns true only after both login and lookup succeed, and disconnect
 * uses the proxy client that init creates.
 */
package com.galvivex.mt;

import com.galvivex.api.files.SendFileThread;
import com.galvivex.api.files.UploadProgressListener;
import com.galvivex.nccm.nm.modules.proxy.DynamicProxyClient;
import com.galvivex.nccm.nm.modules.proxy.ProxyClientInvokerIf;

import java.io.InputStream;
import java.util.HashMap;

public class MiddleTierSession implements ProxyClientInvokerIf {

	private DynamicProxyClient proxyClient;
	/**
	 * Filled in by init or sudoInit; sessId is whatever doLogin returns and is later handed to
	 * each upload thread.
	 */
	String host = null, port = null, sessId = null;
	boolean isConnected = false;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean reconnect = false;
	
	private MiddleTierHanlderIf middleTierHanlderIf = null;

	public void sudoInit(String host, String port, String uid, String passwd,
			String sudoUid, boolean remote) throws Exception {
		this.host = host;
		this.port = port;
		HashMap<String, String> clientProperties = new HashMap<String, String>();
		clientProperties.put("UID", uid);
		clientProperties.put("PASSWORD", passwd);
		if (sudoUid != null)
			clientProperties.put("SUDO_ID", sudoUid);
		proxyClient = new DynamicProxyClient(host, port, clientProperties, this, 1);
		try {
			sessId = proxyClient.doLogin();
		} catch (Exception ex) {
			System.err.println("Exception in client login " + ex.getMessage());
			throw ex;
		}
		initializeServerApiIfs();
		isConnected = true;
	}

	public void init(String host, String port, String uid, String passwd)
			throws Exception {
		this.host = host;
		this.port = port;
		HashMap<String, String> clientProperties = new HashMap<String, String>();
		clientProperties.put("UID", uid);
		clientProperties.put("PASSWORD", passwd);
		proxyClient = new DynamicProxyClient(host, port, clientProperties, this, 1);
		try {
			sessId = proxyClient.doLogin();
		} catch (Exception ex) {
			System.err.println("Exception in client login " + ex.getMessage());
			throw ex;
		}
		// initialize server runtime api
		initializeServerApiIfs();
		isConnected = true;
	}

	private void initializeServerApiIfs() {
		middleTierHanlderIf = (MiddleTierHanlderIf) proxyClient
				.lookup("WEBIF");
	}

	public MiddleTierHanlderIf getMiddleTierIf(){
		return middleTierHanlderIf;
	}
	
	/**
	 * Returns fileName once the upload thread has started, not when the transfer has finished; it
	 * returns null if building the thread, sending the request or starting the thread throws.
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
			System.err.println("Exception in send file " + ee.getMessage());
			return null;
		}
	}

	/**
	 * Standalone run: logs in to a local server and sends one GetReport request; the reply is
	 * discarded.
	 */
	public static void main(String args[]) {
		try {
			MiddleTierSession mts = new MiddleTierSession();
			mts.init("127.0.0.1", "42603", "admin", "admin");
			mts.getMiddleTierIf().executeRequest("<Request requestId=\"1111\"><GetReport><ReportName>inventory_nodes</ReportName></GetReport></Request>");
		} catch (Exception ee) {
			System.err.println("Exception in main " + ee.getMessage());
		}
	}
	
	/**
	 * Calls proxyClient directly, so it must follow a call to init or sudoInit.
	 */
	public void disconnect(){
		proxyClient.closeConnection();
		isConnected = false;
	}

	public boolean isConnected() {
		return isConnected;
	}
	
	public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

	public boolean isReconnect() {
        return reconnect;
    }
	
	public String getSessionId(){
		return sessId;
	}
 
    /**
     * Both callbacks are empty, so a disconnect signalled by the server does not change
     * isConnected.
     */
    @Override
    public void serverConnected(String sessionId){
        
    }
    
    @Override
    public void serverDisconnected(){
        
    }
}
