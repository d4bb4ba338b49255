/*
 * Carries the outcome of a discovery job: the source IP and application id, customer and instance
 * identity, a count, and per-device discovery statuses keyed by integer device id. No setter
 * replaces the map, so it starts empty and is filled entry by entry through
 * setPerDeviceDiscoveryStatus or through the map returned by getDiscoveredDeviceStatus.
 */
package com.galvivex.jms.events;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryEvent extends JobEvent {
    private static final long serialVersionUID = 4018487010200035312L;

    private String cspcIP;
    private int count; 
    protected String customerName = "";
    protected int customerId = -1;
    protected String cspcInstance = "";
    protected Map<Integer, PerDeviceDiscoveryStatus> perDeviceDiscoveryStatus = new HashMap<Integer, PerDeviceDiscoveryStatus>();
    /**
     * Stays null until setCspcAppId is called, and that setter stores null as given.
     */
    private String cspcAppId = null;

    public DiscoveryEvent() {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getCspcIP() {
        return cspcIP;
    }

    public String getCspcAppId() {
        return cspcAppId;
    }
    /**
     * Null is stored as "UNKNOWN", so getCspcIP returns null only before any call to this setter.
     */
    public void setCspcIP(String cspcIP) {
        if (cspcIP == null)
            this.cspcIP = "UNKNOWN";
        else
            this.cspcIP = cspcIP;
    }

    public void setCspcAppId(String cspcAppId) {
        this.cspcAppId = cspcAppId;
    }

    public void setCustomerName(String customerName){
        this.customerName=customerName;
    }

    public String getCustomerName(){
        return customerName;
    }

    public void setCustomerId(int customerId){
        this.customerId=customerId;
    }

    public int getCustomerId(){
        return customerId;
    }

    /**
     * Ignores null, keeping the previous name, which starts as the empty string.
     */
    public void setCspcInstanceName(String cspcInstance) {
        if (cspcInstance != null) {
            this.cspcInstance = cspcInstance;
        }
    }

    public String getCspcInstanceName() {
        return cspcInstance;
    }
    /**
     * Reads the discovery-status map and yields null when it is empty or the id has no entry.
     */
    public PerDeviceDiscoveryStatus getPerDeviceImportStatus(Integer deviceId){
        if(perDeviceDiscoveryStatus!=null && !perDeviceDiscoveryStatus.isEmpty()){
            return perDeviceDiscoveryStatus.get(deviceId);          
        }
        return null;
    }
    
    public void setPerDeviceDiscoveryStatus(Integer deviceId, PerDeviceDiscoveryStatus deviceStatus){
        if(perDeviceDiscoveryStatus!=null){
            perDeviceDiscoveryStatus.put(deviceId, deviceStatus);   
        }
        
    }
    
    /**
     * Returns the map itself, so changes made through it alter this event.
     */
    public Map<Integer, PerDeviceDiscoveryStatus> getDiscoveredDeviceStatus(){
        return perDeviceDiscoveryStatus;
    }
}
