/*
 * Holds statements in document order, keyed by identifier, and links each one to the next while
 * loading them from the Statements child of an XML element. The LinkedHashMap keeps insertion
 * order, so getFirstStatement and getXML follow the order in the XML. A null map means nothing was
 * loaded, and every accessor then treats the container as empty.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class StatementContainer implements IStatementContainer {
    private static final long serialVersionUID = -8894245059675151520L;
    private Map<String, IStatement> statements;

    public IStatement getFirstStatement() {
        if (this.statements == null || this.statements.isEmpty()) return null;
        return this.statements.values().iterator().next();
    }

    public int getNumStatements() {
        if (this.statements == null) return 0;
        return this.statements.size();
    }

    public IStatement getStatement(String statementNumber) {
        if (this.statements == null) return null;
        return this.statements.get(statementNumber);
    }

    public boolean isEmpty() {
        if (this.statements == null) return true;

        return this.statements.isEmpty();
    }

    public static IStatementContainer loadFromXML(Element elem, IProgram p, IStatement parent) throws Exception {
        StatementContainer container = new StatementContainer();
        Element cElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Statements");
        // Returns null rather than an empty container when the Statements element is missing or
        // has no children, so callers must check for null.
        if (cElem == null) return null;
        List<Element> cElemList = XMLUtil.getFirstLevelChildElements(cElem);
        if (cElemList == null || cElemList.isEmpty()) return null;
        container.statements = new LinkedHashMap<String, IStatement>(cElemList.size());
        IStatement prev = null;
        for (Element c : cElemList) {
            IStatement statement = StatementFactory.createStatement(c, p);
            if (statement == null) throw new Exception("Unable to load statement number.");
            // Chaining through setNextStatement lets execution walk on from the first statement,
            // and the last statement gets no successor.
            if (prev != null) prev.setNextStatement(statement);
            prev = statement;
            String t = statement.getIdentifier();
            // A duplicate identifier replaces the earlier map entry, but the replaced statement
            // stays linked in the next-statement chain.
            container.statements.put(t, statement);
        }
        return container;
    }

    public String getXML() {
        StringBuffer sb = new StringBuffer();
        if (this.statements == null) return "";

        sb.append("<Statements>\n");
        for (IStatement s : this.statements.values()) {
            sb.append(s.toXML());
        }
        sb.append("</Statements>\n");

        return sb.toString();
    }
}
