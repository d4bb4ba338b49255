/*
 * Carries the result of a report run: reportSchId, report name, file name and path, a message
 * buffer and a device list, plus a publish flag. The constructor presets the type to
 * NCCM_EVENT_REPORT_SCH_EXECUTION, so callers need not call setType.
 */
package com.galvivex.jms.events;

import java.util.List;

public class ReportSchExecutionEvent extends JobEvent{
    
    private static final long serialVersionUID = 1L;

    private String reportSchId;
    private String fileName;
    private String filePath;
    private String msgBuf;
    private String reportName;
    private List<Object> deviceList;
    /**
     * Defaults to true; only setPublishEvent(false) clears it.
     */
    private boolean publishEvent = true;
    

	public List<Object> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<Object> deviceList) {
		this.deviceList = deviceList;
	}
	
	public String getReportName() {
		return reportName;
	}
	
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	
	/**Sets the event type specific to this object's type.
	 */
	public ReportSchExecutionEvent(){
		type = EnumEventType.NCCM_EVENT_REPORT_SCH_EXECUTION;
	}
	
	/**
	 * Stores its argument in msgBuf unchanged, so getMsgBuf returns that same string.
	 */
	public void setMsgBuf(String errorBody){
	    msgBuf = errorBody;
	}
	
	public String getMsgBuf(){
	    return msgBuf;
	}
	
	public void setFileName(String filename){
	    fileName = filename;
	}
	
	public String getFileName(){
	    return fileName;
	}

	public String getReportSchId() {
		return reportSchId;
	}

	/**
	 * The argument, whatever it holds, becomes reportSchId, the value getReportSchId returns.
	 */
	public void setReportSchId(String reportSchName) {
		this.reportSchId = reportSchName;
	}
	
	public void setPublishEvent(boolean sendEvent) {
		publishEvent = sendEvent;
		
	}
	
	public boolean isPublishEvent() {
		return publishEvent;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
