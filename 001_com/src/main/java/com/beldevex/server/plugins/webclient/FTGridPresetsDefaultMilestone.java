/*
 * Default grid preset setting for the Milestone type, stored under its own reserved key.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresetsDefaultMilestone extends FTGridPresetsDefault {

	public FTGridPresetsDefaultMilestone() {
		super("Milestone", SrvApiConsts.ReservedKeys.GRID_PRESETS_DEFAULT_MILESTONE.getKey());
	}

}
