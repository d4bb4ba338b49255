package com.galvivex.nccm.api.utils;

/**
 * Resolves device properties for a device object.
 */
public interface DevicePropertyProviderIf {

    /**
     * Returns a value for the given property and device instance
     *
     * @param obj device instance
     * @param property name of the property
     * @return value of the property
     */
    public Object getDeviceProperty(Object obj, String property);
}
