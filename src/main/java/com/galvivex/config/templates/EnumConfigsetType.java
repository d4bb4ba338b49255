package com.galvivex.config.templates;

/**
 * ConfigSet type enum
 *
 */
public enum EnumConfigsetType {
	/**
	 * The names are matched against the XML Type text and written back with name(), so renaming
	 * breaks stored XML.
	 */
	Static, Dynamic
}
