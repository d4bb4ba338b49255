/*
 * Execution context for dynamic templates that gathers generated text per device and answers
 * device property lookups from the supplied repository. The constructor creates an empty buffer
 * for each requested device, setOutput appends to the buffer of the node being processed, and
 * DynamicConfigTemplate.exec reads configChange directly once execution ends.
 */
package com.galvivex.config.templates;

import com.galvivex.nccm.api.utils.DevicePropertyProviderIf;
import com.galvivex.nccm.api.utils.IDeviceRepo;
import com.galvivex.program.Context;
import com.galvivex.program.Program;
import com.galvivex.program.variables.VariableValues;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Dynamic context
 *
 */
public class DynamicConfigTemplateContext extends Context {

	Map<Integer, StringBuffer> configChange = new HashMap<Integer, StringBuffer>();
	private IDeviceRepo deviceRepo;

	public DynamicConfigTemplateContext(Program program,
			Collection<Integer> devices, IDeviceRepo deviceRepo,
			Map<Integer, VariableValues> vals) {
		super(program, devices, vals);
		this.deviceRepo = deviceRepo;
		for (Integer dev : devices) {
			configChange.put(dev, new StringBuffer());
		}
	}

	@Override
	public void setOutput(Set<String> contextVariables, String value)
			throws Exception {
		StringBuffer sb = configChange.get(this.currentNodeId);
		// A node without a pre-created buffer gets one here, so its text is kept rather than
		// dropped.
		if (sb == null) {
			sb = new StringBuffer();
			configChange.put(currentNodeId, sb);
		}

		sb.append(value);
	}

	@Override
	public Object getDeviceProperty(Object nodeId, String propertyName) {

		// nodeId must be an Integer, or the cast throws; a device the repository does not know
		// yields null.
		DevicePropertyProviderIf device = deviceRepo
				.getDevice((Integer) nodeId);

		if (device == null) {
			return null;
		}

		return device.getDeviceProperty(nodeId, propertyName);
	}

}
