/*
 * The constructor takes its job id from PortalAPI.getNextAuditSequence and stores the remaining
 * values unchanged. insertIntoDB writes a row stamped with start_time, and updateInDB later stamps
 * end_time on the row with the same job id. AuditEntry reads getPartnerId when inserting each
 * audit of the job.
 */
package com.galvivex.portal;

import com.galvivex.nccm.api.utils.db.DBHelper;

/**
 * An audit job of the portal, as kept in the table portal_audit_jobs.
 */
public class AuditJobEntry
{
	/**
	 * Package-private, so other classes in this package can read or change the id directly.
	 */
	String jobId;
	private int partnerId;
	private String userId;
	private AuditJobType jobType;
	private String remoteIp;
	private int numDevices;
	private int numAudits;

	public AuditJobEntry (int partnerId, String userId, AuditJobType jobType, String remoteIp,
			int numDevices, int numAudits)
	{
		Long seq = PortalAPI.getNextAuditSequence ();
		// jobId is null when the sequence returns no value.
		this.jobId = (seq == null) ? null : seq.toString ();
		this.partnerId = partnerId;
		this.userId = userId;
		this.jobType = jobType;
		this.remoteIp = remoteIp;
		this.numDevices = numDevices;
		this.numAudits = numAudits;
	}

	public String getJobId ()
	{
		return jobId;
	}

	public int getPartnerId ()
	{
		return partnerId;
	}

	public boolean insertIntoDB ()
	{
		SQLMapEntry ent = new SQLMapEntry ("job_id", jobId);
		// The chain is built outside the try, so a null jobType makes name() throw
		// NullPointerException to the caller instead of returning false.
		ent.next (new SQLMapEntry ("partner_id", partnerId))
			.next (new SQLMapEntry ("user_id", userId))
			.next (new SQLMapEntry ("job_type", jobType.name ()))
			.next (new SQLMapEntry ("remote_ip", remoteIp))
			.next (new SQLMapEntry ("num_devices", numDevices))
			.next (new SQLMapEntry ("num_audits", numAudits))
			.next (SQLMapEntry.timestamp ("start_time"));
		try
		{
			return DBHelper.executeUpdate ("INSERT INTO portal_audit_jobs (" + ent.getNames () +
					") VALUES (" + ent.getValues () + ")") == 1;
		}
		catch (Exception ex)
		{
			System.err.println ("Portal DB - Error while inserting audit job " + jobId + ": " + ex);
			return false;
		}
	}

	/** Records that the job has ended. */
	public boolean updateInDB ()
	{
		try
		{
			// Returns false when no row carries this job id, for example if insertIntoDB failed
			// earlier.
			return DBHelper.executeUpdate ("UPDATE portal_audit_jobs SET " +
					SQLMapEntry.timestamp ("end_time").getUpdateString () +
					" WHERE job_id = '" + Util.escapeSql (jobId) + "'") == 1;
		}
		catch (Exception ex)
		{
			System.err.println ("Portal DB - Error while updating audit job " + jobId + ": " + ex);
			return false;
		}
	}
}
