/*
 * Three-valued classification returned by IField.domain() for each field.
 */
package com.beldevex.server.srvapi.filesystem.fields;

public enum FieldUsageDomain {
	SETTING,
	FORM,
	FILETYPE
}
