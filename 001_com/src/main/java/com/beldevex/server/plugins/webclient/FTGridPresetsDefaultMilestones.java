/*
 * Passes the label "Milestones" and the reserved milestones grid-presets key to the
 * FTGridPresetsDefault constructor.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresetsDefaultMilestones extends FTGridPresetsDefault {

	public FTGridPresetsDefaultMilestones() {
		super("Milestones", SrvApiConsts.ReservedKeys.GRID_PRESETS_DEFAULT_MILESTONES.getKey());
	}
}
