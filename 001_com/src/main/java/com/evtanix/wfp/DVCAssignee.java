/*
 * Computes the default assignee of a new task as a task-field default value calculator; its
 * Factory creates it only when the assignee field is requested. It also asks for the
 * default-current-user-assignment field and returns null for filetypes that cannot be assigned.
 * For non-subtasks it fills a missing default with the current user when that setting equals
 * getAssignmentValue(), and replaces the guest key with the current user.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.CFInfo;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.evtanix.custom_fields.defvals.NCFieldValues;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.TFUtils;

import java.util.List;
import java.util.Map;

public class DVCAssignee extends AbstractDVCTaskField {

	public static class Factory implements IDefaultValuesCalculatorFactory {

		public IDefaultValuesCalculator createCalculator(NCFieldNames request) {
			if(request.normalFields.contains(FIELD_KEY))
				return new DVCAssignee();
			return null;
		}
		
	}
	
	public final static String FIELD_KEY = FTFile.f_assignee_id.getName();
	
	@Override
	protected void neededNormalFields(List<String> normalFields) {
		normalFields.add(FTFile.f_default_cur_user_assignment.getName());
	}
	@Override
	protected String getCustomSettingKey() {
		return SettingDefaultAssignee.class.getName();
	}

	@Override
	protected String getFieldKey() {
		return FIELD_KEY;
	}

	/**
	 * Setting value meaning "use the current user" for this field; DVCResponsible returns 2, so
	 * one setting decides which of the two fields gets the current user.
	 */
	protected int getAssignmentValue() {
		return 1;
	}
	
	@Override
	protected Object extraProcess(IFiletype ftParent, IFiletype ftNew,
			Object defValue, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {
		
		if(!ftNew.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED))
			return null;
		
		return super.extraProcess(ftParent, ftNew, defValue, settingValues, allCfInfo);
	}
	
	@Override
	protected Object nonSubtaskExtraProcess(IFiletype ftParent,
			IFiletype ftNew, Object defValue, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) 
	{
		// E.g. no configured default and setting 1: the assignee becomes the current user; setting
		// 2 leaves it null here.
		if(null==defValue) {
			String settingKey = FTFile.f_default_cur_user_assignment.getName();
			Object settingValue = settingValues.normalValues.get(settingKey);
			if(TFUtils.equals(getAssignmentValue(), settingValue))
			{
				defValue = ICurrentUser.Helper.getCurrentUserID();
			} 
		} else if(TFUtils.equals(SrvApiConsts.ReservedKeys.GUEST.getKey(),defValue)) {
			defValue = ICurrentUser.Helper.getCurrentUserID();
		}
		
		return defValue;
	}
	

}
