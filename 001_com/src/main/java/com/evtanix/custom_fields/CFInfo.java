/*
 * Pairs a custom field's id and key with the field definition that callers use for conversion and
 * display.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.srvapi.filesystem.fields.IField;

public class CFInfo {
	public long id;
	public String key;
	public IField def;
	@Override
	public String toString() {
		return key + ": " + def;
	}
}
