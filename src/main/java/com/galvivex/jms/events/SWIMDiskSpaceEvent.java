/*
 * Carries a disk-space event's detection time as a long, plus summary, description and remediation
 * texts. Each value has a plain getter and setter, with no checks and no defaults beyond Java's
 * own: 0 and null.
 */
package com.galvivex.jms.events;

/**
 * Base of the SWIM image disk space events.
 */
public class SWIMDiskSpaceEvent extends IEvent {

    /**
     * Serialized forms stay compatible only while this value matches on both ends.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setDetectionDateTime is called.
     */
    private long detectionDateTime;
    private String summary;
    private String description;
    private String remediation;

    public long getDetectionDateTime() {
        return detectionDateTime;
    }

    public void setDetectionDateTime(long detectionDateTime) {
        this.detectionDateTime = detectionDateTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemediation() {
        return remediation;
    }

    public void setRemediation(String remediation) {
        this.remediation = remediation;
    }
}
