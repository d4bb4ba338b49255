/*
 * Builds SQL fragments from a singly linked chain of column and value entries: each getter renders
 * its own entry, then recurses into the next one. Strings are quoted with single quotes doubled,
 * booleans become 'T' or 'F', and timestamp entries render CURRENT_TIMESTAMP. For example, a chain
 * of name "O'Neil" then n 3 gives "name = 'O''Neil', n = 3" from getUpdateString, "name,n" from
 * getNames and "'O''Neil',3" from getValues.
 */
package com.galvivex.portal;

public final class SQLMapEntry {

    String columnName;
    Object obj;
    SQLMapEntry _next = null;
    /**
     * When true, obj is ignored and the value is always CURRENT_TIMESTAMP.
     */
    boolean currtime = false;

    public SQLMapEntry(String col, String s) {
        columnName = col;
        obj = s;
    }

    public SQLMapEntry(String col, int s) {
        columnName = col;
        obj = new Integer(s);
    }

    public SQLMapEntry(String col, long s) {
        columnName = col;
        obj = new Long(s);
    }

    public SQLMapEntry(String col, boolean b) {
        columnName = col;
        String s = "F";
        if (b) {
            s = "T";
        }
        obj = s;
    }

    private SQLMapEntry() {
    }

    public static SQLMapEntry timestamp(String col) {
        SQLMapEntry e = new SQLMapEntry();
        e.columnName = col;
        e.currtime = true;
        return e;
    }

    /**
     * Returns the entry passed in, not this one, so chained calls append to the tail; calling it
     * again on the same entry replaces its old successor.
     */
    public SQLMapEntry next(SQLMapEntry e) {
        _next = e;
        return e;
    }

    /**
     * Recursion depth equals the chain length; a null value renders as unquoted null.
     */
    public String getUpdateString() {
        StringBuffer sb = new StringBuffer();
        sb.append(columnName + " = ");
        if (currtime) {
            sb.append("CURRENT_TIMESTAMP");
        } else if (obj == null) {
            sb.append("null");
        } else if (obj instanceof String) {
            sb.append("'" + Util.escapeSql((String) obj) + "'");
        } else {
            sb.append(obj.toString());
        }
        if (_next != null) {
            sb.append(", " + _next.getUpdateString());
        }
        return sb.toString();
    }

    public String getNames() {
        StringBuffer sb = new StringBuffer();
        sb.append(columnName);
        if (_next != null) {
            sb.append("," + _next.getNames());
        }
        return sb.toString();
    }

    public String getValues() {
        StringBuffer sb = new StringBuffer();
        if (currtime) {
            sb.append("CURRENT_TIMESTAMP");
        } else if (obj == null) {
            sb.append("null");
        } else if (obj instanceof String) {
            sb.append("'" + Util.escapeSql((String) obj) + "'");
        } else {
            sb.append(obj.toString());
        }
        if (_next != null) {
            sb.append("," + _next.getValues());
        }
        return sb.toString();
    }
}
