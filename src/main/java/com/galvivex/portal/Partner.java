/*
 * Loads one partner's profile from portal_partner by ID and attaches its settings from
 * portal_partner_options. getPartner runs the row query in _getPartner first and fetches
 * PartnerOptions only when a partner was found. The options field therefore stays null when there
 * is no partner row, and also when the options lookup finds nothing or fails. Instances are
 * snapshots read through getters.
 */
package com.galvivex.portal;

import com.galvivex.nccm.api.utils.db.DBHelper;

import java.sql.ResultSet;

public final class Partner {

	// Declarations
	private int id;
	private String fullName;
	private String shortName;
	private String url;
	
	private String contact1Name;
	private String contact1Title;
	private String contact1Email;
	private String contact2Name;
	private String contact2Title;
	private String contact2Email;
	
	private String theme;
	private String supportContactEmail;
	private String licenseAgreementVersion;

	/**
	 * Filled only by getPartner; stays null when no options row exists or the options query
	 * failed.
	 */
	private PartnerOptions options = null;
	
	/**
	 * Private, so Partner objects come only from _getPartner.
	 */
	private Partner()
	{
		
	}

	public int getId() {
		return id;
	}

	public String getFullName() {
		return fullName;
	}

	public String getShortName() {
		return shortName;
	}

	public String getUrl() {
		return url;
	}

	public String getTheme() {
		return theme;
	}

	public String getSupportContactEmail()
	{
		return supportContactEmail;
	}

	public String getLicenseAgreementVersion()
	{
		return licenseAgreementVersion;
	}

	public PartnerOptions getOptions() {
		return options;
	}

	/**
	 * Returns null when no partner row matches or the query fails; otherwise the options are
	 * loaded with the same ID.
	 */
	public final static Partner getPartner(int partnerId) {
		Partner p = _getPartner(partnerId);
		if (p!=null){
			p.options = PartnerOptions.getPartnerOptions(partnerId);
		}
		return p;
	}
	
	/**
	 * Only the first row is read. On error the stack trace is printed and null is returned, and
	 * the result set is closed in finally in every case.
	 */
	private final static Partner _getPartner(int partnerId) {
		ResultSet rset = null;
		StringBuilder query = new StringBuilder();
		
		query.append("select partner_id,full_name,short_name,contact1_name,contact1_title,contact1_email,");
		query.append("contact2_name,contact2_title,contact2_email,url,portal_theme,support_contact_email,license_agreement_version ");
		query.append("from portal_partner where partner_id = ").append(partnerId);
		
		try {
			rset = DBHelper.executeQuery(query.toString());
			if (rset.next()) {
				Partner p = new Partner();
				p.id = rset.getInt("partner_id");
				p.fullName = rset.getString("full_name");
				p.shortName = rset.getString("short_name");
				p.contact1Name = rset.getString("contact1_name");
				p.contact1Title = rset.getString("contact1_title");
				p.contact1Email = rset.getString("contact1_email");
				p.contact2Name = rset.getString("contact2_name");
				p.contact2Title = rset.getString("contact2_title");
				p.contact2Email = rset.getString("contact2_email");
				p.url = rset.getString("url");
				p.theme = rset.getString("portal_theme");
				p.supportContactEmail = rset.getString("support_contact_email");
				p.licenseAgreementVersion = rset.getString("license_agreement_version");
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
}
