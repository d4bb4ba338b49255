/*
 * Per-device job status extended with a device family and a discovery time; the time is kept as a
 * plain string, with no parsing or format check here.
 */
package com.galvivex.jms.events;

public class PerDeviceDiscoveryStatus extends PerDeviceJobStatus {
    private static final long serialVersionUID = 1L;
    private String deviceFamily;
    private String discoverTime;
    public String getDeviceFamily() {
        return deviceFamily;
    }
    public void setDeviceFamily(String deviceFamily) {
        this.deviceFamily = deviceFamily;
    }
    public String getDiscoverTime() {
        return discoverTime;
    }
    public void setDiscoverTime(String string) {
        this.discoverTime = string;
    }
}
