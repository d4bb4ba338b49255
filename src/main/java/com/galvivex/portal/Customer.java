/*
 * Loads, creates, updates and deletes rows of portal_partner_customers through DBHelper, building
 * each SQL statement as a string. Every statement is scoped to a partner_id. Customer objects come
 * only from getCustomers, which maps result rows onto privately constructed instances. save writes
 * a loaded customer's editable fields back to its row, keyed by partner and customer ID. create
 * takes a new ID from a database sequence before inserting, and failures are reported as false or
 * null rather than thrown.
 */
package com.galvivex.portal;

import com.galvivex.nccm.api.utils.db.DBHelper;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class Customer
{
  // constants
  public static final int NO_CUSTOMERS_ID = -2;
  public static final int ALL_CUSTOMERS_ID = -1;
  public static final String ALL_CUSTOMERS_NAME = "All Customers";
  public static final String NO_CUSTOMERS_NAME = "No Customers";

  // members
  private int customerId;
  private int partnerId;
  private String customerName;
  private String contact;
  private String email;
  private String phone;
  private String key;
  private String createdBy;
  /**
   * Milliseconds since the epoch from the created column, or 0 when that column is null.
   */
  private long createdTime;
  private String lastUpdatedBy;
  /**
   * Milliseconds since the epoch from last_modified, or 0 when that column is null.
   */
  private long lastUpdatedTime;
  private String lastUpdatedFromIP;
  private String lastUpdatedFromHost;

  /**
   * Private, so instances are built only by getCustomers, which assigns the fields directly.
   */
  private Customer()
  {
	  
  }
  
  // Doubles single quotes so the value can be placed inside an SQL string literal
  private static String escapeSql(String value)
  {
	  return (value == null) ? null : value.replace("'", "''");
  }
  
  /**
   * Returns true when at least one row was removed, and false when nothing matched or the update
   * threw.
   */
  public static boolean delete(int partner_id, int id)
  {
	StringBuffer qb = new StringBuffer();
	qb.append("DELETE FROM portal_partner_customers WHERE partner_id = " + partner_id + " AND customer_id = '" + id + "'");
	
	try
	{
		int rows = DBHelper.executeUpdate(qb.toString());
		return (rows > 0);
	}
	catch (Exception e)
	{
		return false;
	}
 }
 
  /**
   * Returns -10 when the sequence query yields no row or throws, a negative value that create
   * treats as failure; the result set is closed in finally either way.
   */
  private static long getNextCustomerId() {
	  ResultSet rset = null;
	  try {
		  rset = DBHelper.executeQuery("select PORTAL_CUSTOMER_ID_SEQ.nextval from dual");
		  if (rset.next())
			  return rset.getLong(1);
		
		  System.err.println("Failed to retreive Next Customer ID sequence, query returned empty table");
		  return -10;
	  } catch (Exception ex) {
		  return -10;
	  } finally {
		  try {
			  if (rset != null)
				  rset.close();
		  } catch (Exception ignore) {}
	  }
  }
  
  public static boolean create(int partner_id, String customerName, AccessInfo ainfo)
  {
	StringBuffer qb = new StringBuffer();
	// The long sequence value is narrowed to int; any negative result, including the -10 failure
	// marker, stops the insert before any SQL is run.
	int customerId = Long.valueOf(getNextCustomerId()).intValue();
	if (customerId < 0) {
		System.err.println("Unable to create customer. Unable to get next customer ID.");
		return false;
	}
	
	qb.append("INSERT INTO portal_partner_customers (partner_id, customer_id, customer_name, "
			+ "customer_contact_name, customer_email, customer_phone, security_key, "
			+ "created, created_by, last_modified, last_modified_by, "
			+ "last_update_from_ip, last_update_from_hostn) VALUES (");
	
	// Contact, email, phone and key start empty. Both timestamps take the database's
	// CURRENT_TIMESTAMP, the acting user is recorded as creator and modifier, and the host column
	// is left empty.
	qb.append(""+partner_id +",'"+ customerId +"','" + escapeSql(customerName) +"'," + "'', '','','', CURRENT_TIMESTAMP,'" + 
			ainfo.getUserId() + "', CURRENT_TIMESTAMP,'" + ainfo.getUserId() + "','" + 
ainfo.getRemoteIP() + "','')");
	
	try
	{
		int rows = DBHelper.executeUpdate(qb.toString());
		// Success means exactly one row was inserted.
		return (rows == 1);
	}
	catch (Exception e)
	{
		return false;
	}
 }
 
  
  /**
   * Writes name, email, contact, phone and key back and stamps the modification time, user and IP
   * from ainfo; the host column is not touched. Returns true only if exactly one row changed, and
   * false on any exception.
   */
  public boolean save(AccessInfo ainfo)
  {
	try
	{
		StringBuffer qb = new StringBuffer();
		qb.append("UPDATE portal_partner_customers SET ");
	
		// The entries are linked in order with next, and getUpdateString on the head produces the
		// SET list for the whole chain.
		SQLMapEntry ent = new SQLMapEntry("customer_name",customerName);
		ent.next(new SQLMapEntry("customer_email",email))
			.next(new SQLMapEntry("customer_contact_name",contact))
			.next(new SQLMapEntry("customer_phone",phone))
			.next(new SQLMapEntry("security_key",key))
			.next(SQLMapEntry.timestamp("last_modified"))
			.next(new SQLMapEntry("last_modified_by", ainfo.getUserId()))
			.next(new SQLMapEntry("last_update_from_ip", ainfo.getRemoteIP()));
		
		qb.append(ent.getUpdateString());
		qb.append(" WHERE partner_id = " + partnerId + " AND ");
		qb.append(" customer_id = '" + customerId + "'");
		
		int rows = DBHelper.executeUpdate(qb.toString());
		
		return (rows==1);
	}
	catch (Exception ex)
	{
		System.err.println("Portal DB  - Error occured while updating Customer (" + partnerId+"," + customerId +", " + customerName + ")");
		return false;
	}
}
  
	/**
	 * Returns the first match, or null when nothing matches or the query failed.
	 */
	public final static Customer getCustomerById(int partnerId, int customerId)
	{
		Customer[] customers = getCustomers(partnerId, "customer_id = '"+customerId+"'");
  	
		if (customers==null || customers.length == 0) {
			return null;
		}
		return customers[0];
	}
  
	/**
	 * escapeSql turns a name such as O'Neil into O''Neil inside the literal; if several rows share
	 * the name, the first one returned wins.
	 */
	public final static Customer getCustomerByName(int partnerId, String customerName)
	{
		Customer[] customers = getCustomers(partnerId, "customer_name = '"+escapeSql(customerName)+"'");
	
		if (customers==null || customers.length == 0) {
			return null;
		}
		return customers[0];
	}

	public final static Customer[] getCustomers(int partnerId)
	{
		return getCustomers(partnerId, null);
	}
  
	/**
	 * A non-empty clause is appended after " AND " to the partner filter; for example, partner 3
	 * with clause customer_id = '5' gives where partner_id = 3 AND customer_id = '5'. Returns an
	 * empty array when no rows match and null on any exception.
	 */
	private final static Customer[] getCustomers(int partnerId, String clause)
	{
		ResultSet rset = null;
		try {
			if (clause==null)
				clause = "";
			else if (!clause.equals(""))
				clause = " AND " + clause;
		
			StringBuilder query = new StringBuilder();
			query.append("select customer_id,partner_id,customer_name,customer_contact_name,customer_email,customer_phone,security_key,");
			query.append("created,created_by,last_modified,last_modified_by,last_update_from_ip,last_update_from_hostn ");
			query.append("from portal_partner_customers ");
			query.append("where partner_id = ").append(partnerId).append(clause);
		
			rset = DBHelper.executeQuery(query.toString());
		
			ArrayList<Customer> customers = new ArrayList<Customer>();
		
			while (rset.next()) {
				int customerId = rset.getInt("customer_id");
				if (customerId == Customer.NO_CUSTOMERS_ID || customerId == Customer.ALL_CUSTOMERS_ID) {
					continue;
				}
				
				Customer c = new Customer();
				c.partnerId = rset.getInt("partner_id");
				c.customerId = customerId;
				c.customerName = rset.getString("customer_name");
				c.contact = rset.getString("customer_contact_name");
				c.email = rset.getString("customer_email");
				c.phone = rset.getString("customer_phone");
				c.key = rset.getString("security_key");
			
				Timestamp ts = rset.getTimestamp("created");
				// A null timestamp becomes 0 instead of causing a call on null.
				c.createdTime = (ts != null) ? ts.getTime() : 0L;
				c.createdBy = rset.getString("created_by");
				ts = rset.getTimestamp("last_modified");
				c.lastUpdatedTime = (ts != null) ? ts.getTime() : 0L;
				c.lastUpdatedBy = rset.getString("last_modified_by");
				c.lastUpdatedFromIP = rset.getString("last_update_from_ip");
				c.lastUpdatedFromHost = rset.getString("last_update_from_hostn");
			
				customers.add(c);
			}
		
			return customers.toArray(new Customer[customers.size()]);
		} catch (Exception ex) {
			return null;
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception ignore) {}
			}
		}
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	public long getCreatedTime() {
		return createdTime;
	}

	public String getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public String getLastUpdatedFromHost() {
		return lastUpdatedFromHost;
	}

	public String getLastUpdatedFromIP() {
		return lastUpdatedFromIP;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public String getContact() {
		return contact;
	}

	public int getCustomerId() {
		return customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getEmail() {
		return email;
	}

	public String getKey() {
		return key;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public String getPhone() {
		return phone;
	}
}
