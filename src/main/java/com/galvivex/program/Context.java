/*
 * Runs a loaded program once for each device, keeping the program's variables as named string
 * collections. execute seeds the variables from the per-device user inputs. executeProgram then
 * walks statements from the first one, following Goto results until a statement yields Exit, null,
 * another transfer or no next statement. Statement contexts are created lazily and cached by
 * identifier, and statements read and write variables through setVariable, setStatementVariables
 * and substituteVariables. Subclasses supply device properties by node id, and currentNodeId
 * tracks the device being run.
 */
package com.galvivex.program;

import com.galvivex.program.variables.VariableValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Context implements IContext {
	private static final Logger logger = Logger.getLogger(Context.class);
	
	protected IProgram program;

	protected IProgramDatasetHandler datasetHandler = new ProgramDatasetHandler();
	
	private IStatement currentStatement;
	
	/**
	 * Each name maps to its values; a scalar is a one-element collection, and scalar reads take
	 * the first element.
	 */
	protected Map<String, Collection<String>> variables = new HashMap<String, Collection<String>>();
	
	protected int currentNodeId;
	
	private Collection<Integer> devices;

	/**
	 * Cached per statement identifier and never cleared, so one statement context object is reused
	 * for every device.
	 */
	private Map<String, IStatementContext> stContexts;

	private IStatementContainer statementContainer;
	
	/**
	 * Per-device user input values keyed by node id; may be null.
	 */
	private Map<Integer, VariableValues> userInputs;
	
	public Context(Program program, Collection<Integer> devices, Map<Integer, VariableValues> vals) {
		this.program = program;
		this.devices = devices;
		this.statementContainer = program.getStatementContainer();
		this.userInputs = vals;
		
		if(statementContainer == null)
			return;
		
		// Sized to the statement count, since at most one context is cached per statement
		// identifier.
		stContexts = new HashMap<String, IStatementContext>(statementContainer.getNumStatements());
	}
	
	public void execute() throws Exception {		
		if(statementContainer == null) { 
			logger.info("No statements found. Not executing the program: " + program.getIdentifier());
			return;
		}
		
		for (int currentNodeId: devices) {
			// Variables start empty for each device so values from the previous device do not
			// carry over. Only non-null user inputs are seeded, as their toString text.
			variables.clear();
			if(userInputs != null && !userInputs.isEmpty()) {
				VariableValues valueContainer = userInputs.get(currentNodeId);
				if(valueContainer != null) {
					Map<String, Object> values = valueContainer.getAllValues();
					if(values != null && !values.isEmpty()) {
						for(String var: values.keySet()) {
							Object o = values.get(var);
							if(o != null) {
								List<String> s = new ArrayList<String>();
								s.add(o.toString());
								variables.put(var, s);
							}
						}
					}
				}
			}
			executeProgram(currentNodeId);
		}
		
		// Called once after all devices, also when the device collection is empty.
		program.executionDone();
	}
	
	private void executeProgram(int currentNodeId) throws Exception {		
		this.currentNodeId = currentNodeId;
		
		try {
			currentStatement = statementContainer.getFirstStatement();
			// The loop also ends when getNextStatement returns null because neither the result nor
			// the statement names a next statement.
			while(currentStatement != null) {
				String stIdentifier = currentStatement.getIdentifier();
				ExecutionResult result = executeStatement(stIdentifier);
				// A null result means executeStatement caught an exception or the statement
				// context returned null.
				if(result == null) {
					logger.info("statement execution: " + stIdentifier + " returned null in the program: " + program.getIdentifier() + ". Exiting for this device.");
					break;
				}
				
				EnumGoToType gotoType = result.getGotoType();
				
				if(gotoType == EnumGoToType.Exit) {
					logger.info("statement execution: " + stIdentifier + " resulted in exiting the program: " + program.getIdentifier() + ". Exiting for this device.");
					break;
				}
				
				// Only Goto moves on at the top level; Break and Continue have no enclosing
				// statement here and stop this device.
				if(gotoType == EnumGoToType.Goto)
					currentStatement = getNextStatement(result);
				else {
					logger.error("can not " + gotoType + " to " + result.getNextStatement() + " statement at the top level.");
					logger.error("statement execution: " + stIdentifier + " returned illegal result: " + result.getGotoType() + " in the program: " + program.getIdentifier() + ". Exiting for this device.");
					break;
				}
			}			
		} catch(Exception e) {
			// Any exception ends this device's run but not the loop over devices, and deviceDone
			// still runs below.
			logger.error(e);
		}
		deviceDone(currentNodeId);
	}

	/**
	 * The result's target wins; an empty target falls back to the current statement's own next
	 * statement. Example: a Goto with no target after statement A whose next is B continues at B.
	 */
	private IStatement getNextStatement(ExecutionResult result) {
		String nextStatementId = result.getNextStatement();
		if(nextStatementId == null || nextStatementId.length() == 0)
			nextStatementId = currentStatement.getNextStatement();

		if(nextStatementId == null || nextStatementId.length() == 0) {
			logger.debug("Reached the last statement: " + currentStatement.getIdentifier() + " in program: " + program.getIdentifier() + ". Exiting for this device");
			deviceDone(currentNodeId);
			return null;
		} else
			return statementContainer.getStatement(nextStatementId);
	}
	
	private IStatementContext createStatementContext(String stIdentifier) throws Exception {
		IStatementContext stContext = stContexts.get(stIdentifier);
		// The context is built for currentStatement, so this must be called while currentStatement
		// is the statement named by stIdentifier.
		if(stContext == null) {
			stContext = StatementFactory.createStatementContext(this, null, currentStatement, program);
			stContexts.put(stIdentifier, stContext);
		}
		return stContext;
	}

	private ExecutionResult executeStatement(String stIdentifier) {
		// Variables this statement published on an earlier visit, named with its identifier and a
		// dot, are removed before it runs again.
		clearStatementVariables(stIdentifier);

		ExecutionResult result = null;
		try {
			logger.debug("Executing statement: " + currentStatement.getIdentifier());
			logger.debug("BEFORE: Variables: " + variables);
			IStatementContext stContext = createStatementContext(stIdentifier);
			result = stContext.execute(program, this);
			logger.debug("DONE Executing statement: " + currentStatement.getIdentifier());
			logger.debug("AFTER: Variables: " + variables);
		} catch(Exception ex) {
			logger.error("Exception while executing statement: " + currentStatement.getIdentifier() + " in program: " + program.getIdentifier(), ex);
		}
		return result;
	}
	
	public String getDeviceProperty(String propertyName) {
		Object obj = getDeviceProperty(Integer.valueOf(currentNodeId), propertyName);
		if(obj != null)
			return obj.toString();
		else
			return null;
	}
	
	public abstract Object getDeviceProperty(Object nodeId, String propertyName);

	public String getVariableScalarValue(String variableName) {
		String str = null;
		if(variables != null) {
			Collection<String> vals = variables.get(variableName);
			if(vals != null && !vals.isEmpty())
				str = vals.iterator().next();			
		}
		
		// A variable that is absent or holds an empty collection falls back to the current
		// device's user input.
		if(str == null && userInputs != null) {
			VariableValues vals = userInputs.get(currentNodeId);
			if(vals != null) {
				Object obj = vals.getValue(variableName);
				if(obj != null)
					str = obj.toString();
			}
		}
		return str;
	}
	
	/**
	 * Replaces each <name> reference with the first value of that variable, or with nothing when
	 * it has no value, repeating so values that hold references are expanded. Example: with a =
	 * "<b>" and b = "x", "v<a>" becomes "v<b>" on the first pass and "vx" on the second, and a
	 * third pass finds nothing and stops. Escaped brackets are unescaped only at the end, so
	 * "\<a>" comes out as the literal "<a>".
	 */
	public static String substituteVariables(String str, Map<String, Collection<String>> variables) {
		if(str == null || str.length() == 0) 
			return str;
		
		String newStr = str;
		LinkedHashMap<Integer, Integer> numChars;
		LinkedHashMap<Integer, String> replacements;
		
		// repeat until a pass replaces no more variable references, in no more passes than there
		// are variables: a reference nested deeper than that leads back to a variable it came from
		int passes = 0;
		do {
			numChars = new LinkedHashMap<Integer, Integer>();
			replacements = new LinkedHashMap<Integer, String>();
			newStr = replaceVariablesInternal(newStr, variables, numChars, replacements);
			
		} while(! (numChars.isEmpty() || replacements.isEmpty()) && ++passes <= variables.size());
		
		if(newStr.contains("\\<"))
			newStr = newStr.replace("\\<", "<");

		if(newStr.contains("\\>"))
			newStr = newStr.replace("\\>", ">");

		return newStr;
	}
	
	public String substituteVariables(String str) {
		return substituteVariables(str, variables);
	}

	/**
	 * One substitution pass. For every unescaped occurrence of each variable's pattern it records
	 * the start and length in numChars and the text in replacements, then rebuilds the string left
	 * to right. It returns the input unchanged when nothing matched, which ends the caller's loop.
	 */
	private static String replaceVariablesInternal(String str, Map<String, Collection<String>> variables,
			LinkedHashMap<Integer, Integer> numChars, LinkedHashMap<Integer, String> replacements) {
		if(variables == null || variables.size() == 0) 
			return str;
		
		for( String varName: variables.keySet() ) {
			String pat = "<" + varName + ">";
			boolean match;
			int curPos = 0, newPos, curIdx = str.indexOf(pat, curPos);
			while(curIdx >= 0) { 
				newPos = curIdx + pat.length(); 					
				// a preceding backslash escapes the variable reference
				if(curIdx > 0 && str.charAt(curIdx -1) == '\\')
					match = false;
				else
					match = true;

				if(match) {
					numChars.put(curIdx, pat.length());
					Collection<String> varValues = variables.get(varName);
					if(varValues == null || varValues.isEmpty()) 
						replacements.put(curIdx, "");
					else {
						String v = varValues.iterator().next();
						if(v == null)
							replacements.put(curIdx, "");
						else
							replacements.put(curIdx, v);
					}
				}
				// Stop once the match ends at the last character, since no further occurrence can
				// fit.
				if(newPos > str.length() - 1)
					break;

				curPos = newPos;
				curIdx = str.indexOf(pat, curPos);
			}
		}

		if(numChars.isEmpty() || replacements.isEmpty())
			return str;
		
		Integer[] startPositions = numChars.keySet().toArray(new Integer[numChars.size()]);
		// Positions were collected variable by variable, so they are sorted to copy the untouched
		// text between matches in order.
		Arrays.sort(startPositions);
		int lastPos = 0;
		StringBuffer newStr = new StringBuffer();
		for(Integer startPosition: startPositions) {
			try {
				newStr.append(str.substring(lastPos, startPosition.intValue()));
				newStr.append(replacements.get(startPosition));						
				lastPos = startPosition.intValue() + numChars.get(startPosition).intValue();
			} catch(Exception e) {
				continue;
			}
		}
		newStr.append(str.substring(lastPos));
		return newStr.toString();
	}	
	
	/**
	 * This statement's earlier variables are dropped first; each new value is stored as a
	 * one-element list, overwriting any variable of the same name.
	 */
	public void setStatementVariables(String identifier, Map<String, String> vars) {
		clearStatementVariables(identifier);
		if(vars == null || vars.isEmpty()) 
			return;

		for(String var: vars.keySet()) {
			String val = vars.get(var);
			List<String> vals = new ArrayList<String>();
			vals.add(val);
			
			variables.put(var, vals);
		}
	}
	
	private void clearStatementVariables(String identifier) {
		if(variables == null) {
			return;
		}
		
		Set<String> varsToRemove = new HashSet<String>();
		for(String name: variables.keySet()) {
			if(name.startsWith(identifier + "."))
				varsToRemove.add(name);
		}
		
		if(varsToRemove == null || varsToRemove.isEmpty())
			return;
		
		variables.keySet().removeAll(varsToRemove);
	}

	public void setVariable(String variable, Collection<String> values, boolean append, 
			boolean onlyIfNonNull, boolean trim, String type, String operation) {
		// Only the word remove, in any case, removes; any other operation, null included, adds.
		boolean remove = "remove".equalsIgnoreCase(operation);
		Collection<String> realValues = new ArrayList<String>();
		if(values != null && !values.isEmpty()) {
			// Each value has references substituted, then is trimmed if asked; with onlyIfNonNull,
			// null or empty results are dropped.
			for(String value: values) {
				String rv = substituteVariables(value);
				if(trim && rv != null)
					rv = rv.trim();
				if( (onlyIfNonNull) && (rv == null  ||  rv.length() == 0) )
					continue;
				realValues.add(rv);
			}
		}
		Collection<String> vals = variables.get(variable);
		// A fresh collection replaces the old one unless append or remove is set and the variable
		// exists. Example: with x = [a, b], removing [a] leaves [b], while assigning [c] without
		// append makes x = [c].
		if(vals == null || (! (append || remove))) {
			// Set gives a HashSet without order, OrderedSet keeps insertion order without
			// duplicates, and any other type, null included, gives an ArrayList.
			if("Set".equalsIgnoreCase(type))
				vals = new HashSet<String>();
			else if("OrderedSet".equalsIgnoreCase(type))
				vals = new LinkedHashSet<String>();
			else if("List".equalsIgnoreCase(type))
				vals = new ArrayList<String>();
			else
				vals = new ArrayList<String>();
			
			variables.put(variable, vals);
		}
		for(String realValue: realValues) {
			if(remove)
				vals.remove(realValue);
			else 
				vals.add(realValue);
		}
	}
	
	/**
	 * Returns the stored collection itself, so changes made by the caller alter the variable.
	 */
	public Collection<String> getVariableVectorValue(String variableName) {
		if(variables == null)
			return null;
		
		return variables.get(variableName);
	}

	public void deviceDone(int nodeId) {
		logger.debug("Program " + program.getIdentifier() + " execution done for device: " + nodeId + ".");
		// Tells the dataset handler that this device's run of the program is over.
		datasetHandler.deviceDone(nodeId, program.getIdentifier());
	}

	public Map<String, Collection<String>> getVariables() {
		return variables;
	}	
}
