/*
 * Holds the job fields shared by the job-related events: source IP, job and run ids, start and end
 * times, name, description, user, status, log lines and an e-mail flag. Several setters replace
 * null with a fixed fallback, so those fields are never null after the setter runs.
 */
package com.galvivex.jms.events;

import java.util.List;

/**
* Extended base super class containing methods 
* common to all events.
*/
public class JobEvent extends IEvent{
   
  private static final long serialVersionUID = 1L;
  
  /**
   * Defaults are an empty IP, name and description, -1 for the ids and user, and 0 for both times.
   */
  protected String nccmIP = "";
  protected int jobId = -1;
  protected int jobRunId = -1;
  protected long startTime = 0;
  protected long endTime = 0;
  protected String jobName = "";
  protected String jobDescription = "";
  protected int userId = -1;
  protected List<String> logs = null;
  protected String jobStatus;
  /**
   * A Boolean, so besides true and false it is null when never set.
   */
  private Boolean isSendEmail;
  
  /**
   * Null becomes "UNKNOWN"; an empty string is kept as given.
   */
  public void setNccmIP(String nccmIP){
    if(nccmIP==null)
        this.nccmIP = "UNKNOWN";
    else
        this.nccmIP = nccmIP;
  }
  
  public String getNccmIP(){
      return nccmIP;
  }
     
  public int getJobId(){
      return jobId;
  }
  
  public void setJobId(int jobId){
      this.jobId = jobId;
  }
  
  public int getJobRunId(){
      return jobRunId;
  }
  
  public void setJobRunId(int jobRunId){
      this.jobRunId = jobRunId;
  }
   
  /**
   * Boxes the primitive field, so the result is never null and reads 0 until a time is set.
   */
  public Long getStartTime(){
      return startTime;
  }
  
  /**
   * Null is stored as 0, the same value as the unset default.
   */
  public void setStartTime(Long startTime){
  if(startTime == null)
      this.startTime = 0;
  else
      this.startTime = startTime;
  }
  
  public long getEndTime(){
      return endTime;
  }
   
  public void setEndTime(Long endTime){  
  if(endTime == null)
          this.endTime = 0;
      else
          this.endTime = endTime;
  }
   
  public String getJobName(){
      return jobName;
  }
  
  /**
   * Null becomes "UNKNOWN", whereas setJobDescription stores null as given.
   */
  public void setJobName(String jobName){  
  if(jobName == null)
          this.jobName  = "UNKNOWN";
      else
          this.jobName = jobName;
  }
  
  public String getJobDescription(){
      return jobDescription;
  }
  
  public void setJobDescription(String jobDescription){
      this.jobDescription = jobDescription;
  }
  
  public void setUserId(int ud){
      this.userId = ud;
  }
  
  public int getUserId(){
      return userId;
  }
  public String getJobStatus() {
	return jobStatus;
  }
  public void setJobStatus(String jobStatus) {
	this.jobStatus = jobStatus;
  }

  public void setLog(List<String> log){
	  logs = log;
  }

  public List<String> getLog(){
	  return logs;
  }

public Boolean getIsSendEmail() {
	return isSendEmail;
}

public void setIsSendEmail(Boolean isSendEmail) {
	this.isSendEmail = isSendEmail;
}
}
