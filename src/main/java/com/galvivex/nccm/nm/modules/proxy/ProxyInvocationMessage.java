package com.galvivex.nccm.nm.modules.proxy;

/**
 * Contains details for invoking a remote method.
 */
public class ProxyInvocationMessage extends ProxyMessage
{
  protected String sessionId;
  protected String targetObjectId;
  protected String methodName;
  protected Class[] paramTypes;
  protected Object[] args;
 
  /**
   * Constructor.
   *
   * @param sessId String identifier of the session
   * @param id String identifier of the remote object to act upon
   * @param method String name of the method to invoke
   * @param argTypes Class[] of the argument types associated with the method to invoke
   * @param args Object[] of the method arguments for the remote method call
   */
  public ProxyInvocationMessage(String sessId, String id, String method, Class[] argTypes, Object[] args) {
    this.sessionId = sessId;
    this.targetObjectId = id;
    this.methodName = method;
    // Both arrays are kept as given, not copied. paramTypes and args are expected to match
    // position by position.
    this.paramTypes = argTypes;
    this.args = args;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getTargetObjectId() {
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

  @Override
  public String toString() {
    // Shows session, target and method only, e.g. "s1:obj7.reboot()". Argument values and types
    // never appear.
    return sessionId + ":" + targetObjectId + "." + methodName + "()";
  }
}
