package com.galvivex.nccm.api.utils;

/**
 * Device property provider that also exposes capabilities, node id and families of the device.
 */
public interface ExtDevicePropertyProviderIf extends
                                            DevicePropertyProviderIf {

    /**
     * Returns value of the capability associated with the device
     * @param capability name of the capability
     * @return true or false
     */
    public boolean getCapability(String capability);

    /**
     * Returns Node Id of the device
     * @return Int value of Node Id
     */
    public int getNodeId();

    /**
     * Returns device family associated with the device
     * @return String representing the device family
     */
    public String getDeviceFamily();

    /**
     * Returns product family associated with the device
     * @return String representing the product family
     */
    public String getProductFamily();
}
