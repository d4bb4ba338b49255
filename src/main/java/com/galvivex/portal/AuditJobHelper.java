/*
 * Tracks one audit job that runs several audit types against several devices, each device and type
 * pair named by a composite key. auditForDevices resets the per-job maps; AuditForDevicesThread
 * then assigns task names, records the job and, on its own thread, submits each audit through
 * APIHelper. StatusPoller meanwhile polls each submitted audit until nothing is pending or a
 * per-audit time budget runs out. Progress goes through updateStatusPerAudit, which drops a key
 * from the pending set once its percent is negative or at least 100, and marks the job finished
 * and saves it when none remain.
 */
package com.galvivex.portal;

import com.galvivex.api.audit.AuditApiHandler;
import com.galvivex.api.xml.APIHelper;
import com.galvivex.api.xml.Status;
import com.galvivex.nccm.api.BackendIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AuditJobHelper 
{
	/**
	 * Separator placed between device name and audit type in every audit key.
	 */
	private static final String DELIMITER = ":;:;@@";
	/**
	 * AuditEntry per audit key, added only after an audit was submitted successfully.
	 */
	Map<String, AuditEntry> auditEntries = Collections.synchronizedMap (new HashMap<String, AuditEntry>());
	private int partner_id;
	private String userId;
	private long startTime;
	private long endTime;
	private int status = 0;
	private String statusMsg;
	private String[] auditTypes;
	/**
	 * Audit key to the job id returned by the audit API; refreshPercentCompletePerAudit polls with
	 * this id.
	 */
	private Map<String, String> serverJobIdMap = Collections.synchronizedMap (new HashMap<String, String> ());
	/**
	 * Audit key to the task name built from a sequence number; used both to submit the audit and
	 * to fetch its results.
	 */
	private Map<String, String> taskNameMap = Collections.synchronizedMap (new HashMap<String, String> ());
	/**
	 * Audit key to the last known percent, where -1 marks a failed audit.
	 */
	private Map<String, Integer> progressMap = Collections.synchronizedMap (new HashMap<String, Integer> ());
	/**
	 * Keys of audits not yet finished or failed; overall progress is computed from how many remain
	 * here.
	 */
	private Set<String> auditsToBeDone = Collections.synchronizedSet (new HashSet<String> ());
	private AuditJobEntry auditJobEntry = null;
	/**
	 * -1 means the count has not been computed yet; getNumAudits fills it on first use.
	 */
	private int totalNumAudits = -1;
	/**
	 * Insertion-ordered device to audit types map; the order of devices and types here drives
	 * submission, polling and results.
	 */
	private LinkedHashMap<String, ArrayList<String>> deviceToAuditTypeMap = 
		new LinkedHashMap<String, ArrayList<String>> ();
	
	public AuditJobHelper (int pid, String userId, AuditJobType jobType)
	{
		this.partner_id = pid;
		this.userId = userId;
		this.startTime = System.currentTimeMillis();
		// endTime stays equal to startTime until a completion path sets it.
		this.endTime = startTime;
	}
	
	public String getJobId ()
	{
		if (auditJobEntry != null)
			return auditJobEntry.getJobId ();
		return null;
	}
	
	public int getNumAudits ()
	{
		// The total is computed once and cached, so later changes to deviceToAuditTypeMap do not
		// change it.
		if (totalNumAudits == -1)
		{
			totalNumAudits = 0;
			for (String deviceName : deviceToAuditTypeMap.keySet ())
			{
				ArrayList<String> auditTypes = deviceToAuditTypeMap.get (deviceName);
				totalNumAudits += auditTypes.size ();
			}
		}
		return totalNumAudits;
	}
	
	/**
	 * For example device "r1" and type "acl" give "r1", the separator, then "acl".
	 */
	public static String getAuditKey (String deviceName, String auditType)
	{
		return deviceName + DELIMITER + auditType;
	}
	
	public static String getDeviceNameFromKey (String key)
	{
		int index = key.indexOf (DELIMITER);
		// Splits at the first separator; index > 0 means an empty device name or a key with no
		// separator gives null.
		if (index > 0) return key.substring (0, index);
		return null;
	}
	
	public static String getAuditTypeFromKey (String key)
	{
		int index = key.indexOf (DELIMITER);
		// Everything after the first separator is the type, so a type that itself contains the
		// separator survives intact.
		if (index > 0) return key.substring (index + DELIMITER.length ());
		return null;
	}
	
	public AuditEntry getOneAuditEntry (String deviceName, String auditType)
	{
		return auditEntries.get (getAuditKey (deviceName, auditType));
	}
	
	public long getStartTime ()
	{
		return startTime;
	}
	
	public String getStartTimeStr ()
	{
		return new Date (startTime).toString ();
	}
	
	public String getEndTimeStr ()
	{
		return new Date (endTime).toString ();
	}
	
	public String[] getAuditTypes ()
	{
		return auditTypes;
	}
	
	public void setAuditTypes (String[] atypes)
	{
		this.auditTypes = atypes;
	}
	
	public String getUserId ()
	{
		return userId;
	}

	public void setStatusMessage (String sm)
	{
		statusMsg = sm;
	}
	
	public String getStatusMessage ()
	{
		return statusMsg;
	}
	
	public void setStatus (int st)
	{
		this.status = st;
	}
	
	public int getStatus ()
	{
		return status;
	}
	
	public boolean getIsActive ()
	{
		// Returns true only once overall progress reaches 100.
		if (getPercentComplete () >= 100) return true;
		else return false;
	}
	
	public int getPercentComplete ()
	{
		// An empty pending set counts as complete, which is also the case before any audits are
		// registered.
		if (auditsToBeDone.isEmpty ())
		{
			return 100;
		}
		
		if (getNumAudits () == 0)
		{
			return 100;
		}
		
		// Integer division truncates: with 3 audits and 2 still pending, (3 - 2) * 100 / 3 gives
		// 33.
		int p = ((getNumAudits () - auditsToBeDone.size ()) * 100) / getNumAudits ();
		return p;
	}
	
	public int getPercentCompletePerAudit (String devName, String auditType)
	{
		String auditKey = getAuditKey (devName, auditType);
		// A key absent from the pending set is treated as finished, whether it completed or
		// failed.
		if (auditsToBeDone.contains (auditKey) == false) return 100;
		Integer status = progressMap.get (auditKey);
		if (status == null) return 0;
		return status.intValue ();
	}
	
	/**
	 * Returns 0 when the audit has no server job id yet, -1 when its status cannot be read, and
	 * otherwise the percent the server reports.
	 */
	public int refreshPercentCompletePerAudit (String devName, String auditType)
	throws Exception
	{
		String jobId = serverJobIdMap.get (getAuditKey (devName, auditType));
		if (jobId == null)
		{
			return 0;
		}
		
		Status st = APIHelper.checkStatus (jobId);
		
		int percentComplete = -1;
		if (st == null)
		{
			// A failed status check records -1, which removes the audit from the pending set, so
			// it is not polled again.
			updateStatusPerAudit (devName, auditType, -1, 3, 
					"Unable to get Audit Status",
					CauseCode.FAILED_TO_GET_AUDIT_STATUS.getCode());
			System.err.println ("Unable to get job status for device: " + devName + " and auditType: " + 
					auditType + " with task ID: " + jobId);
		}
		else
		{
			percentComplete = st.getPercentCompleted ();
			// Status 4 goes with "Audit Complete" and status 2 with "Audit in-progress".
			if (percentComplete >= 100)
				updateStatusPerAudit (devName, auditType, percentComplete, 4, "Audit Complete", 0);
			else
				updateStatusPerAudit (devName, auditType, percentComplete, 2, "Audit in-progress", 0);
		}
		
		return percentComplete;
	}
	
	/**
	 * Single funnel for per-audit progress: updates the AuditEntry if one exists, records the
	 * percent, and closes the job when nothing is left pending.
	 */
	private void updateStatusPerAudit (String devName, String auditType, 
			int percentComplete, int status, String msg, int causeCode)
	{
		String auditKey = getAuditKey (devName, auditType);
		AuditEntry ae = auditEntries.get (auditKey);
		// The entry is missing when submission failed, so only the progress maps are updated.
		if (ae != null)
		{
			ae.setStatus (status);
			ae.setStatusMessage (msg);
			ae.setCauseCode (causeCode);
			ae.updateStatus ();
		}
		
		progressMap.put (auditKey, percentComplete);
		// Both success (100 or more) and failure (negative) end an audit's pending state.
		if (percentComplete >= 100 || percentComplete < 0)
		{
			auditsToBeDone.remove (auditKey);
		}
		
		// Once overall progress reaches 100, the job gets its end time and status 4 and is written
		// to the database.
		if (getPercentComplete () >= 100)
		{
			endTime = System.currentTimeMillis ();
			setStatus (4);
			auditJobEntry.updateInDB ();
		}
	}
	
	/**
	 * Starts a new job over the given devices; each map argument is keyed by device name.
	 */
	public void auditForDevices (LinkedHashMap<String, ArrayList<String>> deviceToAuditTypesMap,
			HashMap<String, String> confMap, HashMap<String, String> deviceFamilyMap,
			HashMap<String, String> osTypeMap, HashMap<String, String> osVersionMap,
			HashMap<String, String> fullVersionMap, AccessInfo ainfo)
	throws Exception
	{
		this.deviceToAuditTypeMap = deviceToAuditTypesMap;
		// Fresh maps replace the previous job's state before the worker thread fills them in.
		auditEntries = Collections.synchronizedMap (new HashMap<String, AuditEntry>());
		serverJobIdMap = Collections.synchronizedMap (new HashMap<String, String> ());
		taskNameMap = Collections.synchronizedMap (new HashMap<String, String> ());
		progressMap = Collections.synchronizedMap (new HashMap<String, Integer> ());
		auditsToBeDone = Collections.synchronizedSet (new HashSet<String> ());
		
		// The constructor runs synchronously: it registers every pending key and task name, checks
		// configurations and creates the job entry before its thread starts, and any exception it
		// throws reaches the caller.
		new AuditForDevicesThread (this, deviceToAuditTypesMap, confMap, 
				deviceFamilyMap, osTypeMap, osVersionMap, fullVersionMap, ainfo);

		// The poller is created only after the keys are registered, because an empty pending set
		// would look complete and end polling at once.
		new StatusPoller (this);
	}

	/**
	 * Submits every audit of a job on a separate thread, recording each server job id for the
	 * poller.
	 */
	private static class AuditForDevicesThread extends Thread
	{
		private AuditJobHelper jobHelper = null;
		private LinkedHashMap<String, ArrayList<String>> deviceToAuditTypesMap = null;
		private HashMap<String, String> confMap = null;
		private HashMap<String, String> deviceFamilyMap = null;
		private HashMap<String, String> osTypeMap = null;
		private HashMap<String, String> osVersionMap = null;
		private HashMap<String, String> fullVersionMap = null;
		
		public AuditForDevicesThread (AuditJobHelper jobHelper, 
				LinkedHashMap<String, ArrayList<String>> deviceToAuditTypesMap,
				HashMap<String, String> confMap, HashMap<String, String> deviceFamilyMap,
				HashMap<String, String> osTypeMap, HashMap<String, String> osVersionMap,
				HashMap<String, String> fullVersionMap, AccessInfo ainfo)
		throws Exception
		{
			this.jobHelper = jobHelper;
			this.deviceToAuditTypesMap = deviceToAuditTypesMap;
			this.confMap = confMap;
			this.deviceFamilyMap = deviceFamilyMap;
			this.osTypeMap = osTypeMap;
			this.osVersionMap = osVersionMap;
			this.fullVersionMap = fullVersionMap;
			// Each device's audit keys are marked pending, given a sequence-based task name and
			// set to 0 percent before its configuration is checked.
			for (String deviceName : deviceToAuditTypesMap.keySet ())
			{
				for (String auditType : deviceToAuditTypesMap.get (deviceName))
				{
					jobHelper.auditsToBeDone.add (AuditJobHelper.getAuditKey (deviceName, auditType));
					String auditKey = AuditJobHelper.getAuditKey (deviceName, auditType);
					String nextSeq = PortalAPI.getNextAuditSequence ()+"";
					if (nextSeq == null)
					{
						jobHelper.updateStatusPerAudit (deviceName, auditType, -1,
								1, "Unable to start the audit", -1);
						throw new Exception ("Cannot start audit(" + deviceName + 
								"). Failed to obtain a sequence number from DB");
					}
					String taskName = nextSeq;
					jobHelper.taskNameMap.put (auditKey, taskName);
					jobHelper.progressMap.put (auditKey, 0);
				}
				
				// A blank or missing configuration aborts the job, leaving keys already registered
				// for that device in place.
				if (confMap.get (deviceName) == null ||
						confMap.get (deviceName).trim ().length () == 0)
				{
					throw new Exception ("Configuration not given for device: " + deviceName);
				}
			}
			
			// More than one device makes the job MULTI_DEVICE_ZIP; one device makes it SINGLE.
			AuditJobType jobType = AuditJobType.SINGLE;
			if (deviceToAuditTypesMap.keySet ().size () > 1)
			{
				jobType = AuditJobType.MULTI_DEVICE_ZIP;
			}
			jobHelper.auditJobEntry = new AuditJobEntry (jobHelper.partner_id,
					jobHelper.userId, jobType, ainfo.getRemoteIP (), 
					deviceToAuditTypesMap.keySet ().size (), jobHelper.getNumAudits ());
			
			// Without a job id or a stored job record, the thread is never started and no audits
			// are submitted.
			if (jobHelper.auditJobEntry.jobId == null)
			{
				System.err.println ("Unable to create job ID");
				return;
			}
			
			if (jobHelper.auditJobEntry.insertIntoDB () == false)
			{
				System.err.println ("Unable to insert PCB job ID: " + jobHelper.auditJobEntry.jobId +
						" into job database.");
				return;
			}
			
			start ();
		}

		@Override
		public void run ()
		{
			try
			{
				for (String deviceName : deviceToAuditTypesMap.keySet ())
				{
					String fullVersion = null;
					String osType = null;
					String osVersion = null;
					String devFamily = null;
					// A full version string, when given, takes priority; otherwise family, OS type
					// and OS version are used.
					if (fullVersionMap != null && fullVersionMap.get (deviceName) != null)
					{
						fullVersion = fullVersionMap.get (deviceName);
					}
					else
					{
						osType = osTypeMap.get (deviceName);
						osVersion = osVersionMap.get (deviceName);
						devFamily = deviceFamilyMap.get (deviceName);
					}
					String conf = confMap.get (deviceName);
					for (String auditType : deviceToAuditTypesMap.get (deviceName))
					{
						String auditKey = AuditJobHelper.getAuditKey (deviceName, auditType);
						String taskName = jobHelper.taskNameMap.get (auditKey);
						String jobId = null;
						try
						{
							// The two submission calls differ only in how the device software is
							// described.
							if (fullVersion == null)
							{
								jobId = APIHelper.audit (taskName, deviceName, 
										"Cisco Systems Inc", devFamily, osType,
										osVersion, conf, auditType);
							}
							else
							{
								jobId = APIHelper.auditCompleteVersion (taskName, deviceName,
										"Cisco Systems Inc", conf, fullVersion, auditType);
							}
						}
						catch (Exception ex)
						{
							System.err.println ("Exception while auditing for device: " + 
									deviceName + " auditType: " + auditType);
							// A failed submission is recorded as -1 with status 1 so the audit
							// leaves the pending set and cannot block completion.
							jobHelper.updateStatusPerAudit (deviceName, auditType, -1,
									1, "Unable to start the audit", -1);
							continue;
						}
						
						AuditEntry entry = new AuditEntry (jobId);
						entry.setAuditJobId (jobHelper.auditJobEntry.jobId);
						entry.setDevicename (deviceName);
						entry.setStatus (2);
						entry.setStatusMessage ("Audit in-progress");
						entry.setAuditType (auditType);						
						// The entry is kept in memory even when saving it fails.
						boolean dbstatus = entry.insertIntoDB (jobHelper.auditJobEntry);
				
						if (dbstatus == false)
						{
							System.err.println ("Failed to save Audit Entry " + taskName + " for device: " + 
									deviceName + " Audit Type: " + auditType + " into DB");
						}
				
						jobHelper.auditEntries.put (auditKey, entry);
						// The job id is stored last; until then the poller's refresh returns 0 for
						// this audit.
						jobHelper.serverJobIdMap.put (auditKey, jobId);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Regroups results from audit key to audit type, then device; for keys r1/a, r1/b, r2/a the
	 * output is {a: {r1, r2}, b: {r1}}, in first-seen order.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, AuditApiHandler>> getResultsPerAuditTypePerDevice (
			LinkedHashMap<String, AuditApiHandler> results)
	throws Exception
	{
		LinkedHashMap<String, LinkedHashMap<String, AuditApiHandler>> output = 
			new LinkedHashMap<String, LinkedHashMap<String, AuditApiHandler>>();
		for (String auditKey : results.keySet ())
		{
			AuditApiHandler handler = results.get (auditKey);
			String deviceName = AuditJobHelper.getDeviceNameFromKey (auditKey);
			String auditType = AuditJobHelper.getAuditTypeFromKey (auditKey);
			// A key without the separator has null for both parts, so its result lands under a
			// null type.
			LinkedHashMap<String, AuditApiHandler> map = output.get (auditType);
			if (map == null)
			{
				map = new LinkedHashMap<String, AuditApiHandler>();
				output.put (auditType, map);
			}
			
			map.put (deviceName, handler);
		}
		
		return output;
	}
	
	/**
	 * Collects one result per audit in device-then-type order; audits that lack a task name,
	 * return nothing or throw are logged and left out.
	 */
	public LinkedHashMap<String, AuditApiHandler> getResults ()
	throws Exception
	{
		LinkedHashMap<String, AuditApiHandler> results = 
			new LinkedHashMap<String, AuditApiHandler> ();
		
		for (String devName : deviceToAuditTypeMap.keySet ())
		{
			for (String auditType : deviceToAuditTypeMap.get (devName))
			{
				String auditKey = getAuditKey (devName, auditType);
				String taskName = taskNameMap.get (auditKey);
				if (taskName == null)
				{
					System.err.println ("Unable to get task name corresponding to device: " + 
							devName + " audit: " + auditType);
					continue;
				}
				
				try
				{
					Map<String, AuditApiHandler> map = 
						APIHelper.getPolicyViolations (taskName, BackendIf.getInstance ());
					if (map != null && map.isEmpty () == false)
					{
						// Only the first value of the returned map is kept for the audit.
						results.put (auditKey, map.values ().iterator ().next ());
					}
				}
				catch (Exception ex)
				{
					System.err.println ("Exception while getting policy violations for device: " + 
							devName + " auditType: " + auditType + " task name: " + taskName);
				}
				
			}
		}
		
		return results;
	}

	/**
	 * Applies the same progress, status and cause to every audit of the job.
	 */
	public void updateStatus (int pComplete, int status, String msg, int code)
	{
		for (String device : deviceToAuditTypeMap.keySet ())
		{
			for (String auditType : deviceToAuditTypeMap.get (device))
			{
				updateStatusPerAudit (device, auditType, pComplete, status, msg, code);
			}
		}
		
		// A terminal percent also stamps the end time and saves the job, even if the per-audit
		// updates have done so already.
		if (pComplete < 0 || pComplete >= 100)
		{
			endTime = System.currentTimeMillis ();
			auditJobEntry.updateInDB ();
		}
	}

	/**
	 * Background thread that polls every pending audit about every 1.5 seconds until the job
	 * completes or the time budget expires.
	 */
	private class StatusPoller extends Thread
	{
		AuditJobHelper ent;
		int absTimeout = 0;
		String[] devices;
		String[] auditTypes;
		
		StatusPoller (AuditJobHelper ae)
		{
			ent = ae;
			// allow five minutes per audit
			absTimeout = ent.getNumAudits () * 5 * 60 * 1000; 
			System.out.println ("Absolute timeout: " + absTimeout);
			start();
		}
		
		@Override
		public void run()
		{
			long st = System.currentTimeMillis ();
			long ct = st;
			
			// The clock is re-read only after a full polling pass.
			while (ct < st + absTimeout)
			{
				if (ent.getPercentComplete () >= 100)
				{
					System.out.println ("Audit job completely done");
					return;
				}
				
				try
				{
					Thread.sleep(1500);
					
					for (String devName : ent.deviceToAuditTypeMap.keySet ())
					{
						for (String auditType : ent.deviceToAuditTypeMap.get (devName))
						{
							String auditKey = AuditJobHelper.getAuditKey (devName, auditType);
							
							// Audits that already finished or failed are skipped, with a log line.
							if (ent.auditsToBeDone.contains (auditKey) == false)
							{
								System.out.println ("Unable to find audit key for device: " + devName + 
										" audit type: " + auditType);
								continue;
							}
							
							try
							{
								ent.refreshPercentCompletePerAudit (devName, auditType);
							}
							catch (InterruptedException e)
							{
							}
							catch (Exception ex)
							{
								// Any other error from a refresh marks every audit of the job
								// failed with the status-retrieval cause code.
								ent.updateStatus (-1, 3, "Could Not Complete Audit", 
										CauseCode.FAILED_TO_GET_AUDIT_STATUS.getCode ());
							}
						}
					}
					
					ct = System.currentTimeMillis ();
				}
				catch (Exception ex)
				{
					// An error outside the per-audit refresh, such as an interrupted sleep, fails
					// every audit with the timeout cause code, and polling goes on.
					ent.updateStatus (-1, 3, "Could Not Complete Audit", 
							CauseCode.AUDIT_DID_NOT_COMPLETE_TIMEOUT.getCode ());
				}
			} 

			System.out.println ("Unable to finish the job within absolute timeout: " + absTimeout);
			// After the time budget, only audits still pending are marked failed with the timeout
			// cause code, which closes the job.
			for (String devName : ent.deviceToAuditTypeMap.keySet ())
			{
				for (String auditType : ent.deviceToAuditTypeMap.get (devName))
				{
					if (ent.auditsToBeDone.contains (AuditJobHelper.getAuditKey (devName, auditType)))
					{
						ent.updateStatusPerAudit (devName, auditType, -1, 3, "Could Not Complete Audit",
								CauseCode.AUDIT_DID_NOT_COMPLETE_TIMEOUT.getCode ());
					}
				}
			}
		}
	}
	
	public LinkedHashMap<String, ArrayList<String>> getDeviceToAuditTypeMap ()
	{
		return deviceToAuditTypeMap;
	}
}
