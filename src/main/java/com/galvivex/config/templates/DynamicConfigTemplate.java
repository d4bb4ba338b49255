/*
 * Configset whose body is a script of statements run per device, on top of Program. It loads from
 * Configset XML by setting the header fields and then calling the inherited loaders for versions,
 * categories, user inputs and statements, and toXML writes the same shape back out. Running it
 * creates a DynamicConfigTemplateContext for the device set. Output statements reach that context
 * through the handler set in the constructor, which gathers text per device for exec to return. It
 * also supplies an IC key built from customer and name, cached until either one changes.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dynamic template
 *
 */
public class DynamicConfigTemplate extends Program implements IConfigset{
	private static final long serialVersionUID = -8411016435572743356L;
	private static final Logger logger = Logger.getLogger(DynamicConfigTemplate.class);
	private String name = null;
	private String title = null;
	private String description = null;
	private String createdBy = null;
	private long createdOn = -1;
	private long modifiedOn = -1;
	private EnumConfigsetType type = EnumConfigsetType.Dynamic;
	/**
	 * -1 means no customer is set, and getICKey then uses the bare name.
	 */
	private int customer = -1;
	/**
	 * Cached IC key; setName and setCustomer reset it to null so the next getICKey rebuilds it.
	 */
	protected String icKey;
	private ICEntity.IC_SOURCE_TYPE sourceType;
	
	public DynamicConfigTemplate() {
		super();
		// This handler turns each simple output statement into text passed to the context's
		// setOutput, which is how exec gets its per-device results.
		this.outputHandler = new DynamicConfigTemplateOutputHandler();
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
		// Content is generated from the loaded statements rather than stored, so it always
		// reflects what load built.
		return getStatementsXML();
	}

	@Override
	public void setContent(String content) {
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

	@Override
	public String toXML() {

		StringBuffer sb = new StringBuffer();
		// The identifier attribute comes from the inherited identifier field, which load sets from
		// the same attribute it uses for the name.
		sb.append("<Configset identifier=\"" + XMLUtil.escape(this.identifier) + "\">\n");
		if (this.title != null) {
			sb.append("<Title>" + XMLUtil.escape(title) + "</Title>\n");
		}

		if (this.description != null) {
			sb.append("<Description>" + XMLUtil.escape(description) + "</Description>\n");
		}
		sb.append("<Type>").append(type.name()).append("</Type>");
		sb.append(this.getCatagoriesXML());
		sb.append(this.getVersionXML());
		sb.append(this.getUserInputsXML());
		sb.append(this.getStatementsXML());
		sb.append("</Configset>\n");
		return sb.toString();
	}

	@Override
	protected void validate() throws Exception {
		super.validate();
	}

	@Override
	public void load(File file) throws Exception {
		// try-with-resources closes the stream even when parsing fails.
		try (InputStream is = new FileInputStream(file)) {
			load(is);
		}
	}

	@Override
	public void load(InputStream is) throws Exception {
		try {

			Document document = XMLUtil.parseXMLDocument(is);

			if (!document.getDocumentElement().getTagName()
					.equals("Configset")) {
				throw PariAPIMessages._API_PROGRAM_GENERIC
						.createException("ConfigSet tag not found");
			}

			// Only the root tag is checked here; any failure, including this one, is rethrown
			// wrapped with the parsing-error text.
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

		identifier = root.getAttribute("identifier");
		// setName also clears the cached IC key, so a reload under a new identifier does not keep
		// the old key.
		setName(identifier);

		this.title = XMLUtil.getChildText(root, "Title");

		this.description = XMLUtil.getChildText(root, "Description");
		
		this.tagName = XMLUtil.getChildText(root,"TagName");

		loadVersionsFromXML(root);

		loadCategoriesFromXML(root);

		this.userInputs = loadUserInputs(root);

		loadStatements(root, this, null);

		logger.debug("DONE loading config template from XML.");

		// Validation runs last so it sees every loaded part. A failure propagates out of load, and
		// when it comes through the stream overload it is wrapped in the parsing-error exception.
		this.validate();
	}

	@Override
	public Map<Integer, String> exec(Collection<Integer> deviceSet,
			IDeviceRepo deviceRepo, Map<Integer, VariableValues> vals)
			throws Exception {
		DynamicConfigTemplateContext context = new DynamicConfigTemplateContext(
				this, deviceSet, deviceRepo,vals);
		context.execute();
		Map<Integer, StringBuffer> m = context.configChange;
		// Every requested device starts with an empty string, so devices that produced no output
		// still get a key. Buffers from the context then overwrite these entries, including any
		// buffer the context added for a node outside the set.
		Map<Integer, String> ret = new HashMap<Integer, String>();
		for (Integer d : deviceSet) {
			ret.put(d, "");
		}

		if (m != null && !m.isEmpty()) {
			for (Integer d : m.keySet()) {
				ret.put(d, m.get(d).toString());
			}
			return ret;
		}
		return ret;
	}

	@Override
	public List<String> validateInputs(MultiDeviceVariableValues vals,
			Map<Integer, String> deviceId2HostName) {
		// Errors are returned exactly as the shared Program check produces them.
		return Program.validateInputs(this.userInputs, vals, deviceId2HostName);
	}

	@Override
	public void execute(Collection<Integer> devices, IDeviceRepo deviceRepo,
			Map<Integer, VariableValues> userInputs) throws Exception {
		DynamicConfigTemplateContext context = new DynamicConfigTemplateContext(
				this, devices, deviceRepo,userInputs);
		context.execute();
	}

	@Override
	public boolean isApplicable(Integer nodeId) {
		// Every node is treated as applicable.
		return true;
	}

	@Override
	public void setUserInputs(Map<String, VariableDefinition> userInputs) {
		this.userInputs = userInputs;
	}

	@Override
	public Map<Integer, String> execStatic(Collection<Integer> deviceSet,
			IDeviceRepo deviceRepo, Map<Integer, ArrayList<VariableValues>> vals)
			throws Exception {
		return null;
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
			// For customer 42 and name edge this yields c42$edge; with customer -1 it is just
			// edge.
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
	public ICEntity.IC_SOURCE_TYPE getSourceType() {
		return sourceType;
	}
	
	@Override
	public void setSourceType(ICEntity.IC_SOURCE_TYPE type) {
		sourceType = type;
	}

}
