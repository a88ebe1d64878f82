/*
 * Translates workflow actions to and from their SOAP descriptions, where a description carries the
 * action's simple class name plus an optional string. actionDescr2Action and action2ActionDescr
 * are inverses for the two known action kinds, ExternalInput and IntoBranch. buildActivityData
 * applies the forward conversion to every action listed in an external-input result, which must
 * not be null.
 */
package com.beldevex.server.plugins.kernel.soap;

import com.beldevex.server.soap.ActionDescr;
import com.beldevex.server.soap.ActivityData;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.workflow.Action;
import com.beldevex.workflow.WorkflowResult;

public class SoapEncoder {
	/**
	 * 
	 * @param descr
	 * @return null if descr is null
	 */
	static public Action actionDescr2Action(ActionDescr descr) {
		if (null == descr)
			return null;
		ApiAlgs.assertNotNull(descr.getName(), "descr.getName()");
		if (descr.getName().equals(Action.ExternalInput.class.getSimpleName())) {
			return new Action.ExternalInput();
		} else if (descr.getName().equals(Action.IntoBranch.class.getSimpleName())) {
			ApiAlgs.assertNotNull(descr.getData(), "descr.getData()");
			return new Action.IntoBranch(descr.getData());
		} else {
			ApiAlgs.assertTrue(false, "Unknown actionDescr:" + descr.getName());
		}
		return null;
	}
	
	/**
	 * 
	 * @param act
	 * @return null if act is null
	 */
	static public ActionDescr action2ActionDescr(Action act) {
		if (null == act)
			return null;
		ActionDescr res = new ActionDescr();
		if (act instanceof Action.ExternalInput) {
			res.setData(null);
		} else if (act instanceof Action.IntoBranch) {
			res.setData(((Action.IntoBranch)act).getName());
		} else {
			ApiAlgs.assertTrue(false, "Unknown action:" + act.toString());
		}
		// The name is always the runtime simple class name, so a recognised action round-trips
		// through actionDescr2Action.
		res.setName(act.getClass().getSimpleName());
		return res;
	}
	
	static public ActivityData buildActivityData(WorkflowResult.ExternalInputDescr eiDescr){	 
		ActivityData res = new ActivityData();
		for (Action act : eiDescr.getActions()) {
			res.getActionDescrs().add(action2ActionDescr(act));
		}
		return res;
	}
	
}
