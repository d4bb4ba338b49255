package com.galvivex.nccm.api.utils;

import java.util.Collection;
import java.util.Map;

/**
 * The devices that a template or program runs on.
 */
public interface IDeviceRepo {

	/** The properties of the device with that id. */
	public DevicePropertyProviderIf getDevice(Integer nodeId);

	public Collection<Integer> getAllDeviceIds();

	/** The ids of the devices whose properties equal all the given values, or null when none does. */
	public Integer[] getMatchingNodeIds(Map<String, String> values);
}
