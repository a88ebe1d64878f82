/*
 * Kinds of resource an access query can target, including custom fields.
 */
package com.beldevex.server.srvapi.ac;

public enum ResourceType {
	FILETYPE,
	FIELD,
	CUSTOM_FIELD,
}
