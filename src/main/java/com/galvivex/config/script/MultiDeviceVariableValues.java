/*
 * Keeps user input values per device id in two forms: one VariableValues per device, and a list of
 * them per device for devices given several rows. It is filled either from a CSV file, resolving
 * each row's device through DeviceKeyProvider, or from a variables XML document. It can write a
 * single-value map back out as compressed XML.
 */
package com.galvivex.config.script;

import com.csvreader.CsvReader;
import com.galvivex.nccm.api.utils.CompressionUtils;
import com.galvivex.nccm.api.utils.IDeviceRepo;
import com.galvivex.nccm.api.utils.XMLUtil;
import com.galvivex.program.variables.VariableDefinition;
import com.galvivex.program.variables.VariableValues;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MultiDeviceVariableValues implements Serializable {

	private static Logger logger = Logger.getLogger(MultiDeviceVariableValues.class);

	/**
	 * When several rows name the same device, the last one read is kept here, while multiVals
	 * keeps every row in reading order.
	 */
	private Map<Integer, VariableValues> vals = new HashMap<Integer, VariableValues>();
	private Map<Integer, ArrayList<VariableValues>> multiVals = new HashMap<Integer, ArrayList<VariableValues>>();
	
	public static MultiDeviceVariableValues loadFromCsv(CsvReader reader, Map<String, VariableDefinition> defs, IDeviceRepo repo) 
			throws Exception {
		MultiDeviceVariableValues vars = new MultiDeviceVariableValues();
		// Every repository device starts with default values and an empty list, so devices absent
		// from the CSV still get inputs.
		for (Integer devId : repo.getAllDeviceIds()) {
			vars.vals.put(devId, VariableValues.initializeDefaultValues(defs));
			ArrayList<VariableValues> valList = new ArrayList<VariableValues>();
			vars.multiVals.put(devId, valList);
		}
		reader.readHeaders();
		
		DeviceKeyProvider keyProvider = DeviceKeyProvider.getFromHeaders(reader.getHeaders(), repo);
		while (reader.readRecord()) {
			try {
				Integer nodeId = keyProvider.getDeviceId(reader);
				// Rows whose device cannot be resolved are logged at debug level and skipped
				// instead of failing the load.
				if (nodeId == null || nodeId < 0) {
					logger.debug("Unknown device at " + (reader.getCurrentRecord()+1L) + ":" + reader.getRawRecord());
					continue;
				}
				
				VariableValues values = VariableValues.loadFromCsv(reader, defs);
				vars.vals.put(nodeId, values);
				ArrayList<VariableValues> valList= vars.multiVals.get(nodeId);
				// An id taken from an id column may not be in the repository, so its list is
				// created here on first use.
				if (valList == null) {
					valList = new ArrayList<VariableValues>();
				}
				valList.add(values);
				vars.multiVals.put(nodeId, valList);
			}
			catch (Exception ex) {
				// Any failure for a row, including several matching devices, stops the whole load,
				// with the record number and raw text put in front of the message.
				throw new Exception("Record: " + (reader.getCurrentRecord()+1L) + ":" +reader.getRawRecord()
						+ ":" + ex.getMessage());
			}
		}
		
		// Devices without any CSV record get a single default entry
		for (Integer devId : repo.getAllDeviceIds()) {
			ArrayList<VariableValues> valList= vars.multiVals.get(devId);
			if (valList == null) continue;
			if (valList.isEmpty()) {
				valList.add(VariableValues.initializeDefaultValues(defs));
				vars.multiVals.put(devId, valList);
			}
		}

		return vars;
	}
	
	public int getSize(){
		int size =0;
		for (ArrayList<VariableValues> varList : multiVals.values()){
			// Empty lists count as one, so lists of sizes 0, 2 and 3 give a size of 6.
			int listSize=varList.size()==0?1:varList.size();
			size+=listSize;
		}
		return size;
	}
	
	public Map<Integer, VariableValues> getVariableValues() {
		// The internal map itself is returned, so changes made by callers affect this object.
		return vals;
	}
	
	public Map<Integer, ArrayList<VariableValues>> getVariableValuesMap() {
		return multiVals;
	}
	
	public VariableValues getVariableValuesForDevice(Integer deviceId) {
		return vals.get(deviceId);
	}

	public ArrayList<VariableValues> getVariableValuesListForDevice(Integer deviceId) {
		return multiVals.get(deviceId);
	}

	public void setVariableValuesForDevice(Integer deviceId, VariableValues varvalues) {
		// Replaces the single value and appends to the list, so repeated calls grow the list while
		// the map keeps only the last value.
		vals.put(deviceId, varvalues);
		
		ArrayList<VariableValues> valList= multiVals.get(deviceId);
		if (valList == null) {
			valList = new ArrayList<VariableValues>();
		}
		valList.add(varvalues);
		multiVals.put(deviceId, valList);
	}
	public void setVariableValuesForDevice(Integer deviceId, ArrayList<VariableValues> varvaluesList) {
		// Only the list is replaced; the single-value map keeps whatever it already held.
		multiVals.put(deviceId, varvaluesList);
	}
	

	public static MultiDeviceVariableValues getFromXML(String varXML, Map<String, VariableDefinition> defs) throws Exception {
		
		if (varXML == null)
			return null;
	
		MultiDeviceVariableValues m = new MultiDeviceVariableValues();
		Document d = null;
		try {
			d = XMLUtil.parseXMLDocument(new ByteArrayInputStream(varXML.getBytes()));
		} catch (Exception ex) {
			logger.error("EXception while parsing XML for variables ", ex);
			throw new Exception("Unable to parse variable XML " + ex.getMessage());
		}
		Element root = d.getDocumentElement();
		List<Element> devElemList = XMLUtil.getFirstLevelChildElements(root);
		// A root with no child elements yields an empty object, whereas null input yields null.
		if (devElemList == null || devElemList.isEmpty()) {
			return m;
		}
		for (Element e : devElemList) {
			// Each device element needs an Id child; a missing one defaults to -1 and the element
			// is skipped.
			Integer id = XMLUtil.getChildTextAsIntObj(e, "Id", -1);
			if (id < 0) {
				logger.debug("Unable to find device Id element");
				continue;
			}
			Element valuesElem = XMLUtil.getFirstLevelChildElementByTagName(e,
					"Var");
			if (valuesElem == null) {
				logger.debug("Unable to find values element under device Id: "
						+ id);
				continue;
			}
			VariableValues vals = VariableValues.loadFromXML(valuesElem, defs);
			if (vals == null) continue;
			m.vals.put(id, vals);
			
			ArrayList<VariableValues> valList= m.multiVals.get(id);
			if (valList == null) {
				valList = new ArrayList<VariableValues>();
			}
			valList.add(vals);
			m.multiVals.put(id, valList);
		}
		return m;
	}

	public static byte[] getCompressedVarXML(Map<Integer,VariableValues> vals, Map<String, VariableDefinition> defs) {

		if (vals ==  null || vals.isEmpty() || defs == null || defs.isEmpty())
			return null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<UserInputs>");
		// For device 3 this produces "<UserInputs><Device><Id>3</Id>…</Device></UserInputs>", with
		// the values part supplied by toXML.
		for (Integer d : vals.keySet()) {
			sb.append("<Device>");
			sb.append("<Id>" + d + "</Id>");
			sb.append(vals.get(d).toXML(defs));
			sb.append("</Device>");
		}
		sb.append("</UserInputs>");
		try {
			return CompressionUtils.getCompressedString(sb.toString());
		} catch (Exception ex) {
			logger.error("Exception while compressing variable XML", ex);
		}
		// A compression failure is only logged and yields null, the same result as empty input.
		return null;
	}
}
