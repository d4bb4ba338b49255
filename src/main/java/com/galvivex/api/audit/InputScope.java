/*
 * Names three input scopes (Execution, Device, Global) and holds no other data.
 */
package com.galvivex.api.audit;

public enum InputScope
{
	Execution,
	Device,
	Global
}
