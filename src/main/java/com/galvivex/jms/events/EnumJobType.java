/*
 * Job kinds, each listing the job group names that belong to it; JobFlowEvent.getJobType(String)
 * searches these lists to map a group name back to its kind.
 */
package com.galvivex.jms.events;

public enum EnumJobType {
	ConfigPush(new String[]{"ApplyJobGroup"}),
	ConfigRollback(new String[]{"RestoreConfigJobGroup"}),
	ImageManagement(new String[]{"ImageMgmtJobGroup"}),
	DeviceReload(new String[]{"ReloadDeviceJobGroup"}),
	Audit(new String[]{"AuditJobGroup"}),
	BackupRestore(new String[]{"BackupRestoreJobGroup"}); 
	
	private String[] jobGrps;
	private EnumJobType(String[] jobGrps){
		this.jobGrps=jobGrps;
	}
	/**
	 * Returns the stored array itself, so writing into it changes the constant for every caller.
	 */
	public String[] getJobGroups(){
		return this.jobGrps;
	}
}
