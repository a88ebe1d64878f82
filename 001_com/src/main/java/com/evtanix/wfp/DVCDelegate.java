/*
 * Supplies the default of the default-ref field from the SettingDefaultDelegate setting through
 * AbstractDVCNormalField, not the task-field base used by its siblings; the Factory returns a
 * calculator only when that field is among the requested normal fields and null otherwise.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.defvals.AbstractDVCNormalField;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.beldevex.server.plugins.kernel.files.FTFile;

public class DVCDelegate extends AbstractDVCNormalField {

	public static class Factory implements IDefaultValuesCalculatorFactory {

		public IDefaultValuesCalculator createCalculator(NCFieldNames request) {
			if(request.normalFields.contains(FIELD_KEY))
				return new DVCDelegate();
			return null;
		}
		
	}
	
	public final static String FIELD_KEY = FTFile.f_default_ref.getName();
	
	@Override
	protected String getCustomSettingKey() {
		return SettingDefaultDelegate.class.getName();
	}

	@Override
	protected String getFieldKey() {
		return FIELD_KEY;
	}

}
