/*
 * Gives a portal one shared entry point to the audit backend: it sets SSL key and trust store
 * settings and backend login values, connects lazily, starts single-device audits from files on
 * disk and tracks the resulting jobs. The singleton's constructor loads settings before any call
 * can use them. Each public audit or policy call first runs connect(), which logs in only once.
 * startAudit and startAuditCompleteVersion both feed startAuditInternal, which registers each new
 * job by id so getStatus and destroy can find it later. All instance methods that touch the
 * connection flag or the job map are synchronized on the one instance.
 */
package com.galvivex.portal;

import com.galvivex.api.audit.PolicyDescriptor;
import com.galvivex.api.xml.APIHelper;
import com.galvivex.nccm.api.BackendIf;
import com.galvivex.nccm.api.utils.db.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Properties;

public class PortalAPI {
    /**
     * Backend login defaults; initProperties may replace them from the properties file in the
     * user's home directory.
     */
    private static String server = "127.0.0.1";
    private static String serverPort = "42605";
    private static String user = "admin";
    private static String password = "<backend-password>";
    /**
     * Declared after the four static settings so those defaults are already assigned when the
     * constructor runs initProperties; if it came first, the later field initializers would
     * overwrite the loaded values.
     */
    private static PortalAPI _instance = new PortalAPI();
    
    private PortalAPI() {
        initProperties();
    }

    /**
     * Maps job id strings to their helpers; entries are added in startAuditInternal and dropped
     * only by destroy.
     */
    protected HashMap<String, AuditJobHelper> jobHelperMap = new HashMap<String, AuditJobHelper>();
    /**
     * Set only after the backend init call returns, so a failed init leaves it false and the next
     * call tries again.
     */
    protected boolean isConnected = false;

    public static PortalAPI getInstance() {
        return _instance;
    }
    
