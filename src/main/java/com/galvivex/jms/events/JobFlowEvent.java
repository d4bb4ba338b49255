/*
 * Adds job-flow details to JobEvent: job type, titles, flow status, run-now flag, submitter, group
 * name and a metadata map. getJobType(String) resolves a group name against EnumJobType without
 * reading or changing the stored job type.
 */
package com.galvivex.jms.events;

import java.util.Map;

public class JobFlowEvent extends JobEvent{
    
	 private static final long serialVersionUID = 1L;

	private EnumJobType jobType;
  private String userTitle;
  private EnumJobFlowStatus jobFlowStatus;
  private String appTitle;
  /**
   * Primitive, so it reads false when never set.
   */
  private boolean runNow;
  private String submitter;
  private String grpName;
  /**
   * Private, so DraftJobEvent's overriding accessors use their own field instead of this one.
   */
  private Map<String,String> jobMetadataMap;

  /**
   * Only delegates to JobEvent, so it behaves exactly like the parent setter.
   */
  @Override
  public void setJobId(int jobId) {
    super.setJobId(jobId);
  }

  public void setUserTitle(String userTitle) {
    this.userTitle = userTitle;
  }
  
  public String getUserTitle() {
    return userTitle;
  }

  public String getAppTitle() {
    return appTitle;
  }

  public void setAppTitle(String appTitle) {
    this.appTitle = appTitle;
  }
  
  public void setJobFlowStatus(EnumJobFlowStatus jobFlowStatus) {
    this.jobFlowStatus = jobFlowStatus;
  }
  
  public EnumJobFlowStatus getJobFlowStatus() {
        return jobFlowStatus;
  }
  
  public EnumJobType getJobType() {
		return jobType;
	}

  public void setJobType(EnumJobType argJobType) {
		this.jobType = argJobType;
	}

  public void setGrpName(String grpName) {
		this.grpName = grpName;
	}

  public String getGrpName() {
		return grpName;
	}

  /**
   * Scans every EnumJobType and its group list for an exact match; for example "AuditJobGroup"
   * returns Audit, while an unknown or null name returns null.
   */
  public EnumJobType getJobType(String argJobType) {
	for(EnumJobType type:EnumJobType.values()){
		String[] jobGrps=type.getJobGroups();
		if(jobGrps!=null){
			 for(String jobGrp:jobGrps){
				if(jobGrp.equals(argJobType)){
					return type;
				}
			}
		}
	}
	return null;
  }

  public void setSubmitter(String submitter) {
		this.submitter = submitter;
	}

  public String getSubmitter() {
		return submitter;
	}

  public void setRunNow(boolean runNow) {
		this.runNow = runNow;
	}

  public boolean isRunNow() {
		return runNow;
	}

public Map<String,String> getJobMetadataMap() {
    return jobMetadataMap;
}

public void setJobMetadataMap(Map<String,String> jobMetadataMap) {
    this.jobMetadataMap = jobMetadataMap;
}
 
}
