/*
 * Declares the "Default Time view preset" setting under the reserved TIME_PRESET_DEFAULT key. It
 * holds a string value that project readers may get and managers may set.
 */
package com.beldevex.server.plugins.webclient;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_STRING;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;

public class FTTimeToolPresetsDefault extends DBOSetting{

	public FTTimeToolPresetsDefault() {
		super("Default Time view preset",
				SrvApiConsts.ReservedKeys.TIME_PRESET_DEFAULT.getKey(),
				new CF_STRING().setDomain(FieldUsageDomain.SETTING).allowForGet(SrvApiConsts.Groups.ProjectReaders)
				.allowForSet(SrvApiConsts.Groups.Manager));
	}

}
