/*
 * Lists the API error messages, each stored as a String.format pattern. createException fills the
 * pattern with the given arguments and returns a PariAPIException whose error code is the
 * constant's name. createErrorResponse turns that exception directly into the full Response XML.
 * Several constants share identical text but stay distinct error codes, because the code comes
 * from name() and not from the text.
 */
package com.galvivex.nccm.api;

public enum PariAPIMessages {

    // General XML API Messages
    _API_MALFORM_RESP("Malformed XML Response. %s"),

    _API_FILE_NOT_FOUND("Input File: %s is not found."),

    /**
     * This pattern has two %s slots, so callers must pass two arguments; with fewer, String.format
     * throws MissingFormatArgumentException.
     */
    _API_PCBV2_NOT_NOT_VALID("Exception while opening PCBV2 file: %s. Probably not a PCBV2 file. %s"),

    // AddDevice related XML API Messages
    _API_ADD_DEV_EX("Exception while adding virtual device: %s"), _API_ADD_DEV_UNABLE_TO_RETRIEVE_EX("Successfully added the device. But exception while retrieving node information: %s"), _API_ADD_DEV_UNABLE_TO_RETRIEVE("Successfully added the device. But unable to retrieve the node information"), _API_ADD_DEV_GENERIC("Error while adding the device: %s"),

    // FixDevice related XML API Messages
    _API_FIX_START_EX("Audit Handle/TaskName is missing from the request while getting Fix Status"), _API_FIX_STATUS_UNKNOWN_ID("Unknown job ID: %s while getting Fix Status"),

    // Job related XML API Messages
    _API_ADD_JOB_PURGE_EX("Exception while Purging jobs: %s"),

    // Group related XML API Messages
    _API_ADD_GRP_EX("Exception while adding group: %s"), 
    _API_ADD_GRP_GENERIC("Exception while adding group: %s"), 
    _API_GET_GRP_EX("Exception while adding group: %s"), 
    _API_GET_GRP_GENERIC("Exception while getting group: %s"),
    _API_DELETE_GRP_EX("Exception while deleting group: %s"),
    _API_DELETE_GRP_GENERIC("Exception while deleting group: %s"), 
    _API_MODIFY_GRP_EX("Exception while modifying group: %s"), 
    _API_MODIFY_GRP_GENERIC("Exception while modifying group: %s"), 
    /**
     * The pattern is just "%s", so the message is the first argument itself;
     * createException("boom") gives the message "boom".
     */
    _API_PROGRAM_GENERIC("%s"),
    
    // Policy related XML API Messages
    _API_ADD_POLICY_EX("Exception while adding Policy: %s"),
    _API_ADD_POLICY_GENERIC("Exception while adding Policy: %s"),
    _API_DELETE_POLICY_EX("Exception while deleting Policy: %s"),
    _API_DELETE_POLICY_GENERIC("Exception while deleting Policy: %s"),
    _API_MODIFY_POLICY_GENERIC("Exception while Modifying Policy: %s"), 
    _API_MODIFY_POLICY_EX("Exception while Modifying Policy: %s"), 
    _API_ADD_POLICYPROFILE_EX("Exception while adding Policy Profile: %s"),
    _API_ADD_POLICYPROFILE_GENERIC("Exception while adding Policy Profile: %s"),
    _API_DELETE_POLICYPROFILE_EX("Exception while deleting Policy Profile: %s"),
    _API_DELETE_POLICYPROFILE_GENERIC("Exception while deleting Policy Profile: %s"),
    _API_MODIFY_POLICYPROFILE_GENERIC("Exception while Modifying Policy Profile: %s"), 
    _API_MODIFY_POLICYPROFILE_EX("Exception while Modifying Policy Profile: %s"), 
    _API_GET_POLICYPROFILE_EX("Exception while getting Policy Profile: %s"),
    _API_GET_POLICYPROFILE_GENERIC("Exception while getting Policy Profile: %s"), 
    _API_GET_POLICY_EX("Exception while getting Policy: %s"), 
    _API_GET_POLICY_GENERIC("Exception while getting Policy: %s"),
    
    //ExternalDeviceRegistration related XML API Messages
    
    _API_ADD_EXTDEVICE_REG_EX("Exception while adding ExternalDeviceRegistration: %s"), 
    _API_ADD_EXTDEVICE_REG_GENERIC("Exception while adding ExternalDeviceRegistration: %s"),
    _API_DELETE_EXTDEVICE_REG_EX("Exception while Deleting ExternalDeviceRegistration: %s"),
    _API_DELETE_EXTDEVICE_REG_GENERIC("Exception while Deleting ExternalDeviceRegistration: %s"),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added after the last
     * comma without touching this line.
     */
    ;

    private String formatStr;

    private PariAPIMessages(String formatStr) {
		this.formatStr = formatStr;
	}

    /**
     * For example, _API_FILE_NOT_FOUND.createException("a.txt") gives code "_API_FILE_NOT_FOUND",
     * message "Input File: a.txt is not found." and args {"a.txt"}. The same array is stored as
     * the exception's args, so getXMLBare also writes a.txt as a Value.
     */
    public PariAPIException createException(Object ... args) {
		String msg = String.format(formatStr, args);
		return new PariAPIException(this.name(), msg, args);
	}
    
    /**
     * Builds a new exception only to serialise it; nothing is thrown.
     */
    public String createErrorResponse(Object ... args) {
        return createException(args).getXML();
    }
    
    public String getFormatString() {
		return formatStr;
	}
}
