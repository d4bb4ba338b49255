/*
 * Reports a policy profile run: profile name, summary, a message buffer, mtigationReport and a
 * device list, with a flag saying whether to publish. Because the constructor presets the event
 * type, getType is non-null from construction.
 */
package com.galvivex.jms.events;

import java.util.List;

public class PolicyProfileExecutionEvent extends JobEvent{
    
    private static final long serialVersionUID = 1L;	
    private String profName;
	private String summary;
	private String msgBuf;
	private String mtigationReport;
	/**
	 * Elements are typed only as Object, so readers must cast them.
	 */
	private List<Object> deviceList;
	/**
	 * Defaults to true, so the event is marked for publishing unless setPublishEvent(false) is
	 * called.
	 */
	private boolean publishEvent = true;

	public List<Object> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<Object> deviceList) {
		this.deviceList = deviceList;
	}

	public String getMtigationReport() {
		return mtigationReport;
	}

	public void setMtigationReport(String mtigationReport) {
		this.mtigationReport = mtigationReport;
	}

	/**Sets the event type specific to this object's type.
	 */
	public PolicyProfileExecutionEvent(){
		type = EnumEventType.NCCM_EVENT_POLICY_PROFILE_EXECUTION;
	}
	
	public void setMsgBuf(String errorBody){
	    msgBuf = errorBody;
	}
	
	public String getMsgBuf(){
	    return msgBuf;
	}
	
	public void setSummary(String summary){
	    this.summary = summary;
	}
	
	public String getSummary(){
	    return summary;
	}

	public String getProfName() {
		return profName;
	}

	public void setProfName(String profName) {
		this.profName = profName;
	}
	
	public void setPublishEvent(boolean sendEvent) {
		publishEvent = sendEvent;
		
	}

	public boolean isPublishEvent() {
		return publishEvent;
	}

}
