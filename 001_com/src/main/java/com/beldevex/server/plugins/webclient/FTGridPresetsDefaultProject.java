/*
 * Passes the label "Project" and the reserved project grid-presets key to the FTGridPresetsDefault
 * constructor.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresetsDefaultProject extends FTGridPresetsDefault {

	public FTGridPresetsDefaultProject() {
		super("Project", SrvApiConsts.ReservedKeys.GRID_PRESETS_DEFAULT_PROJECT.getKey());
	}
}
