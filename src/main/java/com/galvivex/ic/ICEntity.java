/*
 * Declares a serializable contract for IC items, each tied to a customer id and an ICType, with a
 * source type that can be set after creation.
 */
package com.galvivex.ic;

import java.io.Serializable;

public interface ICEntity extends Serializable {
	
	public enum IC_SOURCE_TYPE {
		ICF,
		NCCM,
		MOM
	};
	
	public static final int ALL_CUSTOMER_ID = -1;
	String getICKey();

	int getCustomerId();

	ICType getICType();

	String getIdentifier();

	String getTitle();
	
	IC_SOURCE_TYPE getSourceType();
	
	void setSourceType(IC_SOURCE_TYPE sourceType);
}
