/*
 * Fields are filled through the constructor and setters before either database call. insertIntoDB
 * chains column/value pairs, takes the partner id from the given job, and renders the names and
 * values from that one chain into an INSERT. updateStatus rewrites the status, message and cause
 * code of the row keyed by the server audit handle. Both calls print any exception and return
 * false; they return true only when exactly one row changes.
 */
package com.galvivex.portal;

import com.galvivex.nccm.api.utils.db.DBHelper;

/**
 * One audit of a device within an audit job, as kept in the table portal_audits.
 */
public class AuditEntry
{
	private String serverAuditHandle;
	private String auditJobId;
	private String devicename;
	private String auditType;
	/**
	 * status and causeCode stay 0 unless their setters are called, and 0 is written as is.
	 */
	private int status;
	private String statusMessage;
	private int causeCode;

	public AuditEntry (String serverAuditHandle)
	{
		this.serverAuditHandle = serverAuditHandle;
	}

	public void setAuditJobId (String auditJobId)
	{
		this.auditJobId = auditJobId;
	}

	public void setDevicename (String devicename)
	{
		this.devicename = devicename;
	}

	public void setAuditType (String auditType)
	{
		this.auditType = auditType;
	}

	public void setStatus (int status)
	{
		this.status = status;
	}

	public void setStatusMessage (String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	public void setCauseCode (int causeCode)
	{
		this.causeCode = causeCode;
	}

	public boolean insertIntoDB (AuditJobEntry job)
	{
		// The names and values come from the same chain, so the column order and the value order
		// stay aligned.
		SQLMapEntry ent = new SQLMapEntry ("server_audit_handle", serverAuditHandle);
		ent.next (new SQLMapEntry ("audit_job_id", auditJobId))
			.next (new SQLMapEntry ("partner_id", job.getPartnerId ()))
			.next (new SQLMapEntry ("device_name", devicename))
			.next (new SQLMapEntry ("audit_type", auditType))
			.next (new SQLMapEntry ("status", status))
			.next (new SQLMapEntry ("status_message", statusMessage))
			.next (new SQLMapEntry ("cause_code", causeCode));
		try
		{
			// An insert that throws, for example on a duplicate key, is reported as false.
			return DBHelper.executeUpdate ("INSERT INTO portal_audits (" + ent.getNames () +
					") VALUES (" + ent.getValues () + ")") == 1;
		}
		catch (Exception ex)
		{
			System.err.println ("Portal DB - Error while inserting audit " + serverAuditHandle + ": " + ex);
			return false;
		}
	}

	public boolean updateStatus ()
	{
		SQLMapEntry ent = new SQLMapEntry ("status", status);
		ent.next (new SQLMapEntry ("status_message", statusMessage))
			.next (new SQLMapEntry ("cause_code", causeCode));
		try
		{
			// A handle that matches no row updates zero rows and returns false without an
			// exception.
			return DBHelper.executeUpdate ("UPDATE portal_audits SET " + ent.getUpdateString () +
					" WHERE server_audit_handle = '" + Util.escapeSql (serverAuditHandle) + "'") == 1;
		}
		catch (Exception ex)
		{
			System.err.println ("Portal DB - Error while updating audit " + serverAuditHandle + ": " + ex);
			return false;
		}
	}
}
