/*
 * Collects audit results for one device: its name, address, id, and an insertion-ordered map from
 * policy name to PolicyResults. getAuditApiHandler builds these handlers from a JDOM tree of
 * Device, PolicyGroup and Policy elements, one handler per device name. appendViolations and
 * appendViolation merge more results in later. The map feeds every view: getViolations and
 * getPasses flatten it per policy, getHtml renders a table, and getSelectedViolationsXML rebuilds
 * a PolicyViolationList element. getFixConfigurations separately decodes Base64 fix configurations
 * keyed by device name.
 */
package com.galvivex.api.audit;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdom.Element;

import java.util.Base64;

public class AuditApiHandler implements Serializable
{

	private static final long serialVersionUID = 7368210555114271355L;
	private String deviceName;
	private String deviceIpAddr;
	private int deviceId;

	/**
	 * Insertion order here sets the order of policies in every view, HTML and XML alike.
	 */
	private Map<String,PolicyResults> policyResults = new LinkedHashMap<String,PolicyResults>();
	
	private AuditApiHandler()
	{

	}
	
	public AuditApiHandler(Integer deviceId, String deviceName, String deviceIpAddr)
	{
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.deviceIpAddr = deviceIpAddr;
	}
	
	public String getDeviceName()
	{
		return deviceName;
	}

	public String getDeviceIpAddr()
	{
		return deviceIpAddr;
	}
	
	public int getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Keys follow policyResults order. A policy whose getAllViolations returns null is left out
	 * rather than mapped to null; getPasses below works the same way with passes.
	 */
	public Map<String, ArrayList<ViolationApiHandler>> getViolations()
	{
		Map<String, ArrayList<ViolationApiHandler>> vioMap = new LinkedHashMap<String, ArrayList<ViolationApiHandler>>();

		for (String policyName : policyResults.keySet())
		{
			ArrayList<ViolationApiHandler> violations = policyResults.get(policyName).getAllViolations();
			if (violations != null)
			{
				vioMap.put(policyName, violations);
			}
		}
		return vioMap;
	}
	
	public Map<String, ArrayList<PassApiHandler>> getPasses()
	{
		Map<String, ArrayList<PassApiHandler>> pasMap = new LinkedHashMap<String, ArrayList<PassApiHandler>>();

		for (String policyName : policyResults.keySet())
		{
			ArrayList<PassApiHandler> passes = policyResults.get(policyName).getAllPasses();
			if (passes != null)
			{
				pasMap.put(policyName, passes);
			}
		}
		return pasMap;
	}

	/**
	 * Returns handlers keyed by device name. Devices sharing a name merge into one handler that
	 * keeps the first device's id and address. Only policies whose getRuleViolations is non-empty
	 * are stored, and a policy seen again for the same device is appended to the existing entry.
	 */
	public static Map<String, AuditApiHandler> getAuditApiHandler(Map<Integer, String> devNameMap, Map<Integer, String> devIpMap, Element element)
   {
	   Map<String,AuditApiHandler> apiHandlerMap = new LinkedHashMap<String,AuditApiHandler>();
	   
	   List devElemList = element.getChildren("Device");
	   if(devElemList == null || devElemList.size() == 0)
	   {
		   return new LinkedHashMap<String,AuditApiHandler>();
	   }

	   for(Object devObj : devElemList)
	   {
		   Element devElem = (Element)devObj;
		   String devIdStr = devElem.getChildText("Identifier");
		   int deviceId = -1;
		   
			if (devIdStr != null)
			{
				try
				{
				   deviceId = Integer.parseInt(devIdStr.trim());
				}
				catch(Exception e){}
			}
			
		   // A missing, non-numeric or literal -1 Identifier leaves -1 here, so that device is
		   // skipped with none of its policies read.
		   if(deviceId == -1)
		   {
			   continue; //Invalid device id
		   }
		   
		   String deviceName = devNameMap.get(deviceId);
				   
		   if(deviceName == null)
		   {
			   // With no known name, device 42 is keyed as "42".
			   deviceName = deviceId +"";
		   }
		   
		   String deviceIp = devIpMap.get(deviceId);

		   AuditApiHandler apiHandler = apiHandlerMap.get(deviceName);
		   
		   if(apiHandler == null)
		   {
			   apiHandler = new AuditApiHandler();
			   apiHandler.deviceName = deviceName;
			   apiHandler.deviceId = deviceId;
			   apiHandler.deviceIpAddr = deviceIp; 
			   apiHandlerMap.put(deviceName, apiHandler);
		   }
		   
		   List<Element> polGrpElemList = devElem.getChildren("PolicyGroup");
		   if(polGrpElemList == null || polGrpElemList.size() == 0)
		   {
			   continue;
		   }

		   for(Element polGrpElem : polGrpElemList)
		   {
			   List<Element> polElemList = polGrpElem.getChildren("Policy");
			   if(polElemList == null || polElemList.isEmpty())
			   {
				   continue;
			   }
			   
			   for(Element polElem : polElemList)
			   {
				   String policyName = polElem.getChildText("Identifier");
				   
				   if(policyName == null)
				   {
					   continue;
				   }

				   PolicyResults policyViolations = PolicyResults.getPolicyViolations(policyName, polElem);
				   
				   if(policyViolations == null || policyViolations.getRuleViolations().isEmpty())
				   {
					   continue; //Nothing to record for this policy
				   } 
				   
				   if(apiHandler.policyResults.get(policyName) != null)
				   {
					   apiHandler.policyResults.get(policyName).appendViolations(policyViolations);
				   }
				   else
				   {
				   		apiHandler.policyResults.put(policyName, policyViolations);
				   }
			   }
		   }
	   }
	   return apiHandlerMap;	   
   }
	
