package com.galvivex.program.variables;

import java.util.EnumSet;
import java.util.Set;

/**
 * Variable types supported.
 * 
 */
public enum VariableType {

	/********************************* SCALARS *********************************/

	/**
	 * Boolean value.
	 */
	BOOLEAN(Boolean.class),

	/**
	 * Integer value.
	 */
	INT(Integer.class),

	/**
	 * Arbitrary string value.
	 */
	STRING(String.class),

	/**
	 * Arbitrary Double value. Internally it's String.
	 */
	DOUBLE(String.class),

	/************************** COLLECTIONS OF SCALARS ************************/

	/**
	 * List of scalar values. Ordered collection of values each of which can be
	 * of scalar types above.
	 */
	LIST(String.class),

	/**
	 * Map of scalar values. Unordered sets of values each of which can be of
	 * type above.
	 */
	MAP(String.class),

	/** 
	 * Set of unique scalar values.
	 */
	SET(Set.class);

	/** 
	 * Supported types.
	 */

	private static final EnumSet<VariableType> allowedVarTypes = EnumSet.of(STRING,
			INT);

	/**
	 * Class backing the stored value; DOUBLE, LIST and MAP are all held as String.
	 */
	private Class typeClass;

	/**
	 * Construct constant value for variable type.
	 * 
	 * @param clazz
	 */
	VariableType(Class clazz) {
		typeClass = clazz;
	}

	/**
	 * Get class implementation for a variable type.
	 * 
	 * @return
	 */
	public Class getTypeClass() {
		return typeClass;
	}

	/**
	 * Is scalar value type.
	 * 
	 * @return
	 */
	public boolean isScalar() {
		// BOOLEAN, INT, STRING and DOUBLE fall to default and count as scalar, so any new
		// collection constant must be listed here.
		switch (this) {
		case LIST:
		case MAP:
		case SET:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Is a Map type
	 * 
	 * @return true/false
	 */
	public boolean isMap() {
		return this == MAP;
	}

	/**
	 * Helper method to list all allowed variable types.
	 * 
	 * @return VariableType[]
	 */
	public static VariableType[] getSupportedVarTypes() {
		// Only INT and STRING are offered, in declaration order because EnumSet iterates that way;
		// each call returns a fresh array.
		return allowedVarTypes
				.toArray(new VariableType[allowedVarTypes.size()]);
	}
}
