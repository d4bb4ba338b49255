/*
 * Names the kinds of data an input value can hold.
 */
package com.galvivex.api.audit;

public enum InputDataType
{
	String,
	Line,
	Word,
	Integer,
	Boolean,
	Interface,
	InterfaceGroup,
	TerminalLineGroup,
	IpAddress,
	IpMask,
	StandardTrafficParams
}