    /**
     * When the properties file exists, SSL store paths and passwords come from it with built-in
     * fallbacks, server and port fall back to fixed values, and user and password fall back to
     * their current values. Without the file, store paths sit under PORTAL_HOME/keys, or are bare
     * file names when that variable is unset. Any exception is printed and swallowed, leaving
     * whatever was set before it.
     */
    private static void initProperties() {
        try {
            String userHome = System.getProperty("user.home");
            File propFile = new File(userHome + "/pari-jsp-connector.properties");
            if (propFile.exists()) {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(propFile);
                try {
                    props.load(in);
                }
                finally {
                    in.close();
                }
                System.out.println("Loaded JSP connector properties from " + propFile);
                // These are JVM-wide system properties, so they affect every SSL connection the
                // process makes after this point.
                System.setProperty("javax.net.ssl.trustStore", props.getProperty("trustStore", "nccmTrustStore"));
                System.setProperty("javax.net.ssl.trustStorePassword", props.getProperty("trustStorePassword", "<truststore-password>"));
                System.setProperty("javax.net.ssl.keyStore", props.getProperty("keyStore", "nccmKeyStore"));
                System.setProperty("javax.net.ssl.keyStorePassword", props.getProperty("keyStorePassword", "<keystore-password>"));
                server = props.getProperty("server", "127.0.0.1");
                serverPort = props.getProperty("serverPort", "42605");
                user = props.getProperty("user", user);
                password = props.getProperty("password", password);
            }
            else {
                String portalHome = System.getenv("PORTAL_HOME");
                if (portalHome == null) {
                    System.setProperty("javax.net.ssl.trustStore", "pariTrustStore");
                }
                else {
                    System.setProperty("javax.net.ssl.trustStore", portalHome + "/keys/nccmTrustStore"); 
                }
                System.setProperty("javax.net.ssl.trustStorePassword", "<truststore-password>");
                if (portalHome == null) {
                    System.setProperty("javax.net.ssl.keyStore", "nccmKeyStore");  
                }
                else {
                    System.setProperty("javax.net.ssl.keyStore", portalHome + "/keys/nccmKeyStore");
                }
                System.setProperty("javax.net.ssl.keyStorePassword", "<keystore-password>"); 
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } 
    }

    /**
     * Synchronized with the flag check so two threads cannot both run the backend init.
     */
    private synchronized void connect() throws Exception {
        if (!isConnected) {
            System.out.println("Connecting to backend " + server + ":" + serverPort);
            BackendIf.getInstance().init(server, serverPort, user, password, true);
            isConnected = true;
        }
    }

    /**
     * Joins lines with "\n" after each one, including the last, so "a\r\nb" comes back as "a\nb\n"
     * and an empty file as "". FileReader uses the platform default charset.
     */
    private static String readFileContents(File f) throws Exception {
        BufferedReader r = null;
        StringBuffer sb = new StringBuffer();
        try {
            r = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = r.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        finally {
            if (r != null) r.close();
        }
        return sb.toString();
    }

    /**
     * Adds the sequence value twice to the current time in milliseconds; for example a time of
     * 1000 and a sequence value of 5 give 1010. Returns null when the query has no row or fails,
     * so callers must check for null.
     */
    public static Long getNextAuditSequence() {
        ResultSet rset = null;
        try {
            rset = DBHelper.executeQuery("select portal_audit_seq.nextval from dual");
            if (rset.next()) {
                long next = rset.getLong(1);
                return System.currentTimeMillis() + next + next;
            }
            else {
                System.err.println("Failed to retreive Next audit sequence, query returned empty table");
                return null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            try {
                if (rset != null) rset.close();
            }
            catch (Exception ex) { }
        }
        
    } 

    /**
     * PIX and CATOS OS types decide the family at once. Otherwise config must be non-null, and its
     * lines are scanned in lower case with the first matching line winning. For example "PIX
     * Version 7.0" gives Security, " switchport mode access" gives Switches, and a config matching
     * neither gives Routers.
     */
    public static String getDeviceFamilyFromConfiguration(String config, String osType) {
        if (osType != null && osType.equals("PIX")) {
            return "Security";
        }
        if (osType != null && osType.equals("CATOS")) {
            return "Switches";
        }
        String[] lines = config.split("\n"); 
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].toLowerCase(); 
            // The pattern takes ": saved" only at the very start of a line.
            if (line.matches("^pix version[ \t]*.*$") || line.matches("^: saved.*$")) {
                return "Security";
            }
            else if (line.matches("^[ \t]*switchport.*")) {
                return "Switches";
            }
        }
        return "Routers";
    }

    /**
     * Starts an audit where family and OS come from the contents of versionFile; that file is
     * deleted afterwards.
     */
    public synchronized AuditJobHelper startAuditCompleteVersion(
                                                    int partner_id,
                                                    AccessInfo ainfo,
                                                    String deviceName, 
                                                    String configFile, 
                                                    File versionFile, 
                                                    HashSet<String> auditTypes) throws Exception {
        return startAuditInternal(partner_id, ainfo, deviceName, configFile, null, null, auditTypes, versionFile);
    }

    /**
     * Starts an audit where family and OS come from the platform name, and osVer may be null;
     * platform must be non-null.
     */
    public synchronized AuditJobHelper startAudit(
                                                    int partner_id,
                                                    AccessInfo ainfo,
                                                    String deviceName, 
                                                    String configFile, 
                                                    String platform, 
                                                    String osVer, 
                                                    HashSet<String> auditTypes) throws Exception {
        return startAuditInternal(partner_id, ainfo, deviceName, configFile, platform, osVer, auditTypes, null);
    }

    /**
     * Connects, reads the config file into a one-device map, and runs the audit with either
     * platform-derived family, OS and version maps or a full-version map, never both. Afterwards
     * it deletes the config file and any version file, then registers the job. The deletes run
     * only when auditForDevices returns normally, and they happen before the job-id check, so the
     * files are gone even when no job was created.
     */
    private synchronized AuditJobHelper startAuditInternal(
                                                    int partner_id,
                                                    AccessInfo ainfo,
                                                    String deviceName, 
                                                    String configFile, 
                                                    String platform, 
                                                    String osVer, 
                                                    HashSet<String> auditTypes, 
                                                    File versionFile) throws Exception {
        
        connect();
        
        File f = new File(configFile);
        
        AuditJobHelper jobHelper = new AuditJobHelper(partner_id,ainfo.getUserId(),AuditJobType.PCB);
        
        LinkedHashMap<String, ArrayList<String>> devicesToAuditTypesMap = new LinkedHashMap<String, ArrayList<String>>();

        ArrayList<String> auditTypesAl = new ArrayList<String>();
        // Copies the set into a list because the device-to-audit-types map takes lists; order
        // follows the set's iteration order.
        auditTypesAl.addAll(auditTypes);

        devicesToAuditTypesMap.put(deviceName, auditTypesAl);
        HashMap<String, String> confMap = new HashMap<String, String>();
        confMap.put(deviceName, readFileContents(f));
        
        if (versionFile == null) {
            // Without a version file, family and OS are derived from the platform name
            String osType = "IOS";
            String deviceFamily = "Routers";
            // "cisco_pixos_firewall..." gives Security with OS PIX, "cisco_ios_switch..." gives
            // Switches with OS IOS, and any other prefix stays Routers with IOS.
            if (platform.startsWith("cisco_pixos_firewall")) {
                deviceFamily = "Security";
                osType = "PIX";
            }
            else if (platform.startsWith("cisco_ios_switch")) {
                deviceFamily = "Switches";
            }
            HashMap<String, String> deviceFamilyMap = new HashMap<String, String>();
            deviceFamilyMap.put(deviceName, deviceFamily);
            HashMap<String, String> osTypeMap = new HashMap<String, String>();
            osTypeMap.put(deviceName, osType);
            HashMap<String, String> osVersionMap = new HashMap<String, String>();
            // A null osVer leaves the device out of the version map rather than storing null.
            if (osVer != null) {
                osVersionMap.put(deviceName, osVer);
            }
            HashMap<String, String> fullVersionMap = null;
            System.err.println("Auditing device: " + deviceName + " with family: " + deviceFamily + " OS: " + osType + " osVer: " + osVer);
            jobHelper.auditForDevices(devicesToAuditTypesMap, confMap, deviceFamilyMap, osTypeMap, osVersionMap, fullVersionMap, ainfo);
        }
        else {
            System.err.println("Auditing device: " + deviceName + " with version file: " + versionFile);
            HashMap<String, String> deviceFamilyMap = null; 
            HashMap<String, String> osTypeMap = null; 
            HashMap<String, String> osVersionMap = null; 
            // In this branch the family, OS and version maps are passed as null, and only the
            // version file's text describes the device.
            HashMap<String, String> fullVersionMap = new HashMap<String, String>();
            fullVersionMap.put(deviceName, readFileContents(versionFile));
            jobHelper.auditForDevices(devicesToAuditTypesMap, confMap, deviceFamilyMap, osTypeMap, osVersionMap, fullVersionMap, ainfo);
        }

        try { 
            if (f.exists()) {
                f.delete();
            }
        }
        catch (Exception ex) { 
            System.err.println("Failed to delete temp file: " + f);
            ex.printStackTrace();
        }

        try { 
            if (versionFile != null && versionFile.exists()) {
                versionFile.delete();
            }
        }
        catch (Exception ex) { 
            System.err.println("Failed to delete temp file: " + versionFile);
            ex.printStackTrace();
        }


        // A null job id means the backend created no job; the exception keeps it out of
        // jobHelperMap.
        if (jobHelper.getJobId() == null) {
            throw new Exception("Unable to create new JOB for device: " + deviceName);
        }
        jobHelperMap.put(jobHelper.getJobId(), jobHelper);
        
        return jobHelper;
            
    }
    
    /**
     * Same lookup as the two-argument form with a null reference name.
     */
    public synchronized LinkedHashMap<String, PolicyDescriptor> getPolicyDescriptors(ArrayList<String> policyIds) throws Exception {
        connect();
        return APIHelper.getPolicyDescriptors(policyIds, null);
    }

    public synchronized LinkedHashMap<String, PolicyDescriptor> getPolicyDescriptors(ArrayList<String> policyIds, String referenceName) throws Exception {
        connect();
        return APIHelper.getPolicyDescriptors(policyIds, referenceName);
    }
    
    /**
     * Removes the job from local tracking only; an unknown id is ignored. It still connects first.
     */
    public synchronized void destroy(long jobId) throws Exception {
        connect();
        if (jobHelperMap.containsKey(String.valueOf(jobId))) {
            jobHelperMap.remove(String.valueOf(jobId));
        }
    }
    
    /**
     * Returns the job's percent complete, or -1 for an id that was never registered or was
     * destroyed. It does not connect.
     */
    public synchronized int getStatus(long jobId) throws Exception {

        AuditJobHelper jobHelper = jobHelperMap.get(String.valueOf(jobId));
        if (jobHelper != null) {
            return jobHelper.getPercentComplete();
        }
        return -1;
    }

}
