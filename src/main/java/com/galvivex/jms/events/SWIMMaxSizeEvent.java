/*
 * Builds a disk-space event stamped with the current time and a fixed summary, adding the
 * description and remediation text only when a fault is set; the file name and size are plain
 * holders that the caller fills in afterwards.
 */
package com.galvivex.jms.events;

public class SWIMMaxSizeEvent extends SWIMDiskSpaceEvent {

    private static String SWIM_MAX_SIZE_EVENT_SUMMARY = "SWIM SW Image Disk space Exceeded Max Limit";
    private static String SWIM_MAX_SIZE_EVENT_DESCRIPTION = "SWIM Image Disk space will exceed the specified max limit. Cannot copy the file to Image Disk.";
    private static String SWIM_MAX_SIZE_EVENT_REMEDIATION = "Delete unused Image file from the Image Disk";

    private static final long serialVersionUID = 1L;

    private String fileName;
    private int fileSize;

    /**
     * With faultSet false the description and remediation setters are never called, so the event
     * carries only the summary and the detection time taken at construction.
     */
    public SWIMMaxSizeEvent(boolean faultSet) {
        super();
        setDetectionDateTime(System.currentTimeMillis());
        setSummary(SWIM_MAX_SIZE_EVENT_SUMMARY);
        if (faultSet) {
            setDescription(SWIM_MAX_SIZE_EVENT_DESCRIPTION);
            setRemediation(SWIM_MAX_SIZE_EVENT_REMEDIATION);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

}
