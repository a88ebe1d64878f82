/*
 * Computes a custom field's default value differently for subtasks than for other items.
 * extraProcess sorts the new item into one of two hooks. nonSubtaskExtraProcess keeps the default
 * unchanged and subtaskExtraProcess yields null, and subclasses may override either one.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.CFInfo;
import com.evtanix.custom_fields.defvals.AbstractDVCNormalField;
import com.evtanix.custom_fields.defvals.NCFieldValues;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.TFUtils;

import java.util.List;
import java.util.Map;

public abstract class AbstractDVCTaskField extends AbstractDVCNormalField {

	@Override
	protected void neededCustomFields(List<String> customFields) {
		super.neededCustomFields(customFields);
		// The setting's class name is the same key that extraProcess later reads from
		// settingValues.customValues.
		customFields.add(SettingUseDefaultsForSubtasks.class.getName());
	}

	protected Object nonSubtaskExtraProcess(IFiletype ftParent, IFiletype ftNew, Object defValue, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {
		return defValue;
	}
	
	protected Object subtaskExtraProcess(IFiletype ftParent, IFiletype ftNew, Object defValue, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {
		return null;
	}
	
	@Override
	protected Object extraProcess(IFiletype ftParent, IFiletype ftNew, Object defValue, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {

		// only file types carrying flag 32 are handled
		if (!ftNew.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED))
			return null;
		// Routes to the non-subtask hook when the new type is not an issue, when the parent is a
		// project or an issue list, or when the setting equals 1. Only an issue nested under
		// another item, with that setting off, reaches subtaskExtraProcess.
		if (!ftNew.getName().equals(FTIssue.class.getName()))
			return nonSubtaskExtraProcess(ftParent, ftNew, defValue, settingValues, allCfInfo);
		if (ftParent.getName().equals(FTProject.class.getName()) || ftParent.getName().equals(FTIssues.class.getName()))
			return nonSubtaskExtraProcess(ftParent, ftNew, defValue, settingValues, allCfInfo);
		if (TFUtils.equals(Integer.valueOf(1), settingValues.customValues.get(SettingUseDefaultsForSubtasks.class.getName())))
			return nonSubtaskExtraProcess(ftParent, ftNew, defValue, settingValues, allCfInfo);
		
		return subtaskExtraProcess(ftParent, ftNew, defValue, settingValues, allCfInfo);
	}
}
