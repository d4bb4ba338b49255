/*
 * Web portal user records in the portal_partner_users table, keyed by partner id and user id.
 * getUsers reads rows into objects, the setters change fields in memory only, and save writes
 * every editable column back in a single UPDATE built from an SQLMapEntry chain. create and
 * deleteUser work on rows directly. Passwords are stored and checked as the MD5 hex digest of
 * "userId::password".
 */
package com.galvivex.portal;

import com.galvivex.nccm.api.utils.db.DBHelper;

import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * User class models the web portal user. All database related
 * information for the web portal user can be accessed using
 * this class.
 */
public final class User {

    private int partnerId;
    private String userId;
    private int customerId;
    /**
     * Holds "-" for accounts made by create; a 32-character hex digest can never equal it, so
     * verifyPasswd fails until setPassword and save run.
     */
    private String passwordHash;
    private boolean isActive;
    /**
     * Colon-delimited role tokens such as ":manager:"; the isX checks search for a token anywhere
     * in the string.
     */
    private String role;
    private String fullName;
    private String email;
    private boolean acceptedLicense;

    private User() {
    }

    public int getPartnerId() {
        return partnerId;
    }

    public String getUserId() {
        return userId;
    }

    public int getCustomerId() {
        return customerId;
    }

    /**
     * Hashes with the current userId, so the id must be loaded first; nothing is stored until
     * save.
     */
    public void setPassword(String passwd) {
        passwordHash = User.hashPassword(userId, passwd);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fn) {
        this.fullName = fn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String em) {
        this.email = em;
    }

    /**
     * Replaces the whole role string, so setting one role drops the other.
     */
    public void setRoleManager() {
        role = ":manager:";
    }

    public void setRoleAuditor() {
        role = ":auditor:";
    }

    public String getRole() {
        return role;
    }

    public void setActive(boolean v) {
        isActive = v;
    }

