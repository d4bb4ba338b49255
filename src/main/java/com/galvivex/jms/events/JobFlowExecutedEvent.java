/*
 * Reports a finished job flow: a count plus per-device job statuses keyed by integer device id,
 * filled one entry at a time or replaced as a whole map.
 */
package com.galvivex.jms.events;

import java.util.HashMap;
import java.util.Map;

public class JobFlowExecutedEvent extends JobFlowEvent {
    private static final long serialVersionUID = 1L;
    
    private int count;

    private Map<Integer, PerDeviceJobStatus> perDeviceJobStatus = new HashMap<Integer, PerDeviceJobStatus>();
    
    public JobFlowExecutedEvent() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    
    /**
     * Returns null when the map is null or empty, or when the id has no entry.
     */
    public PerDeviceJobStatus getPerDeviceJobStatus(Integer devId) {
        if(perDeviceJobStatus!=null && !perDeviceJobStatus.isEmpty()){
            return perDeviceJobStatus.get(devId);          
        }
        return null;
    }

    /**
     * Does nothing if the map was replaced with null, so the status is dropped.
     */
    public void setPerDeviceJobStatus(Integer devId, PerDeviceJobStatus deviceStatus) {
        if(perDeviceJobStatus!=null){
            perDeviceJobStatus.put(devId, deviceStatus);   
        }
        
    }
    
    public Map<Integer, PerDeviceJobStatus> getPerDeviceJobStatus() {
        return perDeviceJobStatus;
    }

    /**
     * Stores the given map itself, null included.
     */
    public void setPerDeviceJobStatus(Map<Integer, PerDeviceJobStatus> perdevStatus) {
        this.perDeviceJobStatus = perdevStatus;
    }

    
}
