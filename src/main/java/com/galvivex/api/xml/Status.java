/*
 * Tracks a job's progress as a state code, a message, a completion percentage and per-device
 * results keyed by host name, all filled in through setters and addPerDeviceStatus.
 */
package com.galvivex.api.xml;

import java.util.HashMap;
import java.util.Map;

public class Status {
  /**
   * The state field holds one of these codes, and a new Status starts at 0, which reads as
   * running.
   */
  public static final int	STATE_RUNNING	  = 0;
  public static final int	STATE_FAILED	  = 1;
  public static final int	STATE_COMPLETED	= 2;

  private String	message;
  private int			state;
  /**
   * A byte holds 0 to 100 but not values above 127.
   */
  private byte		percentCompleted;
  private Map<String, PerDeviceStatus> perDeviceStatus = new HashMap<String, PerDeviceStatus>();
  
  public Map<String, PerDeviceStatus> getPerDeviceStatus(){
      return perDeviceStatus;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getState() {
    return state;
  }

  public void setPercentCompleted(byte percentCompleted) {
    this.percentCompleted = percentCompleted;
  }

  public byte getPercentCompleted() {
    return percentCompleted;
  }
  
  /**
   * A second call with the same host name replaces the earlier entry.
   */
  public void addPerDeviceStatus(String hostName, PerDeviceStatus devStatus){
      perDeviceStatus.put(hostName, devStatus);
  }
}
