/*
 * Builds a BeanShell runner from a script's text, with the standard script included.
 */
package com.evtanix.wfp.scripts;

import com.evtanix.wfp.intf.WFPScript;

public class WFPScriptRunnerFactory {

	public static IWFPScriptRunner createWFPScriptRunner(WFPScript script) {
		return new WFPScriptRunnerBeanShell(script.getText());
	}

}
