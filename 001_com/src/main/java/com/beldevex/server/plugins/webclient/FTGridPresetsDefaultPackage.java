/*
 * Passes the label "Package" and the reserved package grid-presets key to the FTGridPresetsDefault
 * constructor.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresetsDefaultPackage extends FTGridPresetsDefault {

	public FTGridPresetsDefaultPackage() {
		super("Package", SrvApiConsts.ReservedKeys.GRID_PRESETS_DEFAULT_PACKAGE.getKey());
	}
}
