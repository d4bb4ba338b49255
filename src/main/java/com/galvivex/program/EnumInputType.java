/*
 * Lists the kinds of source a statement input can read its value from.
 */
package com.galvivex.program;

public enum EnumInputType {
	Variable,
	DeviceProperty,
	Dataset,
	LoopContext,
	SNMPOID,
	SNMPValue,
	SNMPIndex
}
