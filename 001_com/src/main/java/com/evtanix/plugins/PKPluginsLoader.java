/*
 * Thin PluginsLoader subclass that only forwards the plugin folder to the base constructor.
 */
package com.evtanix.plugins;

import com.beldevex.extensions.PluginsLoader;

import java.io.File;

public class PKPluginsLoader extends PluginsLoader{

	public PKPluginsLoader(File folder) {
		super(folder);
	}

}
