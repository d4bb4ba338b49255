/*
 * Enumerates the three SNMP request shapes; each constant carries a type string used for lookup
 * and a display string returned by toString, and for every constant the two strings are the same.
 */
package com.galvivex.nm.modules.snmp;

public enum SNMPRequestType {
    SCALAR  ("Scalar", "Scalar"),
    TABLE   ("Table", "Table"),
    COLUMN  ("Column" , "Column");          //Similar to table but a single column value

    private String typeStr    = null;
    private String displayStr = null;
    SNMPRequestType(String type, String displayString) {
        typeStr = type;
        displayStr = displayString;
    }

    /**
     * Scans the constants and matches the type string exactly and case-sensitively, so "scalar",
     * an unknown string or null all yield null and callers must check for it.
     */
    public static final SNMPRequestType getEnumTypeFromString(String typeStr){
        for(SNMPRequestType type:values()){
            if(type.typeStr.equals(typeStr)){
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayStr;
    }
    
    public String getTypeString(){
        return typeStr;
    }
}
