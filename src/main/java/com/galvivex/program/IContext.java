/*
 * Holds the per-execution state that a program runs against. This covers variables stored as
 * collections of strings, per-statement variable maps, device property lookup, substitution of
 * variables into text, and delivery of output for a set of context variables.
 */
package com.galvivex.program;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IContext {
	
	public void execute() throws Exception;
	
	public Collection<String> getVariableVectorValue(String variable);
	
	public String getDeviceProperty(String property) throws Exception;
	
	/**
	 * Loop inputs call this to fill variable values into their regular expressions before
	 * compiling them.
	 */
	public String substituteVariables(String in);
	
	public void setStatementVariables(String statementIdentifier, Map<String,String> values);
	
	public String getVariableScalarValue(String variable);
	
	public void setVariable(String name, Collection<String> val, boolean active, boolean persistent, boolean persistentPerDevice, 
			String defValJSON, String description);
	
	public Map<String, Collection<String>> getVariables();
	
	public void setOutput(Set<String> contextVariables, String output) throws Exception;

}
