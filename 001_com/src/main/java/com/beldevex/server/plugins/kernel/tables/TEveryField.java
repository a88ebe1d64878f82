/*
 * Adds the every-field column, numbered one past getVersion().
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.server.plugins.kernel.files.FTEveryFiletype;

public class TEveryField extends TBase{

	public TEveryField() {
		addField(getVersion()+1, FTEveryFiletype.f_every_field.getFieldDef());
	}

}
