/*
 * Tells whether a settings row describes a normal filetype field or a custom field.
 */
package com.evtanix.custom_fields;

public enum CFDatasetDomain {
	NORMAL,
	CUSTOM,
}
