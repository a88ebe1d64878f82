/*
 * Lists the plugin kinds a PluginDef can declare; it has one constant.
 */
package com.beldevex.plugins;

public enum PluginType {
	ATTACHMENT_EDITABLE
}
