/*
 * Holds per-partner limits and settings read from portal_partner_options. The private constructor
 * is called only by getPartnerOptions, which assigns every field from the row. Because of that,
 * the initial values below are replaced on each loaded instance. The persist flags come from text
 * columns through Util.toBool, and numeric columns are read with getInt.
 */
package com.galvivex.portal;

import com.galvivex.nccm.api.utils.db.DBHelper;

import java.sql.ResultSet;

public final class PartnerOptions
{
	// Constants and Declarations
	private int id;
	private boolean persistConfig = false;
	private boolean persistReports = false;
	private String wip = "/tmp";
	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes.
	 */
	private int maxConfigBytes = 8*1024*1024;		// 8M
	private String logo;
	private String logoExt;
	private int logoWidth;
	private int logoHeight;
	private int maxUsers = 128;
	private int maxManagers = 8;
	private int maxAuditsPerHour = 100;
	private int maxAuditsPerDay = 1000;
	private int maxAuditsPerMonth = 10000;
	private String disclaimer = null;
	
	private PartnerOptions() {
		
	}

	public int getId() {
		return id;
	}

	public boolean getPersistConfig() {
		return persistConfig;
	}

	public boolean getPersistReports() {
		return persistReports;
	}

	public String getWip() {
		return wip;
	}

	public int getMaxConfigBytes() {
		return maxConfigBytes;
	}

	/**
	 * Integer division truncates: 8,388,608 bytes gives 8192, and 1,500 bytes gives 1.
	 */
	public int getMaxConfigKB() {
		return maxConfigBytes/1024;
	}
	
	public int getMaxUsers() {
		return maxUsers;
	}

	public int getMaxManagers() {
		return maxManagers;
	}

	public int getMaxAuditsPerHour() {
		return maxAuditsPerHour;
	}

	public int getMaxAuditsPerDay() {
		return maxAuditsPerDay;
	}

	public int getMaxAuditsPerMonth() {
		return maxAuditsPerMonth;
	}

	/**
	 * Package-private and called by Partner.getPartner. Returns null when no row matches or on any
	 * exception, and closes the result set in finally.
	 */
	final static PartnerOptions getPartnerOptions(int partnerId) {
		ResultSet rset = null;
		StringBuilder query = new StringBuilder();
		
		query.append("select persist_config,persist_reports,partner_wip,logo,logo_ext,logo_width,logo_height,max_config_size_bytes,");
		query.append("max_users,max_managers,max_audits_per_hour,max_audits_per_day,max_audits_per_month,disclaimer ");
		query.append("from portal_partner_options where partner_id = ").append(partnerId);
		
		try {
			rset = DBHelper.executeQuery(query.toString());
			if (rset.next()) {
				PartnerOptions p = new PartnerOptions();
				p.id = partnerId;
				// Util.toBool is called with false as its second argument for both flags.
				p.persistConfig = Util.toBool(rset.getString("persist_config"),false);
				p.persistReports = Util.toBool(rset.getString("persist_reports"),false);
				p.wip = rset.getString("partner_wip");
				p.logo = rset.getString("logo");
				p.logoExt = rset.getString("logo_ext");
				// getInt returns 0 for SQL NULL, so a null width, height or limit column reads as
				// 0 rather than the field's initial value.
				p.logoWidth = rset.getInt("logo_width");
				p.logoHeight = rset.getInt("logo_height");
				p.maxConfigBytes = rset.getInt("max_config_size_bytes");
				p.maxUsers = rset.getInt("max_users");
				p.maxManagers = rset.getInt("max_managers");
				p.maxAuditsPerHour = rset.getInt("max_audits_per_hour");
				p.maxAuditsPerDay = rset.getInt("max_audits_per_day");
				p.maxAuditsPerMonth = rset.getInt("max_audits_per_month");
				p.disclaimer = rset.getString("disclaimer");
				return p;
			}
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception ignore) {}
			}
		}
	}

	public String getLogo() {
		return logo;
	}

	public int getLogoHeight() {
		return logoHeight;
	}

	public int getLogoWidth() {
		return logoWidth;
	}
	
	public String getLogoExt() {
		return logoExt;
	}

	public String getDisclaimer() 
	{
		return disclaimer;
	}
}
