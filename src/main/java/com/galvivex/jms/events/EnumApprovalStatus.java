/*
 * Approval states, each pairing a one-letter database code with a display word; both lookups scan
 * values() with exact, case-sensitive matching and return null for null or unknown input.
 */
package com.galvivex.jms.events;

public enum EnumApprovalStatus {

    PENDING("P", "Pending"), APPROVED("A", "Approved"), REJECTED("R", "Rejected");

    private String dbString;

    private String actionString;

    public String getActionString() {
        return actionString;
    }

    EnumApprovalStatus(String dbStr, String actionStr) {
        this.dbString = dbStr;
        this.actionString = actionStr;
    }

    public String getDbString() {
        return dbString;
    }

    /**
     * For example "A" returns APPROVED, while "a" or "X" returns null.
     */
    public static EnumApprovalStatus getFromDBString(String dbStr) {
        if (dbStr == null)
            return null;
        for (EnumApprovalStatus e : values()) {
            if (e.dbString.equals(dbStr))
                return e;
        }
        return null;
    }

    /**
     * Matches the display word, so "Rejected" yields REJECTED but "REJECTED" yields null.
     */
    public static EnumApprovalStatus valueOfEnum(String value) {
        if (value == null)
            return null;
        for (EnumApprovalStatus e : values()) {
            if (e.actionString.equals(value))
                return e;
        }
        return null;
    }

}