	/**
	 * Merges another handler's policies by name. Where this handler has no entry, or one with no
	 * rule violations, the other handler's PolicyResults object itself is stored. Both handlers
	 * then share it, so later appends through either show in both.
	 */
	public void appendViolations(AuditApiHandler newViolations)
   {
	   Map<String,PolicyResults> newVioMap = newViolations.getPolicyViolations();
	   
	   for(String policyName : newVioMap.keySet())
	   {
		   PolicyResults newVioList = newVioMap.get(policyName);
		   
		   PolicyResults myVioList = policyResults.get(policyName);
		   if(myVioList == null || myVioList.getRuleViolations().isEmpty())
		   {
			   policyResults.put(policyName, newVioList);
		   }
		   else
		   {
			   myVioList.appendViolations(newVioList);
		   }   
	   }		   
   }
	
   /**
    * Ignores violations without a policy name. It creates the PolicyResults entry on first use,
    * writing into the live map returned by getPolicyViolations.
    */
   public void appendViolation(ViolationApiHandler violation)
   {
	   String policyName = violation.getPolicyName();
	   
	   if(policyName == null)
	   {
		   return;
	   }
	   
		Map<String, PolicyResults> map = getPolicyViolations();

		PolicyResults vios = map.get(policyName);
		if (vios == null)
		{
			vios = new PolicyResults(policyName);
			map.put(policyName, vios);
		}
		vios.appendViolation(violation);
   }
	
   /**
    * Each policy's rows share one Policy cell, which only the first row emits, with ROWSPAN equal
    * to the violation count. For example, 3 violations give ROWSPAN=3 on row one, and the two rows
    * after it have five cells.
    */
   public String getHtml()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<H3>Device: " + StringEscapeUtils.escapeHtml(deviceName) + "</H3>\n");
		sb.append("<TABLE BORDER=1>\n");
		sb.append("  <TR><TH WIDTH=\"5%\">Policy</TH><TH WIDTH=\"55%\">Violation</TH><TH WIDTH=\"2%\">Severity</TH><TH WIDTH=\"20%\">Attributes</TH><TH WIDTH=\"15%\">SuggestedFix</TH><TH WIDTH=\"3%\">FixConfiguration</TH></TR>\n");
		
		Map<String, ArrayList<ViolationApiHandler>> violations = getViolations();

		for (String policyName : violations.keySet())
		{
			ArrayList<ViolationApiHandler> vioList = violations.get(policyName);
			
			int i=0;
			
			int size = vioList.size();
			
			for(ViolationApiHandler vio : vioList)
			{
				sb.append("  <TR>\n");
				
				if(i==0)
				{
					sb.append("    <TD VALIGN=\"top\" ROWSPAN=" + size+ ">" + StringEscapeUtils.escapeHtml(policyName) + "</TD>\n");
				}
				i++;
				
				sb.append("    <TD>"+StringEscapeUtils.escapeHtml(vio.getMessage())+"</TD>\n");
				sb.append("    <TD>" + StringEscapeUtils.escapeHtml(vio.getSeverity()) + "</TD>\n");
				sb.append("    <TD>" + getAttributeString(vio) + "</TD>\n");
				sb.append("    <TD>" + StringEscapeUtils.escapeHtml(vio.getSuggestedFix()) + "</TD>\n");
				
				// escapeHtml returns null for null input, which is why null is tested here as well
				// as blank text.
				String fixConfig = StringEscapeUtils.escapeHtml(vio.getFixConfig());
				
				if(fixConfig == null || fixConfig.trim().length() == 0)
				{
					fixConfig = "&nbsp;";
				}
				
				sb.append("    <TD>" + fixConfig + "</TD>\n");
				sb.append("  </TR>\n");

			}
		}
		sb.append("</TABLE>\n");

