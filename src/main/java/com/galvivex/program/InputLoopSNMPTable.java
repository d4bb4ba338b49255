/*
 * Loop input that turns an XML SNMP table response, taken from a scalar input, into one
 * StatementResult per selected table cell. parseSNMPData finds the configured column's position
 * among the request's objects, then walks each response row and pairs the row's instance id with
 * that column's text. If the column is not found, every column of every row is emitted. The
 * results are stored under a single map entry, which getInputIterator unwraps, and null is
 * returned when the input, the document or the rows are missing.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InputLoopSNMPTable implements IInputVector {
	
	static Logger logger = Logger.getLogger(InputLoopSNMPTable.class);

	private static final long serialVersionUID = 3309423660663276021L;

	private IInputScalar input;
	
	private String columnOID;

	public static IInputVector loadFromXML(Element elem, String statementId) throws Exception {
		InputLoopSNMPTable i = new InputLoopSNMPTable();
		Element inputElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Input");
		if(inputElem == null) {
			throw new Exception("No input given for vector input");
		}
		i.input = StatementInputFactory.getScalarInput(inputElem, statementId);
		Element rowsElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Rows");
		if(rowsElem == null) {
			throw new Exception("No Column selected");
		} 
		// ColumnOID may be absent, and when it is null, parsing emits every column.
		i.columnOID = XMLUtil.getChildText(rowsElem, "ColumnOID");
		return i;
	}

	@Override
	public Iterator<StatementResult> getInputIterator(IContext context, IParentContext parent) throws Exception {
		String val = input.getScalarInput(context, parent);
		if(val == null) {
			return null;
		}
		Map<String, List<StatementResult>> data = parseSNMPData(val);
		if(data == null || data.isEmpty()) {
			return null;
		}
		// The map built by parseSNMPData has exactly one entry, so its first value is the complete
		// list of cells.
		List<StatementResult> rows = data.values().iterator().next();
		if(rows == null) {
			return null;
		}
		return rows.iterator();
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<VectorInput>\n");
		sb.append("<SNMPTable>\n");
		if(input != null) {
			sb.append(input.toXML());
		}
		sb.append("<Rows>\n");
		if(	columnOID != null && !columnOID.isEmpty() ) {
			sb.append("<ColumnOID>" + XMLUtil.escape(columnOID) + "</ColumnOID>\n");
		}
		sb.append("</Rows>\n");
		sb.append("</SNMPTable>\n");
		sb.append("</VectorInput>\n");
		return sb.toString();
	}
	
	private Map<String, List<StatementResult>> parseSNMPData(String val) {
		if(val == null || val.isEmpty()) {
			logger.info("Empty SNMP Response. Can not parse.");
			return null;
		}
		Document doc = null;
		try {
			doc = XMLUtil.parseXMLDocument(new ByteArrayInputStream(val.getBytes()));
		}
		catch(Exception e) {
			// A parse failure is logged with the full response and turned into null, so a
			// malformed reply yields no items instead of throwing from the loop.
			logger.error("Exception while parsing SNMP Response: " + val, e);
			return null;
		}
		
		Element elem = doc.getDocumentElement();
		Element respElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "SnmpResponse");
		if(respElem == null) {
			logger.error("Unable to find SnmpResponse elemen in SNMP Response");
			return null;
		}
		
		// the configured column's place among the request's objects, -1 if it is not listed there
		int column = -1;
		// The request is a first-level child of the document root, like the response. If the
		// request or its object list is missing, column stays at -1 and all columns are kept.
		Element reqElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "SNMPRequest");
		Element objsElem = reqElem == null ? null : XMLUtil.getFirstLevelChildElementByTagName(reqElem, "ObjectList");
		List<Element> objElemList = objsElem == null ? null : XMLUtil.getFirstLevelChildElementsByTagName(objsElem, "Object");
		for(int c = 0; objElemList != null && c < objElemList.size(); c++) {
			// If the same Id appears more than once, the last position that matches wins.
			if(columnOID != null && columnOID.equals(XMLUtil.getChildText(objElemList.get(c), "Id"))) {
				column = c;
			}
		}
		
		List<Element> rowElemList = XMLUtil.getFirstLevelChildElementsByTagName(respElem, "Row");
		// With no rows there are no items, and null is returned rather than an empty list.
		if(rowElemList == null || rowElemList.isEmpty()) {
			return null;
		}
		Map<String, List<StatementResult>> map = new LinkedHashMap<String, List<StatementResult>>(); 
		List<StatementResult> resultList = new ArrayList<StatementResult>(); 
		
		// Example: the request lists objects A and B and columnOID is B, so column is 1. For rows
		// with instance ids 1 and 2, the items are (1, text of the second Column) and (2, text of
		// the second Column).
		for(Element rowElem : rowElemList) {
			String index = XMLUtil.getChildText(rowElem, "InstanceId");
			Element colsElem = XMLUtil.getFirstLevelChildElementByTagName(rowElem, "Columns");
			// Rows with no Columns element, or with no Column children, are skipped. The list can
			// therefore be empty even though rows existed, and the caller then gets an empty
			// iterator rather than null.
			if(colsElem == null) {
				continue;
			}
			List<Element> colElemList = XMLUtil.getFirstLevelChildElementsByTagName(colsElem, "Column");
			if(colElemList == null || colElemList.isEmpty()) {
				continue;
			}
			for(int c = 0; c < colElemList.size(); c++) {
				// With column at -1, each cell becomes its own item, so a row with three columns
				// yields three items that share one instance id.
				if(column < 0 || c == column) {
					resultList.add(new SNMPStatementResult(true, index, XMLUtil.getText(colElemList.get(c)), null));
				}
			}
		}
		
		// All items go under a single key, and callers only read the first value.
		map.put("", resultList);
		
		return map;
	}

}
