/*
 * Configset whose body is a fixed text block with optional user-input variables. It loads title,
 * description, version selector refs, category, user inputs and content from Configset XML and
 * writes them back out in the same element layout. exec and execStatic produce one text per device
 * by substituting that device's values into the content; execStatic repeats the content once per
 * value set. The name doubles as the identifier and, together with the customer, forms the cached
 * IC key.
 */
package com.galvivex.config.templates;

import com.galvivex.config.script.MultiDeviceVariableValues;
import com.galvivex.ic.ICEntity;
import com.galvivex.ic.ICType;
import com.galvivex.nccm.api.PariAPIMessages;
import com.galvivex.nccm.api.utils.IDeviceRepo;
import com.galvivex.nccm.api.utils.XMLUtil;
import com.galvivex.program.Program;
import com.galvivex.program.variables.VariableDefinition;
import com.galvivex.program.variables.VariableValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static Configset
 *
 */
public class StaticConfigTemplate implements IConfigset {

	private static final long serialVersionUID = -4607118492761067033L;
	private static final Logger logger = Logger
			.getLogger(StaticConfigTemplate.class);
	/**
	 * Config Template  Name 
	 */
	protected String name = null;
	/**
	 * Config Template Title
	 */
	protected String title = null;
	/**
	 * Config Template  Description 
	 */
	protected String description = null;
	protected String createdBy = null;
	protected long createdOn = -1;
	protected long modifiedOn = -1;
	protected EnumConfigsetType type = EnumConfigsetType.Static;

	/**
	 * Config Template Content
	 */
	protected String content = null;
	
	/**
	 * Category Name
	 */
	protected String categoryName = null;
	
	/**
	 * -1 means no customer, so getICKey returns the bare name.
	 */
	protected int customer = -1;
	/**
	 * Cached key, reset to null by setName and setCustomer.
	 */
	protected String icKey;

	/**
	 * Kept in insertion order when loaded from XML; null when never loaded or set, which
	 * getVersionXML treats the same as empty.
	 */
	protected Set<String> applicableVersions;

	/**
	 * When null or empty, the content is emitted without substitution.
	 */
	protected Map<String, VariableDefinition> userInputs;
	
	private ICEntity.IC_SOURCE_TYPE sourceType;

