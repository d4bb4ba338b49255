/*
 * Four possible rule outcomes, each paired with a short code for storage.
 */
package com.galvivex.api.audit;

public  enum RuleResultEnum {
	  Passed("P"),
	  Failed("F"),
	  NotApplicable("NA"),
	  NotExecuted("NE");

	  
	  private String dbString;
	  
	  private RuleResultEnum(String dbString){
		  this.dbString = dbString;
	  }
	  
	  /**
	   * Upper-cases the input first, so "na" finds NotApplicable. Unmatched codes return null, and
	   * a null argument throws NullPointerException.
	   */
	  public static RuleResultEnum getFromDbString(String str){
		  str = str.toUpperCase();
		  for (RuleResultEnum r: RuleResultEnum.values()){
			  if (r.dbString.equals(str))
				  return r;
		  }
		  
		  return null;
	  }

	public String getDbString() {
		return dbString;
	}
	  
  }
