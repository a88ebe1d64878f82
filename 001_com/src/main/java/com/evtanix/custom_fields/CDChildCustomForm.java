/*
 * Supplies a one-row, one-column dataset whose result cell holds the data of the custom form set
 * for tasks created under the parent node. calcRes picks the top-task or subtask form setting
 * depending on whether the node's collection is a folder. It reads that setting's own or inherited
 * value through CDSettings, then loads the f_data of the form file it names. populateRawResponse
 * runs this as admin, so the lookup does not depend on the caller's rights.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

/**
 * Provides the data of the custom form configured for child tasks
 */
public class CDChildCustomForm extends DBOCustomDataset {

    public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result");

    public CDChildCustomForm() {
        // Grants read access to everyone, matching the column added for everyone below.
        acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        addColumnForEveryone(f_result);
    }

    /**
     * Returns null when the node has no parents info, when no form is set, or when the form file's
     * data cannot be read.
     */
    Object calcRes(long id) {
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        IFileApi.ParentsInfo pi = gen.queryParentsInfo(id);
        if(null == pi)
            return null;
        // Tasks in a folder-type collection use the top-level tasks form setting; tasks in any
        // other collection use the subtasks form setting.
        Class settingClass = (meta.getFiletype(pi.getCollectionType()).containsFlag(IFiletype.FF_FOLDER)) ? SettingTopTasksForm.class : SettingSubtasksForm.class;

        Long formId = null;

        {//Get setting value
            CollectionViewRequest cvr = new CollectionViewRequest(CDSettings.class, id);
            cvr.addParam("customFields", TFUtils.list(settingClass.getName()));
            cvr.addColumn(CDSettings.f_value);
            cvr.addColumn(CDSettings.f_inherited_value);
            LongListResponse llr = gen.view(cvr);

            // A VNone in the node's own value means nothing is set directly, so the value
            // inherited from ancestors is used instead.
            Object value = llr.getCell(0, CDSettings.f_value);
            if(value instanceof VNone)
                value = llr.getCell(0, CDSettings.f_inherited_value);
            formId = (Long)value;
        }

        if(formId == null)
            return  null;
        Object[] d = gen.queryFileFields(formId, FTFile.f_data);
        if(null != d)
            return d[0];
        return null;
    }

    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        long id = req.getParentId();
        // Admin identity is pushed around the lookup and popped in finally, so the caller's user
        // is restored even if calcRes throws.
        ICurrentUser.Helper.pushAdmin();
        try {
            res.res.addRow();
            res.res.setCell(f_result, calcRes(id));
        } finally {
            ICurrentUser.Helper.popUser();
        }
    }
}
