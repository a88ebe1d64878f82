/*
 * Supplies the default issue subtype of a new task from the SettingDefaultIssueSubtype setting
 * through AbstractDVCTaskField; the Factory builds a calculator only when the issue-subtype field
 * is among the requested normal fields and returns null otherwise.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.beldevex.server.plugins.kernel.files.FTFile;

public class DVCIssueSubtype extends AbstractDVCTaskField {

	public static class Factory implements IDefaultValuesCalculatorFactory {

		public IDefaultValuesCalculator createCalculator(NCFieldNames request) {
			if(request.normalFields.contains(FIELD_KEY))
				return new DVCIssueSubtype();
			return null;
		}
		
	}
	
	public final static String FIELD_KEY = FTFile.f_issue_subtype_id.getName();
	
	@Override
	protected String getCustomSettingKey() {
		return SettingDefaultIssueSubtype.class.getName();
	}

	@Override
	protected String getFieldKey() {
		return FIELD_KEY;
	}

}
