/*
 * Event kinds, each carrying a display string; valueOfEnum maps that string back to its constant.
 */
package com.galvivex.jms.events;

public enum EnumEventType {
    
    NCCM_EVENT_DISCOVERY("Discovery"),
	NCCM_EVENT_DEVICE_IMPORT("Device Import"),
	NCCM_EVENT_JOB_FLOW_SUBMITTED("Job Submitted"),
	NCCM_EVENT_JOB_FLOW_WAIT("Job Waiting"),
	NCCM_EVENT_JOB_FLOW_APPROVED("Job Approved"),
	NCCM_EVENT_JOB_FLOW_STARTED("Job Started"),
	NCCM_EVENT_JOB_FLOW_EXECUTED("Job Executed"),
	NCCM_EVENT_JOB_FLOW_UPDATED("Job Updated"),
	NCCM_EVENT_POLICY_PROFILE_EXECUTION("Policy Execution"),
	NCCM_EVENT_REPORT_SCH_EXECUTION("Report Execution"),
	NCCM_EVENT_SWIM_MAX_DISK_SPACE("SWIM Max Disk Space"),
	NCCM_EVENT_SWIM_THRESHOLD("SWIM Threshold"),
	NCCM_EVENT_CONFIG_BACKUP_FAILURE("Config Backup"),
	NCCM_EVENT_CSPC_CONNECTIVITY_FAILURE("CSPC Connectivity"),
	NCCM_EVENT_JOB_FLOW_TRIGGERED("Job Flow Triggered"),
	NCCM_EVENT_DRAFT_JOB_FLOW_CREATED("Draft Job Created"),
    NCCM_EVENT_DRAFT_JOB_FLOW_UPDATED("Draft Job Updated"),
    NCCM_EVENT_DRAFT_JOB_FLOW_DELETED("Draft Job Deleted"),
    NCCM_EVENT_JOB_FLOW_APPROVED_SUBMITTED("Job Completely Approved"),
    NCCM_EVENT_JOB_METADATA_UPDATED("Job Metadata Updated");
	/**
	 * Set once per constant by the constructor; all display strings differ, so a lookup by string
	 * finds at most one constant.
	 */
	private String string;
	EnumEventType(String arg){
		string=arg;
	}
	public String getEnumString(){
		return string;
	}
	/**
	 * Unlike the built-in valueOf, which takes the constant name, this compares display strings
	 * exactly: "Job Started" yields NCCM_EVENT_JOB_FLOW_STARTED, while "job started",
	 * "NCCM_EVENT_JOB_FLOW_STARTED" or null yields null.
	 */
	public static EnumEventType valueOfEnum(String value) {
		if(value == null)
			return null;
		for(EnumEventType e : values()){
			if(e.string.equals(value))
				return e;
		}
		return null;
	}
}
