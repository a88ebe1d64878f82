/*
 * Supplies the default workflow state of a new task from the SettingDefaultState setting through
 * AbstractDVCTaskField; the Factory builds a calculator only when the default-state field is among
 * the requested normal fields and returns null otherwise.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.beldevex.server.plugins.kernel.files.FTFile;

public class DVCState extends AbstractDVCTaskField {

	public static class Factory implements IDefaultValuesCalculatorFactory {

		public IDefaultValuesCalculator createCalculator(NCFieldNames request) {
			if(request.normalFields.contains(FIELD_KEY))
				return new DVCState();
			return null;
		}
		
	}
	
	public final static String FIELD_KEY = FTFile.f_default_wf_state.getName();
	
	@Override
	protected String getCustomSettingKey() {
		return SettingDefaultState.class.getName();
	}

	@Override
	protected String getFieldKey() {
		return FIELD_KEY;
	}
	

}
