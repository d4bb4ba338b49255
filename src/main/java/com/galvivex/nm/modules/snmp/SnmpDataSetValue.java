/*
 * Turns an XML string holding an SNMP request description and its response into an ordered OID
 * list, an OID-to-title map and per-OID value maps. The constructor only stores the XML; the
 * collections stay empty until parse() runs. parse() reads the ObjectList first because response
 * columns are matched to OIDs by position. The collections are never cleared, so a second parse()
 * appends to what the first one built.
 */
package com.galvivex.nm.modules.snmp;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SnmpDataSetValue implements Serializable {
    private static final long serialVersionUID          = 7449353080926630949L;
     private String xmlStr                               = null;
     private SNMPRequestType requestType                 = null;
     private HashMap<String, String> oidToName           = new HashMap<String, String>();
     /**
      * Position matters: the i-th Column of every response Row is stored under the i-th entry
      * here.
      */
     private ArrayList<String> oids                      = new ArrayList<String>();
     /**
      * Outer key is the OID; inner key is the OID with the row's InstanceId appended directly, or
      * the bare OID when a row has none. Both maps keep insertion order, so rows come back in
      * document order.
      */
     private LinkedHashMap<String, LinkedHashMap<String, String>> data = new LinkedHashMap<String, LinkedHashMap<String, String>>();

     public SnmpDataSetValue(String xmlStr) {
        this.xmlStr = xmlStr;
    }
     
     public void parse() {
         try {
             // getBytes() uses the platform default charset, so non-ASCII XML relies on it
             // matching the document's encoding.
             Document document = XMLUtil.parseXMLDocument( new ByteArrayInputStream(xmlStr.getBytes()));
             Element docElement = document.getDocumentElement();
             // The request section is optional; if it is absent, oids stays empty and any response
             // column later fails the positional lookup.
             Element reqElement = XMLUtil.getElementByTagName(docElement, "SNMPRequest");
             if(reqElement != null){
                 String typeStr = XMLUtil.getChildText(reqElement, "RequestType");
                 if(typeStr != null){
                     // A RequestType that names no constant leaves requestType null rather than
                     // failing.
                     requestType = SNMPRequestType.getEnumTypeFromString(typeStr);
                 }
                 Element listElem = XMLUtil.getElementByTagName(reqElement, "ObjectList");
                 if(listElem != null){
                     List<Element> objectsList = XMLUtil.getFirstLevelChildElementsByTagName(listElem, "Object");
                     if(objectsList != null){
                         for(Element elem:objectsList){
                             // The id is added even when Id is missing (null), so the remaining
                             // OIDs keep their column positions.
                             String id = XMLUtil.getChildText(elem, "Id");
                             String title = XMLUtil.getChildText(elem, "Title");
                             oids.add(id);
                             if(title != null){
                                 oidToName.put(id, title);
                             }
                         }
                     }
                 }
             }
             Element listElem = XMLUtil.getElementByTagName(docElement, "SnmpResponse");
             if(listElem != null){
                List<Element> rowList = XMLUtil.getFirstLevelChildElementsByTagName(listElem, "Row");
                if(rowList != null){
                    for(Element elem:rowList){
                        String instanceId = XMLUtil.getChildText(elem, "InstanceId");
                        Element columnList = XMLUtil.getElementByTagName(elem, "Columns");
                        List<Element> column = XMLUtil.getFirstLevelChildElementsByTagName(columnList, "Column");
                        // Example: with oids [A, B] and a Row with InstanceId "3" and columns "x",
                        // "y", data becomes {A: {A3: x}, B: {B3: y}}. A row with more columns than
                        // oids throws IndexOutOfBoundsException, which the catch below wraps.
                        int i = 0;
                        for(Element col:column){
                            String value = XMLUtil.getText(col);
                            String oid = oids.get(i);
                            LinkedHashMap<String, String> values = data.get(oid);
                            if(values == null){
                                values = new LinkedHashMap<String, String>();
                                data.put(oid, values);
                            }
                            // Rows without an InstanceId share the bare-OID key, so a later such
                            // row overwrites an earlier one's value.
                            if(instanceId == null){
                                values.put(oid, value);
                            } else {
                                values.put(oid + instanceId, value);
                            }
                            i++;
                        }
                    }
                }
            }
             
         } catch(Exception e) {
             // Any failure surfaces as an unchecked exception, and the collections may already
             // hold entries from rows parsed before the failure.
             throw new RuntimeException("Unable to parse the SNMP dataset: " + e.getMessage(), e);
         }
         
     }

    public void setXmlStr(String xmlStr) {
        this.xmlStr = xmlStr;
    }

    public String getXmlStr() {
        return xmlStr;
    }

    public void setRequestType(SNMPRequestType requestType) {
        this.requestType = requestType;
    }

    public SNMPRequestType getRequestType() {
        return requestType;
    }

    /**
     * Stores the caller's map itself; the next parse() writes into it.
     */
    public void setOidToName(HashMap<String, String> oidToName) {
        this.oidToName = oidToName;
    }

    public HashMap<String, String> getOidToName() {
        return oidToName;
    }

    public void setOids(ArrayList<String> oids) {
        this.oids = oids;
    }

    /**
     * Returns the live list, so callers' changes affect later parsing and lookups.
     */
    public ArrayList<String> getOids() {
        return oids;
    }

    public void setData(LinkedHashMap<String, LinkedHashMap<String, String>> data) {
        this.data = data;
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getData() {
        return data;
    }
}
