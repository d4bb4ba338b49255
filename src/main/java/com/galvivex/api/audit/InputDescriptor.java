/*
 * Describes one input parameter read from an XML element: identifier, title, data type, scalar and
 * required flags, scope, custom constraint, and an optional set of allowed values. loadFromXML
 * fills every field and falls back to defaults instead of failing on absent or unknown text.
 */
package com.galvivex.api.audit;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class InputDescriptor implements Serializable
{
	private String identifier;
	
	private String title;

	private InputDataType dataType;
	
	private boolean isScalar = true;

	private boolean isRequired;
	
	private String customConstraint;
	
	private InputScope scope = InputScope.Execution;
	
	private Set<String> lovs;

	public String getIdentifier()
   {
   	return identifier;
   }

	public String getTitle()
   {
   	return title;
   }

	public InputDataType getDataType()
   {
   	return dataType;
   }

	public boolean isScalar()
   {
   	return isScalar;
   }

	public boolean isRequired()
   {
   	return isRequired;
   }

	public InputScope getScope()
   {
   	return scope;
   }

	public Set<String> getLovs()
   {
   	return lovs;
   }

	public String getCustomConstraint()
   {
   	return customConstraint;
   }

	public static InputDescriptor loadFromXML(Element inputElem)
	{
		InputDescriptor inputDesc = new InputDescriptor();
		
		inputDesc.identifier = inputElem.getAttributeValue("identifier");
		
		inputDesc.title = inputElem.getChildText("Title");

		String dataTypeStr = inputElem.getChildText("DataType");
		
		if(dataTypeStr != null)
		{
			try
			{
				// valueOf needs the exact, case-sensitive constant name. Anything else throws, the
				// exception is ignored, and the String default below applies, so "integer" becomes
				// String.
				inputDesc.dataType = InputDataType.valueOf(dataTypeStr);
			}
			catch(Exception e)
			{
			}
		}
		
		inputDesc.customConstraint = inputElem.getChildText("CustomConstraint");
		
		if(inputDesc.dataType == null)
		{
			inputDesc.dataType = InputDataType.String;
		}

		String scalarStr = inputElem.getChildText("Scalar");
		
		inputDesc.isScalar = true;
		// Any text containing "false" in any case, such as "FALSE", clears the flag; absent or
		// other text leaves it true. Required below is read the same way.
		if (scalarStr != null && scalarStr.toLowerCase().contains("false"))
		{
			inputDesc.isScalar = false;
		}
		
		String isReqStr = inputElem.getChildText("Required");

		inputDesc.isRequired = true;
		if (isReqStr != null && isReqStr.toLowerCase().contains("false"))
		{
			inputDesc.isRequired = false;
		}
		
		String scopeStr = inputElem.getChildText("Scope");
		
		if(scopeStr != null)
		{
			try{
				// An unknown scope name falls back to Execution.
				inputDesc.scope = InputScope.valueOf(scopeStr);
			}catch(Exception e)
			{
			}
		}
		
		if (inputDesc.scope == null)
		{
			inputDesc.scope = InputScope.Execution;
		}
		
		Element lovListElem = inputElem.getChild("LOVList");

		if (lovListElem != null)
		{
			// lovs stays null unless a LOVList holds LOV children. Values are trimmed, blank
			// values are dropped, and duplicates are kept once in first-seen order.
			List<Element> lovElemList = lovListElem.getChildren("LOV");

			if (lovElemList != null && !lovElemList.isEmpty())
			{
				inputDesc.lovs = new LinkedHashSet<String>();

				for (Element lovElem : lovElemList)
				{
					String val = lovElem.getChildText("Value");
					if (val != null && val.trim().length() > 0)
					{
						inputDesc.lovs.add(val.trim());
					}
				}
			}
		}

		return inputDesc;
	}
}