	@Override
	public Map<Integer, String> exec(Collection<Integer> deviceSet,
			IDeviceRepo deviceRepo, Map<Integer, VariableValues> vals)
			throws Exception {

		Map<Integer, String> ret = new HashMap<Integer, String>();

		for (Integer nodeId : deviceSet) {
			String output = this.content;

			// Substitution happens only when the template declares inputs and the caller supplied
			// values for this node; otherwise the raw content is used.
			if (this.userInputs != null && !this.userInputs.isEmpty()) {
				VariableValues values = vals == null ? null : vals.get(nodeId);
				if (values != null) {
					output = values.substituteVariables(output);
				}
			}

			// Null content becomes an empty line, and every result ends with a newline; for
			// example, null content gives a single newline for each device.
			ret.put(nodeId, (output != null ? output : "") + "\n");
		}

		return ret;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		icKey = null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	@Override
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public long getCreatedOn() {
		return createdOn;
	}

	@Override
	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	@Override
	public long getModifiedOn() {
		return modifiedOn;
	}

	@Override
	public void setModifiedOn(long modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	@Override
	public EnumConfigsetType getType() {
		return type;
	}

	protected void loadVersionsFromXML(Element root) {
		// get the version selector refs
		Element ve = XMLUtil.getFirstLevelChildElementByTagName(root,
				"VersionSelectorRefs");
		// With no VersionSelectorRefs element, or no refs inside it, the existing set is left as
		// it was rather than cleared.
		if (ve == null) {
			return;
		} else {
			List<Element> veList = XMLUtil.getFirstLevelChildElementsByTagName(ve,
					"VersionSelectorRef");
			if (veList == null || veList.isEmpty()) {
				return;
			}

			// LinkedHashSet keeps document order and drops repeated refs, so refs a, b, a load as
			// a, b.
			this.applicableVersions = new LinkedHashSet<String>();
			for (Element v : veList) {
				this.applicableVersions.add(XMLUtil.getText(v));
			}
		}
	}

	protected String getVersionXML() {
		if (this.applicableVersions != null && !this.applicableVersions.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			sb.append("<VersionSelectorRefs>\n");
			for (String v : this.applicableVersions) {
				sb.append("<VersionSelectorRef>").append(XMLUtil.escape(v))
						.append("</VersionSelectorRef>\n");
			}
			sb.append("</VersionSelectorRefs>\n");
			return sb.toString();
		} else {
			return "";
		}
	}
	
	
	public String getCategoryName() {
		return categoryName;
	}
	/**
	 * Returns the value it just stored.
	 */
	public String setCategoryName(String categoryName) {
		this.categoryName = categoryName;
		return categoryName;
	}
	
	public Set<String> getApplicableVersions() {
		return applicableVersions;
	}

	public void setApplicableVersions(Set<String> applicableVersions) {
		this.applicableVersions = applicableVersions;
	}
	
	protected void loadCategoriesFromXML(Element elem) {
		// Null when the element is absent, which makes getCatagoriesXML emit nothing.
		this.categoryName = XMLUtil.getChildText(elem, "CategoryName");
	}
	
	
	
	//add categoryname tag
	protected String getCatagoriesXML() {
		if(this.categoryName != null)
		{
			return "<CategoryName>"+XMLUtil.escape(this.categoryName)+ "</CategoryName>\n";
		}else{
			return "";
		}
		
	}
	

	@Override
	public String toXML() {
		StringBuffer buffer = new StringBuffer();
		// The identifier attribute is written from name, which load reads back from the same
		// attribute, so a save followed by a reload keeps it.
		buffer.append("<Configset identifier=\"").append(XMLUtil.escape(this.getName()))
				.append("\" >");
		if (title != null) {
			buffer.append("<Title>").append(XMLUtil.escape(title)).append("</Title>");
		}
		if (description != null) {
			buffer.append("<Description>").append(XMLUtil.escape(description))
					.append("</Description>");
		}
		buffer.append("<Type>").append(type.name()).append("</Type>");
		buffer.append(this.getCatagoriesXML());
		buffer.append(this.getVersionXML());
		buffer.append(this.getUserInputsXML());
		// Content is escaped and written after the user inputs, and left out entirely when null.
		if (content != null) {
			buffer.append("<Content>").append(XMLUtil.escape(content))
					.append("</Content>");
		}
		buffer.append("\n</Configset>");
		return buffer.toString();
	}

	@Override
	public void load(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		try {
			load(fis);
		} finally {
			// Closing happens in finally; a failure to close is logged rather than thrown, so only
			// load errors reach the caller.
			try {
				fis.close();
			} catch (IOException ioe) {
				logger.error("Error while closing stream", ioe);
			}
		}
	}

	@Override
	public void load(InputStream is) throws Exception {
		try {
			Document document = XMLUtil.parseXMLDocument(is);
			// Only the root tag is checked here; any failure comes back wrapped with the
			// parsing-error text.
			if (!document.getDocumentElement().getTagName()
					.equals("Configset")) {
				throw PariAPIMessages._API_PROGRAM_GENERIC
						.createException("ConfigSet tag not found");
			}
			load(document.getDocumentElement());
		} catch (Exception xex) {
			throw PariAPIMessages._API_PROGRAM_GENERIC
					.createException("Error while parsing Configset XML file.\n"
							+ xex.getMessage());
		}
	}

	@Override
	public void load(Element root) throws Exception {
		logger.debug("Loading config template from XML...");

		// name is taken from the identifier attribute and is also what getIdentifier returns.
		this.name = root.getAttribute("identifier");
		this.title = XMLUtil.getChildText(root, "Title");
		this.description = XMLUtil.getChildText(root, "Description");

		this.loadVersionsFromXML(root);

		this.loadCategoriesFromXML(root);
		
		// Fetch the user input values from file and assign it to the component
		this.userInputs = Program.loadUserInputs(root);

		this.setContent(XMLUtil.getChildText(root, "Content"));

		logger.debug("DONE loading config template from XML.");

	}
	
	@Override
	public Map<String, VariableDefinition> getUserInputs() {
		return userInputs;
	}

	protected String getUserInputsXML() {
		return Program.getUserInputsXML(this.userInputs);
	}

	@Override
	public List<String> validateInputs(MultiDeviceVariableValues vals, Map<Integer,String> deviceId2HostName) {
		List<String> errors = Program.validateInputs(this.userInputs, vals, deviceId2HostName);
		// An empty error list is reported as null, so callers must test for null rather than for
		// emptiness.
		if (errors == null || errors.isEmpty()) {
			return null;
		}
		return errors;
	}

	@Override
	public void setUserInputs(Map<String, VariableDefinition> userInputs) {
		this.userInputs = userInputs;
	}

	@Override
	public Map<Integer, String> execStatic(Collection<Integer> deviceSet,
			IDeviceRepo deviceRepo, Map<Integer, ArrayList<VariableValues>> vals)
			throws Exception {
		Map<Integer, String> ret = new HashMap<Integer, String>();

		for (Integer nodeId : deviceSet) {
			String output = "";

			// Substitution runs only when inputs are declared and this node has a value list;
			// otherwise the raw content is used once.
			if (this.userInputs != null && !this.userInputs.isEmpty() && vals != null && vals.get(nodeId) != null) {
				System.err.println("Values: "+vals+" nodeId: "+nodeId);
				// Each value set yields one copy of the content followed by a newline, and a final
				// newline is added below. Two sets giving A and B produce A, newline, B, newline,
				// newline.
				for( VariableValues values : vals.get(nodeId)){
					String sub_output = this.content;
					// A null entry in the list contributes the content without substitution.
					if (values != null) {
						sub_output = values.substituteVariables(sub_output);
					}
					output = output + sub_output +"\n";
				}
			}
			else{
				output = this.content;
			}
			ret.put(nodeId, output + "\n");
		}

		return ret;
	}

	@Override
	public int getCustomer() {
		return customer;
	}

	@Override
	public void setCustomer(int customerId) {
		this.customer = customerId;
		icKey = null;
	}
	
	@Override
	public String getICKey() {
		if (icKey != null) {
			return icKey;
		}

		if (customer != -1) {
			// For customer 7 and name core this gives c7$core; with customer -1 it is just core.
			icKey = Character.toString('c') + customer + "$" + this.name;
		} else {
			icKey = this.name;
		}

		return icKey;
	}
	
	@Override
	public int getCustomerId() {
		return customer;
	}
	
	@Override
	public ICType getICType() {
		return ICType.CONFIGURATION_TEMPLATE;
	}
	
	@Override
	public String getIdentifier() {
		// The name doubles as the IC identifier.
		return this.name;
	}
	
	@Override
	public ICEntity.IC_SOURCE_TYPE getSourceType() {
		return sourceType;
	}
	
	@Override
	public void setSourceType(ICEntity.IC_SOURCE_TYPE type) {
		sourceType = type;
	}

}
