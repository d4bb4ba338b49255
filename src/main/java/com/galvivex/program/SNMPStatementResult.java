/*
 * Carries the result of a statement run on an SNMP object, keeping its OID and value both as
 * fields and as an input string of the form <Object><OID>…</OID><Value>…</Value></Object>. One
 * constructor builds that string from the two parts, and the other parses such a string back into
 * them. If the text cannot be parsed, an error is logged and the fields are left unset.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SNMPStatementResult extends StatementResult {
    private static final Logger logger = Logger.getLogger(SNMPStatementResult.class);

    private String oid;
    private String value;

    public SNMPStatementResult(boolean matched, String oid, String value, Map<String,String> vars) {
        super(matched, getValueString(oid, value), vars);
        this.oid = oid;
        this.value = value;
    }

    public SNMPStatementResult(boolean matched, String input, Map<String,String> vars) {
        super(matched, input, vars);
        parseValueString(input);
    }

    private  void parseValueString(String input) {
        try {
            // getBytes() encodes with the platform default charset before the bytes are parsed as
            // XML.
            Document doc = XMLUtil.parseXMLDocument(new ByteArrayInputStream(input.getBytes()));
            Element elem = doc.getDocumentElement();
            oid = XMLUtil.getChildText(elem, "OID");
            value = XMLUtil.getChildText(elem, "Value");
        } catch (Exception e) {
            logger.error("SNMPStatementResult called with an invalid input string: "+input, e);
        }
    }

    private static String getValueString(String oid, String value) {
        StringBuffer sb = new StringBuffer();
        // Only the value is XML-escaped; the OID is appended exactly as given.
        sb.append("<Object><OID>").append(oid).append("</OID><Value>").append(XMLUtil.escape(value)).
            append("</Value></Object>");
        return sb.toString();
    }

    public String getOID() {
        return oid;
    }

    public String getValue() {
        return value;
    }
}