    /**
     * Returns false when no hash is loaded; otherwise compares against the hash of the given
     * password.
     */
    public boolean verifyPasswd(String passwd) {
        String phash = hashPassword(userId, passwd);
        if (passwordHash==null) {
            return false;
        }
        return passwordHash.equals(phash);
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isManager() {
        return (role != null) && (role.indexOf(":manager:") >= 0);
    }

    public boolean isAuditor() {
        return (role != null) && (role.indexOf(":auditor:") >= 0);
    }

    public boolean hasAcceptedLicense() {
        return acceptedLicense;
    }

    public void setAcceptedLicense(boolean val) {
        this.acceptedLicense = val;
    }

    /**
     * True when at least one row was removed; any database error yields false.
     */
    public static boolean deleteUser(int partner_id, String id) {
        StringBuffer qb = new StringBuffer();
        qb.append("DELETE FROM portal_partner_users WHERE partner_id = " + partner_id + " AND user_id = '" + Util.escapeSql(id) + "'");
        try {
            int rows = DBHelper.executeUpdate(qb.toString());
            return rows > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inserts an inactive auditor with hash "-", customer NO_CUSTOMERS_ID, an empty full name and
     * the license not accepted. True only when exactly one row is inserted, so a duplicate key or
     * other error gives false.
     */
    public static boolean create(int partner_id, String id, AccessInfo ainfo) {
        StringBuffer qb = new StringBuffer();
        qb.append("INSERT INTO portal_partner_users (partner_id, user_id, customer_id, password_hash, full_name, is_active, role, account_last_modified_by, account_last_update_from_ip, accepted_license) VALUES (");
        qb.append("" + partner_id + ",'" + Util.escapeSql(id) + "'," + "'" + Customer.NO_CUSTOMERS_ID + "'" + ",'-','', 'F',':auditor:','" + Util.escapeSql(ainfo.getUserId()) + "','" + Util.escapeSql(ainfo.getRemoteIP()) + "','F')");
        try {
            int rows = DBHelper.executeUpdate(qb.toString());
            return rows == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes all editable fields plus the id and remote IP from ainfo; booleans go out as 'T' or
     * 'F', which getUsers reads back through Util.toBool. True only when exactly one row matches.
     */
    public boolean save(AccessInfo ainfo) {
        try {
            StringBuffer qb = new StringBuffer();
            qb.append("UPDATE portal_partner_users SET ");
            SQLMapEntry ent = new SQLMapEntry("password_hash", passwordHash);
            ent.next(new SQLMapEntry("is_active", isActive))
                    .next(new SQLMapEntry("customer_id", getCustomerId()))
                    .next(new SQLMapEntry("role", role))
                    .next(new SQLMapEntry("full_name", fullName))
                    .next(new SQLMapEntry("email", email))
                    .next(new SQLMapEntry("accepted_license", acceptedLicense))
                    .next(new SQLMapEntry("account_last_modified_by", ainfo.getUserId()))
                    .next(new SQLMapEntry("account_last_update_from_ip", ainfo.getRemoteIP()));
            qb.append(ent.getUpdateString());
            qb.append(" WHERE partner_id = " + partnerId + " AND ");
            qb.append(" user_id = '" + Util.escapeSql(userId) + "'");
            int rows = DBHelper.executeUpdate(qb.toString());
            return rows == 1;
        } catch (Exception ex) {
            System.err.println("Portal DB  - Error occured while updating user ("
                    + partnerId + "," + userId + ")");
            return false;
        }
    }

    /**
     * Returns the first row when several match, or null when none match or the query fails.
     */
    public static final User getUser(int partnerId, String userId) {
        System.err.println("Getting user: " + userId + " for partner " + partnerId);
        User[] users = getUsers(partnerId, "user_id = '" + Util.escapeSql(userId) + "'");
        if (users == null || users.length == 0) {
            System.err.println("Unable to get user: " + userId + " for partner " + partnerId);
            return null;
        } else {
            return users[0];
        }
    }

    public static final User[] getAllUsers(int partnerId) {
        return getUsers(partnerId, null);
    }

    /**
     * The clause is appended after "AND", so it narrows the partner filter. Returns an empty array
     * when no rows match but null on any exception.
     */
    private static final User[] getUsers(int partnerId, String clause) {
        ResultSet rset = null;
        try {
            if (clause != null && !clause.equals("")) {
                clause = " AND " + clause;
            } else {
                clause = "";
            }
            StringBuilder query = new StringBuilder();
            query.append("select partner_id,user_id,customer_id,password_hash,is_active,accepted_license,role,full_name,email ");
            query.append("from portal_partner_users where partner_id = ").append(partnerId).append(clause);
            System.err.println("Query: " + query.toString());
            rset = DBHelper.executeQuery(query.toString());
            ArrayList<User> users = new ArrayList<User>();
            while (rset.next()) {
                User u = new User();
                u.partnerId = rset.getInt("partner_id");
                u.userId = rset.getString("user_id");
                u.customerId = rset.getInt("customer_id");
                u.passwordHash = rset.getString("password_hash");
                // Null or any value other than Y, T, N or F reads as false.
                u.isActive = Util.toBool(rset.getString("is_active"), false);
                u.acceptedLicense = Util.toBool(rset.getString("accepted_license"), false);
                u.role = rset.getString("role");
                u.fullName = rset.getString("full_name");
                u.email = rset.getString("email");
                System.err.println("User: P: " + u.partnerId + " U: " + u.userId + " A:" + u.isActive);
                users.add(u);
            }
            User[] usrs = new User[users.size()];
            users.toArray(usrs);
            return usrs;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if(rset!=null) {
                try {
                    rset.close();
                }
                catch (Exception ex){}
            }
        }
    }

    /**
     * Two uppercase hex digits per byte, for example 0xAB gives "AB"; null or empty input gives
     * null.
     */
    private static String byteArrayToHexString(byte[] in) {
        byte ch = 0x00;
        int i = 0;
        if (in == null || in.length <= 0) {
            return null;
        }
        String pseudo[] = {"0", "1", "2",
            "3", "4", "5", "6", "7", "8",
            "9", "A", "B", "C", "D", "E",
            "F"};
        StringBuffer out = new StringBuffer(in.length * 2);
        while (i < in.length) {
            // First check to ensure that we get upper 4 bits from the byte
            ch = (byte) (in[i] & 0xF0);
            // For 0xAB the byte is 0xA0, which is negative, so the shift pads with ones and the
            // cast yields 0xFA; the mask below trims that to 0x0A.
            ch = (byte) (ch >>> 4);
            // Make sure that only lower 4 bits are set. The upper 4 are clear
            // already.
            ch = (byte) (ch & 0x0F);
            out.append(pseudo[(int) ch]);
            // Now we extract the lower 4 bits this time
            ch = (byte) (in[i] & 0x0F);
            out.append(pseudo[(int) ch]);
            i++;
        }
        String rslt = new String(out);
        return rslt;
    }

    /**
     * Hashes the bytes of "login::passwd" in the platform default charset and returns 32 hex
     * digits, or null if the digest fails.
     */
    private static String hashPassword(String login, String passwd) {
        try {
            String data = login + "::" + passwd;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = data.getBytes();
            md.update(buffer, 0, buffer.length);
            byte[] csum = md.digest();
            return byteArrayToHexString(csum);
        } catch (Exception ee) {
            return null;
        }
    }

    /**
     * Prints the stored-hash form for a login and password; any other argument count exits with
     * status 1.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: User <loginid> <passwd>");
            System.exit(1);
        }
        System.out.println(User.hashPassword(args[0], args[1]));
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }
}
