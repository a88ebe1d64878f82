/*
 * Before the file is processed, it fills a missing status with the not-started value on types that
 * cannot be activated. For workflow package files whose package data changed, it reads that data
 * into a WFP object and validates it. It then requires a system or admin user when the package
 * carries script library text, compiles the library, and writes the package back into the same
 * CLOB value. Last, it copies the package name and key into the file's name and key fields so they
 * always match the package data.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPValidator;
import com.evtanix.wfp.scripts.IWFPScriptRunner;
import com.evtanix.wfp.scripts.WFPScriptRunnerFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

/**
 * Sets empty status to NOT_STARTED. <br>
 * For workflow packages validates the package data and fills name and key fields from it. 
 */
public class TrgWFPFieldDefaults implements IFileTriggers.IFileTrigger{

    @Override
    public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
        // The default applies only when the type lacks the activatable flag and the status is
        // null; activatable types and existing statuses are left as they are.
        if (         !data.getFiletype().containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)  && 
                null==data.getFieldData(FTFile.f_status)) 
        {
            data.setFieldData(FTFile.f_status, FTFile.State.NOT_STARTED.getDbValue());
        }
        
        // Everything below applies only to workflow package files, matched by file type name.
        if (!TFUtils.equals(FTWorkflowPackage.class.getName(), data.getFiletype().getName())) return;
        
        // When the package data is unchanged, the trigger returns here, so unrelated edits skip
        // deserialization, validation and compilation.
        if (!data.getChangedFields().contains(FTWorkflowPackage.wf_data.getName())) return;

        CLOBValue cv = (CLOBValue) data.getFieldData(FTWorkflowPackage.wf_data);
        // Reading and writing use the same format key, so the rewritten value can be read back the
        // same way.
        WFP wfp = (WFP) StringSerializer.rawString2Object(cv.getValue(), "pojoja");
        wfp.afterDeserialization();
        WFPValidator.getOVValidator().validateWithError(wfp);

        //validate via WFPScriptRunner
        if (null!=wfp.getLibrary() && wfp.getLibrary().getText()!=null && wfp.getLibrary().getText().length()>0) {
            // The user check runs only when the library exists and has non-empty text; a null
            // library or empty text skips it but still reaches compilation.
            if (!SrvApiAlgs.isCurrentUserSystemOrAdmins(data.getNotNullParentId()))
                throw new EWfpOnlyAdminMayModifyWFPScript();
        }
        // Compilation runs for every changed package; any exception from validation or compilation
        // leaves the trigger before the data is written back.
        IWFPScriptRunner sr = WFPScriptRunnerFactory.createWFPScriptRunner(wfp.getLibrary());
        sr.compile();
        wfp.beforeSerialization();
        // The result is stored through setValue on the CLOBValue taken from the file data, not by
        // setting the field again.
        cv.setValue(StringSerializer.rawObject2String(wfp, "pojoja"));
        
        //------ fill just in case ----
        data.setFieldData(TFile.name, wfp.getName());
        data.setFieldData(TFileKey.key, wfp.getKey());
        
    }

    @Override
    public IFileTriggers.IFTFilter getFilter() {
        return new IFileTriggers.FTFilterByFlag(0);
    }

    @Override
    public IFileTriggers.Loc getLoc() {
        return IFileTriggers.Loc.PRE_PROCESSING;
    }
}
