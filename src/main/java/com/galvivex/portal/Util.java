package com.galvivex.portal;

/**
 * Web portal util.
 *
 */ 
public final class Util  {
  private Util() {
  }
  
  /**
   * Accepts Y/T and N/F in any case. Anything else, including an empty string, yields def.
   */
  public static boolean toBool(String val, boolean def) {
    if(val==null) {
      return def;
    }
    else if(val.equalsIgnoreCase("Y") ||val.equalsIgnoreCase("T")) {
      return true;
    }
    else if(val.equalsIgnoreCase("N") ||val.equalsIgnoreCase("F")) {
      return false;
    }
    else {
      return def;
    }
  }

  // Doubles single quotes so the value can sit inside a quoted SQL literal
  static String escapeSql(String val) {
    if(val==null) {
      return null;
    }
    return val.replace("'", "''");
  }
}
