/*
 * Describes one remote method call by session, target id, method name, parameter types and
 * arguments.
 */
package com.galvivex.api.proxy;

public class ProxyInvocationMessage extends ProxyMessage {

	protected String sessionId;
	protected String targetObjectId;
	protected String methodName;
    /**
     * Entries for primitive parameters are null, as the sender sets them, and line up by position
     * with args.
     */
    protected Class paramTypes[];
	protected Object args[];

    public ProxyInvocationMessage(String sessId, String id, String method,Class argTypes[], Object args[])
    {
        sessionId = sessId;
        targetObjectId=id;
        methodName=method;
        paramTypes = argTypes;
        this.args=args;
    }

    public String getSessionId(){
        return sessionId;
    }
    
    public String getTargetObjectId(){
    	return targetObjectId;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getParamTypes() {
        return paramTypes;
    }

    public Object[] getArgs() {
        return args;
    }

    public String toString()
    {
        // Session s1, target obj and method run give s1:obj.run(); the arguments are left out.
        return sessionId+":"+targetObjectId+"."+methodName+"()";
    }
}
