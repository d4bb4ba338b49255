/*
 * Builds a disk-space event stamped with the current time and a fixed summary, adding the
 * description and remediation text only when a fault is set; the two threshold values are plain
 * holders that the caller fills in afterwards.
 */
package com.galvivex.jms.events;

public class SWIMThresholdEvent extends SWIMDiskSpaceEvent {

    private static String SWIM_THRESHOLD_EVENT_SUMMARY = "SWIM Image Disk space reaching maximum";
    private static String SWIM_THRESHOLD_EVENT_DESCRIPTION = "SWIM Image Disk space exceeded the configured threshold limit and is reaching the maximum size.";
    private static String SWIM_THRESHOLD_EVENT_REMEDIATION = "Delete unused Image file from the Image Disk";

    private static final long serialVersionUID = 1L;

    private int threshold;
    private int currentThreshold;

    /**
     * With faultSet false the description and remediation setters are never called, so the event
     * carries only the summary and the detection time taken at construction.
     */
    public SWIMThresholdEvent(boolean faultSet) {
        super();
        setDetectionDateTime(System.currentTimeMillis());
        setSummary(SWIM_THRESHOLD_EVENT_SUMMARY);
        if (faultSet) {
            setDescription(SWIM_THRESHOLD_EVENT_DESCRIPTION);
            setRemediation(SWIM_THRESHOLD_EVENT_REMEDIATION);
        }
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getCurrentThreshold() {
        return currentThreshold;
    }

    public void setCurrentThreshold(int currentThreshold) {
        this.currentThreshold = currentThreshold;
    }

}
