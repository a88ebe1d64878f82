/*
 * Supplies the default value of the task workflow-id field when a new file is created. The nested
 * Factory gives out a calculator only for requests that name this field. The base class runs the
 * calculation and calls the overridden hooks, which name the settings to read and post-process the
 * result separately for subtasks and other tasks. On both paths a null result is replaced by the
 * id of the cache's default workflow.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.CFInfo;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.evtanix.custom_fields.defvals.NCFieldValues;
import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.List;
import java.util.Map;

public class DVCWorkflow extends AbstractDVCTaskField {
    public final static String FIELD_KEY = FTFile.f_wf_id.getName();

    public static class Factory implements IDefaultValuesCalculatorFactory {

        @Override
        public IDefaultValuesCalculator createCalculator(
                NCFieldNames request) {
            // Returning null keeps this calculator out of requests that do not include the
            // workflow field.
            if (request.normalFields.contains(FIELD_KEY))
                return new DVCWorkflow();
            return null;
        }
        
    }
    
    @Override
    protected String getCustomSettingKey() {
        return SettingDefaultWorkflow.class.getName();
    }
    
    @Override
    protected String getFieldKey() {
        return FIELD_KEY;
    }
    
    @Override
    protected void neededCustomFields(List<String> customFields) {
        super.neededCustomFields(customFields);
        // The subtask setting is requested here so that subtaskExtraProcess can find it in
        // settingValues.customValues. Without it, that lookup finds no entry and the default
        // workflow is always used.
        customFields.add(SettingDefaultSubtaskWorkflow.class.getName());
    }
    
    Object nullToDefaultWf(Object value) {
        if (null != value)
            return value;
        return ApiStack.getInterface(IWFPCache.class).getDefaultWorkflow().getId();
    }
    
    @Override
    protected Object nonSubtaskExtraProcess(IFiletype ftParent,
            IFiletype ftNew, Object defValue, NCFieldValues settingValues,
            Map<String, CFInfo> allCfInfo) {
        return nullToDefaultWf(super.nonSubtaskExtraProcess(ftParent, ftNew,
                defValue, settingValues, allCfInfo));
    }
    
    @Override
    protected Object subtaskExtraProcess(IFiletype ftParent, IFiletype ftNew,
            Object defValue, NCFieldValues settingValues,
            Map<String, CFInfo> allCfInfo) {
        // Subtasks ignore the inherited default value and read the subtask-specific setting
        // instead, with the same null fallback.
        return nullToDefaultWf(settingValues.customValues.get(SettingDefaultSubtaskWorkflow.class.getName()));
    }
    
}
