/*
 * Builds the default workflow package and stores it on the server. generateWFPDefault parses a
 * bundled JSON resource and replaces its id, localizations, string resources and script library
 * with content from other bundled text files. recreateDefault serializes that result to JSON and
 * writes it into the wf_data field of the reserved default-package file. The instance helpers
 * build statuses, transitions, field references and field conditions on a WFPWorkflow, and the
 * public constants name status and transition keys.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPBase;
import com.evtanix.wfp.intf.WFPCondition;
import com.evtanix.wfp.intf.WFPFieldRef;
import com.evtanix.wfp.intf.WFPLocalization;
import com.evtanix.wfp.intf.WFPScript;
import com.evtanix.wfp.intf.WFPState;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.List;
import java.util.Map;

public class DefaultWFP {

    /**
     * Resource names are resolved relative to this class by TFUtils.readResource.
     * DEFAULT_WFP2_NAME is read only by generateWFPDefault2.
     */
    static final String DEFAULT_WFP_NAME = "DefaultWFP.txt";
    static final String DEFAULT_WFP2_NAME = "DefaultWFP2.txt";
    static final String DEFAULT_WFP_SCRIPT = "DefaultWFPScript.txt"; 
    static final String DEFAULT_WFP_LOC_RU = "DefaultWFPLoc_ru.txt";
    static final String DEFAULT_WFP_LOC_PL = "DefaultWFPLoc_pl.txt";
    static final String DEFAULT_WFP_STRING_RESOURCES = "DefaultWFPLoc_stringResources.txt";

    /**
     * Sets the key on the object first and then uses base.getKey() as the map key, so the map key
     * matches the stored object's own key.
     */
    void putBase(Map map, String key, WFPBase base) {
        base.setKey(key);
        map.put(base.getKey(), base);
    }
    
    /**
     * Registers the transition in wf.getTransitions() under the given key. Unlike statuses added
     * through putBase, the transition object itself is not given the key here.
     */
    WFPTransition createTransition(WFPWorkflow wf, String key, String name, String sourceStatusKey, String targetStatusKey){
        WFPTransition res = new WFPTransition();
        res.setName(name);
        res.setSourceStatusKey(sourceStatusKey);
        res.setTargetStatusKey(targetStatusKey);
        wf.getTransitions().put(key, res);
        return res;
    }

    WFPTransition createTransition(WFPWorkflow wf, String keySuffix, String name, WFPStatus sourceStatus, WFPStatus targetStatus, String[] allowedGroupKeys) {
        // The map key has the form source_target_suffix. For example, source Execution, target
        // Approval and suffix NeedApproval give Execution_Approval_NeedApproval, which is the form
        // of the TRANSITION_ constants below.
        WFPTransition res = createTransition(wf, sourceStatus.getKey() + '_' + targetStatus.getKey() +'_' + keySuffix, name, sourceStatus.getKey(), targetStatus.getKey());
        // Group keys are appended in array order. An empty array adds no groups, and a null array
        // throws.
        for (String key : allowedGroupKeys) {
            res.getAllowedGroupKeys().add(key);
        }
        return res;
    }
    
    /**
     * Every status made here gets the fixed icon key icon1. The state is set after the status is
     * put in the map, which works because the map holds the same object.
     */
    WFPStatus createStatus(WFPWorkflow wf, String key, String name, WFPState state) {
        WFPStatus status = new WFPStatus();
        status.setName(name);
        status.setIconKey("icon1");
        putBase(wf.getStatuses(), key, status);
        status.setState(state);
        return status;
    }
    
    /**
     * These three references point through the FTFile filetype at the TFileWorkflow columns
     * assignee_id, skip_approval and follow_up_id, in that order.
     */
    WFPFieldRef getAssignee() {
        WFPFieldRef res = new WFPFieldRef();
        res.setFiletypeName(FTFile.class.getName());
        res.setFieldName(TFileWorkflow.assignee_id.getName());
        return res;
    }
    
    WFPFieldRef getSkipApproval() {
        WFPFieldRef res = new WFPFieldRef();
        res.setFiletypeName(FTFile.class.getName());
        res.setFieldName(TFileWorkflow.skip_approval.getName());
        return res;
    }
    
    WFPFieldRef getResponsible() {
        WFPFieldRef res = new WFPFieldRef();
        res.setFiletypeName(FTFile.class.getName());
        res.setFieldName(TFileWorkflow.follow_up_id.getName());
        return res;
    }

    /**
     * Each condition helper appends one condition to the caller's list, so the list follows the
     * order of the calls.
     */
    void addCondMustBeNull(List<WFPCondition> conditions, WFPFieldRef fieldRef){
        WFPCondition.Field.Null c = new WFPCondition.Field.Null();
        c.setFieldRef(fieldRef);
        conditions.add(c);
    }

    void addCondMustBeNotNull(List<WFPCondition> conditions, WFPFieldRef fieldRef){
        WFPCondition.Field.NotNull c = new WFPCondition.Field.NotNull();
        c.setFieldRef(fieldRef);
        conditions.add(c);
    }

    void addCondEquals(List<WFPCondition> conditions, WFPFieldRef fieldRef, String value) {
        WFPCondition.Field.Equals c = new WFPCondition.Field.Equals();
        c.setValue(value);
        c.setFieldRef(fieldRef);
        conditions.add(c);
    }
    
    public static void recreateDefault() {
        // The package is built in full, including localizations and script, before it is
        // serialized. Only the resulting JSON text is written to the reserved file.
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
        WFP wfp = new DefaultWFP().generateWFPDefault();
        String wfData = StringSerializer.Object2JSON(wfp);
        gen.updateFile(SrvApiConsts.ReservedKeys.WFP_DEFAULT.getKey(), FTWorkflowPackage.wf_data, wfData);
    }
    
    public WFP generateWFPDefault2() {
        // Returns the parsed resource unchanged: no id reset, and none of the localization,
        // string-resource or script files that generateWFPDefault adds.
        String data = TFUtils.readResource(getClass(), DEFAULT_WFP2_NAME);
        WFP res = StringSerializer.JSON2Object(data);
        return res;
    }
    
    public WFP generateWFPDefault() {
        String data = TFUtils.readResource(getClass(), DEFAULT_WFP_NAME);
        WFP res = StringSerializer.JSON2Object(data);
        // The id from the resource is dropped and its localizations are cleared, so the result
        // holds only the ru and pl entries added below. String resources and the library below
        // likewise replace whatever the JSON held.
        res.setId(null);
        res.getLocalizations().clear();
        
        {
	        String locText = TFUtils.readResource(getClass(), DEFAULT_WFP_LOC_RU);
	        WFPLocalization loc = new WFPLocalization();
	        loc.setLanguage("ru");
	        loc.setText(locText);
	        res.getLocalizations().add(loc);
        }
        
        {
	        String locText = TFUtils.readResource(getClass(), DEFAULT_WFP_LOC_PL);
	        WFPLocalization loc = new WFPLocalization();
	        loc.setLanguage("pl");
	        loc.setText(locText);
	        res.getLocalizations().add(loc);
        }

        {
	        String rText = TFUtils.readResource(getClass(), DEFAULT_WFP_STRING_RESOURCES);
	        res.setStringResources(rText);
        }
        
        {
            String scriptText = TFUtils.readResource(getClass(), DEFAULT_WFP_SCRIPT);
            WFPScript script = new WFPScript();
            script.setText(scriptText);
            res.setLibrary(script);
        }
        
        return res;
    }

    /**
     * Key constants for the default workflow, its statuses and its transitions. Transition names
     * follow the source_target_suffix pattern of the keyed createTransition overload.
     */
    public static String DEFAULT_WORKFLOW_KEY = "Default";
    
    public static String STATUS_INACTIVE_KEY = "Inactive";
    public static String STATUS_EXECUTION_KEY = "Execution";
    public static int STATUS_EXECUTION_IMPORTANCE = 12500;
    public static String STATUS_COMPLETED_KEY = "Completed";
    public static String STATUS_APPROVAL_KEY = "Approval";
    public static String STATUS_UNCLEAR_KEY = "Unclear";
    public static String STATUS_ACCEPTANCE_KEY = "Acceptance";
    
    public static String TRANSITION_Acceptance_Approval_NeedApproval = "Acceptance_Approval_NeedApproval";
    public static String TRANSITION_Acceptance_Completed_NoResponsible = "Acceptance_Completed_NoResponsible";
    public static String TRANSITION_Acceptance_Completed_SkipApproval = "Acceptance_Completed_SkipApproval";
    public static String TRANSITION_Acceptance_Execution_Myself = "Acceptance_Execution_Myself";
    public static String TRANSITION_Acceptance_Unclear_Unclear = "Acceptance_Unclear_Unclear";
    public static String TRANSITION_Unclear_Completed_Close = "Unclear_Completed_Close";
    public static String TRANSITION_Execution_Unclear_Unclear = "Execution_Unclear_Unclear";
    public static String TRANSITION_Execution_Approval_NeedApproval = "Execution_Approval_NeedApproval";
    public static String TRANSITION_Execution_Approval_ForApproval = "Execution_Approval_ForApproval";
    public static String TRANSITION_Inactive_Execution_Go = "Inactive_Execution_Go";
    public static String TRANSITION_Inactive_Acceptance_Go = "Inactive_Acceptance_Go";
    
    /**
     * This literal equals the class's fully qualified name, so moving or renaming the class does
     * not change it.
     */
    public static final String DEFAULT_WFP_KEY = "com.evtanix.wfp.DefaultWFP";
}
