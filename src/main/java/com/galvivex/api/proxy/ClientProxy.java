/*
 * Carries proxy messages to a remote server as Java serialized objects over one SSL socket.
 * getInstance builds the socket factory for a shared instance from a classpath keystore. connect
 * must run before sendRequest, which writes one request and reads one reply on that socket. After
 * a failed exchange the socket is closed, reopened to the stored host and port, and the request
 * can be sent once more.
 */
package com.galvivex.api.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ClientProxy implements ProxyTransportIf  
{
	static ClientProxy _instance = new ClientProxy();
	String host;
	int port;
	SSLSocket sock = null;
	ObjectInputStream is;
	ObjectOutputStream os;
	SSLSocketFactory sslFactory = null;

	ClientProxy()
	{

	}

	public static ClientProxy getInstance()
	{
		// Each call runs initialize again and rebuilds the socket factory, but leaves any open
		// socket as it is.
		_instance.initialize();
		return _instance;
	}

	private void initialize()
	{
		try
		{
			KeyManager kms[] = getKeyManagers();
			SSLContext context = SSLContext.getInstance( "SSL" );
			// Only client key managers are given; null trust managers and a null random source
			// keep the platform defaults.
			context.init( kms, null, null );
			sslFactory = context.getSocketFactory();
		}
		catch(Exception e){

		}
		
	}
	protected KeyManager[] getKeyManagers() throws IOException,
			GeneralSecurityException
	{
		String alg = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory kmFact = KeyManagerFactory.getInstance( alg );
		InputStream inStream = this.getClass().getResourceAsStream(
				"/keystore" );
		KeyStore ks = KeyStore.getInstance( "jks" );
		// The same password unlocks both the keystore and the keys inside it.
		String password = System.getProperty( "javax.net.ssl.keyStorePassword", "nccmKeyStore" );
		ks.load( inStream, password.toCharArray() );
		kmFact.init( ks, password.toCharArray() );
		KeyManager kms[] = kmFact.getKeyManagers();
		return kms;
	}

	public void connect(String host,int port) throws Exception
	{
		this.host=host;
        this.port=port;
        try
        {
            sock = (SSLSocket) sslFactory.createSocket(host,port);
            sock.startHandshake();
        }
        catch(Exception e)
        {
            throw e;
        }
	}
	public synchronized Object sendRequest(ProxyMessage req,boolean retry) throws Exception
    {
        Object resp=null;
        InputStream in = null;

        try
        {
            // New object streams are made for each request, so each request starts with a fresh
            // stream header.
            os = new ObjectOutputStream(sock.getOutputStream());
            os.writeObject(req);
			os.flush();
            os.reset();
            in = sock.getInputStream();

            if (in != null )
            {
                is = new ObjectInputStream(in);
            	resp=is.readObject();
            }
        }
        catch(Exception ee)
        {
        	try
            {
            	sock.close();
            }
            catch(Exception e)
            {}
            // reconnect and try once more
            connect(host,port);
            // The second attempt passes retry as false, so a request is sent at most twice.
            if(retry)
            {
                return sendRequest(req,false);
            }
            else
            	throw ee;
        }
        return resp;
    }

	public void closeConnection(){
	
		try{
			sock.close();
			}catch(Exception e){}
	}

	
}
