/*
 * Reuses DVCAssignee's logic for the follow-up field, reading SettingDefaultResponsible instead.
 * Because getAssignmentValue returns 2, the current user becomes the default responsible only when
 * the default-current-user-assignment setting is 2. The Factory creates it only when the follow-up
 * field is requested.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.beldevex.server.plugins.kernel.files.FTFile;

public class DVCResponsible extends DVCAssignee{

	public static class Factory implements IDefaultValuesCalculatorFactory {

		public IDefaultValuesCalculator createCalculator(NCFieldNames request) {
			if(request.normalFields.contains(FIELD_KEY))
				return new DVCResponsible();
			return null;
		}
		
	}
	
	public final static String FIELD_KEY = FTFile.f_follow_up_id.getName();
	
	@Override
	protected String getCustomSettingKey() {
		return SettingDefaultResponsible.class.getName();
	}

	@Override
	protected String getFieldKey() {
		return FIELD_KEY;
	}

	@Override
	protected int getAssignmentValue() {
		return 2;
	}


}
