/*
 * A runnable program made of a statement container. It is executed over a collection of device
 * ids, using a device repository and user input values keyed by Integer. It also exposes its
 * declared user inputs, the handler that receives its output, and a callback that is signalled
 * when execution is done.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.IDeviceRepo;
import com.galvivex.program.variables.VariableDefinition;
import com.galvivex.program.variables.VariableValues;

import java.util.Collection;
import java.util.Map;

public interface IProgram {
	
	public IStatementContainer getStatementContainer();
	
	public void executionDone();
	
	public IProgramOutputHandler getOutputHandler();
	
	public String getIdentifier();
	
	public Map<String,VariableDefinition>  getUserInputs();

	public void execute(Collection<Integer> devices, IDeviceRepo deviceRepo, Map<Integer,VariableValues> userInputs) throws Exception;
}
