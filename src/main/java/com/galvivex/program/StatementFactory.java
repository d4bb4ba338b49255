package com.galvivex.program;

import org.w3c.dom.Element;

/**
 * A factory for creating the statements that are supported by the framework
 *
 */
public class StatementFactory {
    
    /**
     * Create a statement from the given XML element
     *
     * @param elem The element from which to create the statement
     * @param program The program that this statement belongs to
     * @return The created IStatement
     * @throws Exception If the statement cannot be created for any reason
     */
    public static IStatement createStatement(Element elem, IProgram program) throws Exception {
        // Tags are compared ignoring case, so any casing of a known tag loads.
        String tag = elem.getTagName();
        if (tag.equalsIgnoreCase(EnumStatementType.CONDITION.getXmlTag())) {
            return ConditionStatement.loadFromXML(elem, program);
        }

        if (tag.equalsIgnoreCase(EnumStatementType.LOOP.getXmlTag())) {
            return LoopStatement.loadFromXML(elem, program);
        }
        // Every tag other than the condition and loop tags is rejected.
        throw new Exception("Unknown statement type: " + elem.getTagName() + " at statement number: " + program);
    }
    
    /**
     * Create a statement context for the given statement
     *
     * @param context The context to use for executing the statement(this includes the context for the parent statemtn)
     * @param parent The parent statement in which this statement was defined
     * @param statement The actual statement to run in this context
     * @param program The program which is running the given statement
     * @return The created IStatementContext
     * @throws Exception If any error occurs creating the context object
     */
    public static IStatementContext createStatementContext(IContext context, IParentContext parent, IStatement statement,
            IProgram program) throws Exception {
        // Dispatch is by runtime class. Any other statement type throws rather than returning
        // null.
        if (statement instanceof LoopStatement) {
            return new LoopStatementContext(context, parent, (LoopStatement) statement, program);
        }

        // Condition contexts receive only the parent and the statement. The context and program
        // are not passed.
        if (statement instanceof ConditionStatement) {
            return new ConditionStatementContext(parent, (ConditionStatement) statement);
        }
        throw new Exception("Unknown statement type:" + statement.getClass().getName());
    }
}
