/*
 * Control transfers an action can return; the names double as XML tags.
 */
package com.galvivex.program;

public enum EnumGoToType {
	Break, Continue, Goto, Exit
}
