/*
 * Per-device job status extended with a string-to-string map of collection errors, which starts
 * empty and is replaced outright by the setter.
 */
package com.galvivex.jms.events;

import java.util.HashMap;
import java.util.Map;

public class PerDeviceConfigBackupStatus extends PerDeviceJobStatus{
    private static final long serialVersionUID = 1L;
    
    private Map<String, String> errorCollectionList = new HashMap<String, String>(); 

    public Map<String, String> getErrorCollectionList() {
        return errorCollectionList;
    }

    public void setErrorCollectionList(Map<String, String> errorCollectionList) {
        this.errorCollectionList = errorCollectionList;
    }

    
}
