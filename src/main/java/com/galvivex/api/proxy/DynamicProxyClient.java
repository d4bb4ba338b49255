/*
 * Turns remote objects into local dynamic proxies whose method calls travel as messages over a
 * ProxyTransportIf. lookup logs in when needed, asks the server about a target id and builds a
 * proxy for the returned interface, caching it by id. Each call on such a proxy reaches invoke,
 * which finds the proxy's id, sends an invocation carrying the session id and unwraps the reply.
 * All proxies of one client share its login state and session id. A ProxyInvalidSessionException
 * clears that state so the next attempt logs in again.
 */
package com.galvivex.api.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class DynamicProxyClient implements InvocationHandler , ProxyClientIf
{
    private ProxyTransportIf transport;
    /**
     * Maps each target id to its proxy; lookup and getId both read it, and nothing removes
     * entries.
     */
    private Hashtable idHash = new Hashtable();

    private HashMap clientProps=null;
    private String sessionId;
    private boolean loggedIn = false;

    public DynamicProxyClient(ProxyTransportIf transport)
    {
        this.transport=transport;
    }

    public DynamicProxyClient(ProxyTransportIf transport,HashMap clientProperties){
        this.transport=transport;
        this.clientProps = clientProperties;
    }


    public void setClientProperties(HashMap clprops){
        this.clientProps = clprops;
    }

    public boolean isLoggedIn(){
        return this.loggedIn;
    }

    public String getSessionId(){
        return this.sessionId;
    }

    public synchronized Object lookup(String targetId)
    {
        try
        {
            doLogin();

            // A cached proxy is returned without asking the server, so repeated lookups of one id
            // give the same instance.
            if (idHash.containsKey(targetId))
            {
                return idHash.get(targetId);
            }

    		ProxyLookupMessage lkmsg = new ProxyLookupMessage(targetId);
    		Object result=transport.sendRequest(lkmsg,true);
            if (!(result instanceof ProxyLookupResponse))
            {
                System.err.println("Invalid response for ProxyLookup request");
                return null;
            }
            ProxyLookupResponse resp = (ProxyLookupResponse)result;
            return registerProxyObject(resp);
    	}
        catch (Exception ex)
        {
            System.err.println("Exception while registering the proxyObject: " + ex);
            ex.printStackTrace();
        }
        return null;
    }

    public synchronized String doLogin() throws Exception{
        Object result;
        // A login is sent only until one succeeds; after that this returns null instead of the
        // session id.
        if(this.loggedIn)
            return null;
            ProxyLoginMessage msg = new ProxyLoginMessage(clientProps);
            result = transport.sendRequest(msg,true);

            if (result!=null && result instanceof ProxyLoginResponse){
                ProxyLoginResponse loginResp = (ProxyLoginResponse)result;
                // Both fields are set before success is checked, so a failed login still replaces
                // the stored session id.
                this.loggedIn = loginResp.isSuccess();
                this.sessionId = loginResp.getSessionId();
                if(!this.loggedIn){
                    System.err.println("DynamicProxyClient: failed to login "+loginResp.getReason() );
                    throw new RuntimeException("Login to server failed: "+loginResp.getReason());
                }
                System.err.println("DynamicProxyClient: successfully logged-in: sessId->"+sessionId);
                return this.sessionId;
            }
            else {
                throw new RuntimeException("Invalid response for login request.");
            }
    }

    public void closeConnection(){
        this.transport.closeConnection();
    }


    private synchronized Object registerProxyObject(ProxyLookupResponse resp)
    {
        // An id seen before returns the existing proxy, which keeps one proxy per id.
        if (idHash.containsKey(resp.getTargetObjectId()))
        {
            return idHash.get(resp.getTargetObjectId());
        }
        Class ifClass = resp.getInterfaceClass();
        Class interfaces[] = new Class[1];
        interfaces[0]=ifClass;
        ClassLoader cloader=this.getClass().getClassLoader();
        if(ifClass==null){
            System.err.println("ERROR: DynamicProxyClient: registerProxyObject: ifClass is NULL");
        }
        if(cloader==null){
            System.err.println("WARNING: DynamicProxyClient: registerProxyObject: cloader is NULL");
        }
        // This client is the handler for every proxy it makes, so calls on any of them come to
        // invoke.
        Object obj = Proxy.newProxyInstance(cloader,interfaces, this);
        idHash.put(resp.getTargetObjectId(),obj);

        return obj;
    }

    /**
     * Compares with == while scanning, because calling equals on a proxy would itself go through
     * invoke to the server.
     */
    private String getId(Object proxy)
    {
        String id=null;
        Object p;
        Enumeration en=idHash.keys();
        while(en.hasMoreElements())
        {
            id=(String)en.nextElement();
            p = idHash.get(id);
            if(p==proxy)
                return id;
        }

        return null;
    }

    public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
        try
        {
            return invokeMethod(proxy,m,args);
        }
        catch(ProxyInvalidSessionException ex)
        {
            System.err.println("ProxyClientSession expired: "+ex.getMessage());
            System.err.println("Attempting to re-login...");
            // Clearing the login state makes the retry's doLogin send a fresh login; a second
            // expiry is not caught here.
            this.loggedIn = false;
            this.sessionId = null;
            return invokeMethod(proxy,m,args);
        }
    }

    private Object invokeMethod(Object proxy, Method m, Object[] args) throws Throwable
    {
        doLogin();
        Object result=null;
        String id=getId(proxy);
        if(id==null)
        {
            throw new RuntimeException("DynamicProxyClient: attempt to call invoke on an un-registered object");
        }

        //fix for primitive parameters
        Class pt[] = m.getParameterTypes();
        // Primitive types are replaced by null in the array from getParameterTypes, so for example
        // (int, String) is sent as (null, String).
        if(pt != null && args != null){
            for(int i=0;i<pt.length;i++){
                if(pt[i].isPrimitive()){
                    pt[i]=null;
                }
            }
        }

        ProxyInvocationMessage message=new ProxyInvocationMessage(sessionId,id,m.getName(),pt,args);
        try
        {
           // Any transport failure left after the transport's own retry becomes a RuntimeException
           // that names the method.
           result=transport.sendRequest(message,true);
        }
        catch (Exception ex)
		{
            System.err.println("DynamicProxyClient: Error occured while invoking method on " + id);
            throw new RuntimeException("ProxyClient: Exception " + ex + ", while invoking " + m);
		}

        if(result==null)
        {
            return result;
        }
        else if(result instanceof ProxyLookupResponse)
        {
            // A lookup response as a result means the method returned a remote object, which is
            // wrapped in its own cached proxy.
            return registerProxyObject((ProxyLookupResponse)result);
        }
        else if(result instanceof Throwable)
        {
            // A Throwable returned by the server, such as ProxyInvalidSessionException, is thrown
            // here as if the call had thrown it locally.
            throw(Throwable)result;
        }
        else
        {
            return result;
        }
    }
}
