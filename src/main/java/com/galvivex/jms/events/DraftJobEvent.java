/*
 * Keeps its own job-metadata map, null until set, and overrides the inherited accessors so they
 * bypass JobFlowEvent's private map.
 */
package com.galvivex.jms.events;

import java.util.Map;

public class DraftJobEvent extends JobFlowEvent {
    private static final long serialVersionUID = 1L;
    
    Map<String, String> jobMetadataMap = null;
    @Override
    public Map<String, String> getJobMetadataMap() {
        return jobMetadataMap;
    }
    @Override
    public void setJobMetadataMap(Map<String, String> jobMetadataMap) {
        this.jobMetadataMap = jobMetadataMap;
    }
    
    
}
