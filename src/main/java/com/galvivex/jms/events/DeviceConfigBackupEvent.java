/*
 * Carries the outcome of a configuration backup job: a count and per-device backup statuses keyed
 * by string, added to the job fields inherited from JobEvent.
 */
package com.galvivex.jms.events;

import java.util.HashMap;
import java.util.Map;

public class DeviceConfigBackupEvent extends JobEvent {
    private static final long serialVersionUID = 1L;

    protected int count;

    /**
     * Starts empty, so the getter returns a usable map until a caller replaces it through the
     * setter.
     */
    protected Map<String, PerDeviceConfigBackupStatus> perDeviceConfigBackupStatus = new HashMap<String, PerDeviceConfigBackupStatus>();

    public DeviceConfigBackupEvent() {
    }

    public Map<String, PerDeviceConfigBackupStatus> getPerDeviceConfigBackupStatus() {
        return perDeviceConfigBackupStatus;
    }

    public void setPerDeviceConfigBackupStatus(Map<String, PerDeviceConfigBackupStatus> deviceConfigBackStatus) {
        perDeviceConfigBackupStatus = deviceConfigBackStatus;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
    
    
}
