/*
 * Declares a field definition that can also supply a getter for its display values.
 */
package com.evtanix.custom_fields.defs;

import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;

@Deprecated
public interface ICustomFieldDef extends IField{
	public IFiletype.IDisplayValueGetter getDisplayValueGetter();
}
