/*
 * Declares operations that each take a client id: importing PCB files, importing syslog messages
 * from a named zip file, fetching a named wing's settings, echoing bytes for a host name, and a
 * keep-alive check.
 */
package com.galvivex.nm.modules.proxy.ifs;

public interface WingIf {

    int importPcbFile(String[] pcbFile, String wingName, String pcbDirName, String clientId) throws Exception;

    public String echoStr(String hostName, String clientId, byte[] strBytes) throws Exception;

    public String fetchWingSettings(String clientId, String wingName) throws Exception;

    public void importSysLogMessages(String zipFileName, String clientId, String doNotConsider) throws Exception;

    public boolean clientKeepAlive(String clientId);

}