		return sb.toString();
	}
   
   /**
    * Returns a placeholder when there are no attribute types; otherwise it joins only the values,
    * each HTML-escaped. Each inner list is joined with ": " and the lists with ", ", so values
    * [[a, b], [c]] give "a: b, c".
    */
   private String getAttributeString(ViolationApiHandler vio) 
   {
	   List<String> attrTypes = vio.getAttributeTypes();
	   
	   if(attrTypes == null || attrTypes.isEmpty())
	   {
		   return "&nbsp";
	   }
	   
	   ArrayList<ArrayList<String>> attrValues = vio.getAttributeValues();
	   
	   String outStr = "";
	   
	   boolean outerFirst = true;
	   for(ArrayList<String> valList : attrValues)
	   {
		   if(!outerFirst)
		   {
			   outStr += ", ";
		   }

		   outerFirst = false;
		   
		   boolean innerFirst = true;
		   for(String val : valList)
		   {
			   if(!innerFirst)
			   {
				   outStr += ": ";
			   }
			   innerFirst = false;
			   
			   outStr += StringEscapeUtils.escapeHtml(val);
		   }
	   }
	   
	   return outStr;
   }

	public Map<String, PolicyResults> getPolicyViolations()
	{
		return policyResults;
	}

   /**
    * Maps each child's DeviceName to its EncodedConfig, decoded with the MIME Base64 decoder,
    * which skips line breaks. A missing config gives "", a repeated device name keeps the last
    * config, and the bytes become text in the platform default charset.
    */
   public static Map<String, String> getFixConfigurations(Element auditFixesElem) throws IOException
  {
	  List auditFixElemList = auditFixesElem.getChildren();
	  
	  if(auditFixElemList == null || auditFixElemList.isEmpty())
	  {
		  return new LinkedHashMap<String, String>();
	  }
	  
	  Map<String,String> map = new LinkedHashMap<String,String>();
			  

	  for(Object o : auditFixElemList)
	  {
		  Element auditFixElem = (Element)o;
		  String deviceName = auditFixElem.getChildText("DeviceName");
		  String encodedConfig = auditFixElem.getChildText("EncodedConfig");
		  
		  String decodedConfig = "";
		  
		  if(encodedConfig != null)
		  {
			  byte[] b = Base64.getMimeDecoder().decode(encodedConfig);
			  decodedConfig = new String(b);
		  }
		  
		  map.put(deviceName, decodedConfig);	  
	  }

	  return map;
  }

   
	/**
	 * Converts only the first device in the map's iteration order; an empty map gives null.
	 */
	public static Element getSelectedViolationsXML(Map<String, AuditApiHandler> apiHandlerMap)
	{
		Iterator<String> iterator = apiHandlerMap.keySet().iterator();

		if (iterator.hasNext())
		{
			String devName = iterator.next();
			AuditApiHandler handler = apiHandlerMap.get(devName);
			return handler.getSelectedViolationsXML();
		}

		return null;
	}
   
   /**
    * Emits one Policy element per entry, holding an Identifier with the policy name followed by
    * whatever PolicyResults.getSelectedViolationsXML returns.
    */
   private Element getSelectedViolationsXML()
   {
	   Element auditViosElem = new Element("PolicyViolationList");
	   
	   for(String policyName : policyResults.keySet())
	   {
		   Element polElement = new Element("Policy");
		   
		   Element polNameElement = new Element("Identifier"); 
		   polNameElement.setText(policyName);
		   polElement.addContent(polNameElement);
		   
		   PolicyResults policyVios = policyResults.get(policyName);
		   List<Element> polVioElem = policyVios.getSelectedViolationsXML();
		   polElement.addContent(polVioElem);
		   
		   auditViosElem.addContent(polElement);
	   }
	   
	   return auditViosElem;
   }
   
}
