package com.galvivex.program;

import java.io.Serializable;
import java.util.Set;

/**
 * An output step, serializable so it can be kept with its program.
 */
public interface IOutputStatement  extends Serializable{

	public String toXML();
	
	/**
	 * 
	 * @return Set of output variables which needs to be stored at output handler. 
	 */
	public Set<String> getContextVariables();
}
