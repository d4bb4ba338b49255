/*
 * Kinds of file that a FileGetRequest can name.
 */
package com.galvivex.nccm.nm.modules.proxy;

public enum FileType {
	IMAGE, WING_PATCH, ZIP, GENERIC
}
