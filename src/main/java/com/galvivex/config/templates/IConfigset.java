package com.galvivex.config.templates;

import com.galvivex.config.script.MultiDeviceVariableValues;
import com.galvivex.ic.ICEntity;
import com.galvivex.nccm.api.utils.IDeviceRepo;
import com.galvivex.program.variables.VariableDefinition;
import com.galvivex.program.variables.VariableValues;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interface for working with configset
 *
 */
public interface IConfigset extends ICEntity{
	
	/**
	 * Both implementations clear their cached IC key here, since the key includes the customer.
	 */
	public void setCustomer(int customerId);

	/**
	 * Also clears the cached IC key, since the key includes the name.
	 */
	public void setName(String name);

	public void setCreatedBy(String createdBy);

	public void setCreatedOn(long createdOn);

	public void setTitle(String title);

	public void setDescription(String description);

	public void setContent(String content);
	
	public void setModifiedOn(long modifiedOn);
	
	public int getCustomer();

	public String getName();

	public String getDescription();

	public String getContent();

	public String getCreatedBy();

	public long getCreatedOn();

	public long getModifiedOn();
	
	/**
	 * Fixed per implementation; there is no setter.
	 */
	public EnumConfigsetType getType();

	/**
	 * The output starts with a Configset root and always includes Type, so ConfigTemplateFactory
	 * can read it back.
	 */
	public String toXML();

	/**
	 * Does not check the root tag; the File and InputStream variants reject roots other than
	 * Configset.
	 */
	public void load(Element root) throws Exception;

	public void load(File file) throws Exception;

	/**
	 * Any failure is rethrown with a parse-error prefix.
	 */
	public void load(InputStream is) throws Exception;

	/**
	 * Execute commands on specified devices
	 * @param deviceSet
	 * @param deviceRepo
	 * @param vals
	 * @return
	 * @throws Exception
	 */
	public Map<Integer, String> exec(Collection<Integer> deviceSet,
			IDeviceRepo deviceRepo, Map<Integer, VariableValues> vals)
			throws Exception;
	
	/**
	 * Execute commands on specified devices with allow for multi device multi variable values.
	 * @param deviceSet
	 * @param deviceRepo
	 * @param vals
	 * @return
	 * @throws Exception
	 */
	public Map<Integer, String> execStatic(Collection<Integer> deviceSet,
			IDeviceRepo deviceRepo, Map<Integer, ArrayList<VariableValues>> vals)
			throws Exception;

	public Map<String, VariableDefinition> getUserInputs();

	public void setUserInputs(Map<String, VariableDefinition> userInputs);

	/**
	 * Validate values and generate validation errors, if any
	 * 
	 * @param vals
	 * @return
	 */
	public List<String> validateInputs(MultiDeviceVariableValues vals, Map<Integer,String> deviceId2HostName);

}
