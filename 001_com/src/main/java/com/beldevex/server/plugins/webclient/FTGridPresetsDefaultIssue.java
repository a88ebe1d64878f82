/*
 * Default grid preset setting for the Issue type under its own reserved key.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresetsDefaultIssue extends FTGridPresetsDefault {

	public FTGridPresetsDefaultIssue() {
		super("Issue", SrvApiConsts.ReservedKeys.GRID_PRESETS_DEFAULT_ISSUE.getKey());
	}

}
