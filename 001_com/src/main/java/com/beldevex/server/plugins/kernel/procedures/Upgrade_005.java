/*
 * Upgrade steps for the data store, each a nested DataPreparationProcedure that passes a
 * description to its superclass and does one change in run(). The changes are: a group membership,
 * a new group with access grants, invalidating the index storage, new columns on filetype tables,
 * a trigger, and swapping read access on a field. The column steps share one pattern. They resolve
 * the filetype through Helper, take the table id by the table class's full name, and add each
 * field with the ROOT key and groups. Most then call PrepareRoot.unloadFiletype on the filetype
 * they touched. No state is shared between the steps; each works only through the static
 * PrepareRoot and DPPHelper calls and the interfaces from ApiStack.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFileApi.IMeta;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiStack;

public class Upgrade_005 {
    public static class WorkflowManagersToMilestoneManagers extends DataPreparationProcedure {

        public WorkflowManagersToMilestoneManagers() {
            super("Include WorkflowManagers to MilestoneManagers");
        }

        @Override
        public void run() throws Exception {
            // The arguments are the SYSTEM_DATA key, then the MilestoneManagers id, then the
            // WorkflowManagers id; the description names WorkflowManagers as the group being
            // included.
            PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.MilestoneManagers.id, Groups.WorkflowManagers.id);
        }
    }
    
    public static class InvalidateIndex extends DataPreparationProcedure {

        public InvalidateIndex() {
            super("Invalidate index");
        }

        @Override
        public void run() throws Exception {
            // Only invalidates the storage; nothing here rebuilds it.
            IIndexStorage stg = ApiStack.getInterface(IIndexStorage.class);
            stg.invalidateStorage();
        }
    }
    
    public static class ClientGroup extends DataPreparationProcedure {

        public ClientGroup() {
            super("Create new Client group");
        }

        @Override
        public void run() throws Exception {
            IMeta meta = ApiStack.getInterface(IMeta.class);

            // The FTFile filetype is unloaded before the group and access changes below, not after
            // them as in the column steps.
            PrepareRoot.unloadFiletype(meta.getFiletype(FTFile.class).getId());

            // Creates Client with Customer passed as the second argument.
            DPPHelper.createGroup(Groups.Client, Groups.Customer);
            PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.Client.id, Groups.ProjectManagers.id);
            
            // Two separate entries, UPDATE and SET_ND, on the whole FTIssue filetype rather than
            // on single fields.
            DPPHelper.addAccess(meta.getFiletype(FTIssue.class).getId(), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFiletype(FTIssue.class).getId(), AccessType.SET_ND, Groups.Client.id);
            
            // Field-level UPDATE grants to Client on nine fields, each id looked up by the FTFile
            // simple name and a column name; state comes from TFile, the other eight from
            // TFileWorkflow.
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFile.state.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.assignee_id.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.follow_up_id.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.severity.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.issue_subtype_id.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.due_datetime.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.start_datetime.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.result_id.getName()), AccessType.UPDATE, Groups.Client.id);
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.skip_approval.getName()), AccessType.UPDATE, Groups.Client.id);
        }
    }
    
    public static class CDOutlineFields extends DataPreparationProcedure {

        public CDOutlineFields() {
            super("Create CDOutline fields");
        }

        @Override
        public void run() throws Exception {
            IFiletype ft = Helper.getFiletype(CDOutline.class);
            // Tables are keyed by the table class's fully qualified name, so
            // CDOutline.Table.class.getName() must match how the filetype registered it.
            final long tabId = ft.getTables().get(CDOutline.Table.class.getName()).getId();
            // Declared as FTF_INT, so all four fields assigned below must be integer fields.
            FTF_INT field;
            field = CDOutline.f_importance;
            // Each of the four fields gets the same arguments: ROOT key, Everyone, and null for
            // the last group. Unlike the other column steps, this one never unloads the CDOutline
            // filetype.
            PrepareRoot.addField(tabId, field, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
            field = CDOutline.f_is_topmost_task;
            PrepareRoot.addField(tabId, field, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
            field = CDOutline.f_est;
            PrepareRoot.addField(tabId, field, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
            field = CDOutline.f_sum_est_not_closed;
            PrepareRoot.addField(tabId, field, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
        }
    }
    
    public static class TFileWorkflowFields extends DataPreparationProcedure {

        public TFileWorkflowFields() {
            super("Create TFileWorkflowFields fields");
        }

        @Override
        public void run() throws Exception {
            final IFiletype ft = Helper.getFiletype(FTFile.class);
            final long tabId = ft.getTables().get(TFileWorkflow.class.getName()).getId();
            // DPPHelper.addField takes a second group here, unlike PrepareRoot.addField in the
            // CDOutline step; WorkflowReaders is shared while the last group differs per field:
            // Client, WorkflowManagers, ProjectManagers.
            DPPHelper.addField(tabId, TFileWorkflow.importance, ReservedKeys.ROOT.getKey(), Groups.WorkflowReaders, Groups.Client);
            DPPHelper.addField(tabId, TFileWorkflow.est, ReservedKeys.ROOT.getKey(), Groups.WorkflowReaders, Groups.WorkflowManagers);
            DPPHelper.addField(tabId, TFileWorkflow.est_org, ReservedKeys.ROOT.getKey(), Groups.WorkflowReaders, Groups.ProjectManagers);
            IMeta meta = ApiStack.getInterface(IMeta.class);
            // The unload falls between adding the fields and looking up the id of the new est
            // field through meta.
            PrepareRoot.unloadFiletype(meta.getFiletype(FTFile.class).getId());

            // the subject of this access entry is the assignee field, not a group
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.est.getName()), AccessType.UPDATE, meta.getFieldId(FTFile.class.getSimpleName(), TFileWorkflow.assignee_id.getName()));
        }
    }
    
    public static class TFileDefaultFields extends DataPreparationProcedure {

        public TFileDefaultFields() {
            super("Create TFileDefaultFields fields");
        }

        @Override
        public void run() throws Exception {
            final IFiletype ft = Helper.getFiletype(FTFile.class);
            final long tabId = ft.getTables().get(TFileDefaults.class.getName()).getId();
            // The same pattern as the workflow fields, with ProjectReaders and ProjectManagers as
            // the groups, on the TFileDefaults table.
            DPPHelper.addField(tabId, TFileDefaults.default_view_name, ReservedKeys.ROOT.getKey(), Groups.ProjectReaders, Groups.ProjectManagers);
            IMeta meta = ApiStack.getInterface(IMeta.class);
            PrepareRoot.unloadFiletype(meta.getFiletype(FTFile.class).getId());
        }
    }
    
    /**
     * A separate step adding only show_dashboard to the same TFileDefaults table with the same
     * groups, so it can run apart from TFileDefaultFields.
     */
    public static class TFileDefault_show_dashboard extends DataPreparationProcedure {

        public TFileDefault_show_dashboard() {
            super("Create TFileDefault show dashboard field");
        }

        @Override
        public void run() throws Exception {
            final IFiletype ft = Helper.getFiletype(FTFile.class);
            final long tabId = ft.getTables().get(TFileDefaults.class.getName()).getId();
            DPPHelper.addField(tabId, TFileDefaults.show_dashboard, ReservedKeys.ROOT.getKey(), Groups.ProjectReaders, Groups.ProjectManagers);
            IMeta meta = ApiStack.getInterface(IMeta.class);
            PrepareRoot.unloadFiletype(meta.getFiletype(FTFile.class).getId());
        }
    }
    
    public static class MyProjectFields extends DataPreparationProcedure {

        public MyProjectFields() {
            super("Create MyProject fields");
        }

        @Override
        public void run() throws Exception {
            final IFiletype ft = Helper.getFiletype(MyProjects.class);
            final long tabId = ft.getTables().get(MyProjects.Table.class.getName()).getId();
            // Declared as FTF_NVARCHAR, so f_default_view_name must be that field type; Users is
            // the only group, with null for the second.
            FTF_NVARCHAR field;
            field = MyProjects.f_default_view_name;
            PrepareRoot.addField(tabId, field, ReservedKeys.ROOT.getKey(), Groups.Users, null);
            IMeta meta = ApiStack.getInterface(IMeta.class);
            // Unloads MyProjects, the filetype changed here, not FTFile.
            PrepareRoot.unloadFiletype(meta.getFiletype(MyProjects.class).getId());
        }
    }
    
    public static class MyProjectFields_show_dashboard extends DataPreparationProcedure {

        public MyProjectFields_show_dashboard() {
            super("Create MyProject field show_dashboard");
        }

        @Override
        public void run() throws Exception {
            final IFiletype ft = Helper.getFiletype(MyProjects.class);
            final long tabId = ft.getTables().get(MyProjects.Table.class.getName()).getId();
            // FTF_SMALLINT matches the type of f_show_dashboard; the rest mirrors MyProjectFields.
            FTF_SMALLINT field;
            field = MyProjects.f_show_dashboard;
            PrepareRoot.addField(tabId, field, ReservedKeys.ROOT.getKey(), Groups.Users, null);
            IMeta meta = ApiStack.getInterface(IMeta.class);
            PrepareRoot.unloadFiletype(meta.getFiletype(MyProjects.class).getId());
        }
    }
    
    public static class HoursEstTrigger extends DataPreparationProcedure {

        public HoursEstTrigger() {
            // The description is the binary class name,
            // "com.beldevex.server.plugins.kernel.procedures.Upgrade_005$HoursEstTrigger", with
            // a dollar sign before the nested name.
            super(HoursEstTrigger.class.getName());
        }

        @Override
        public void run() throws Exception {
            // Each run passes a new FTFile.HoursEstTrigger instance, registered under the
            // FILETYPE_FILE reserved key.
            PrepareRoot.addTrigger(ReservedKeys.FILETYPE_FILE.getKey(), new FTFile.HoursEstTrigger());
        }
    }
    
    public static class FTFile_data_Access extends DataPreparationProcedure {

        public FTFile_data_Access() {
            super("Access for FTFile.data field");
        }

        @Override
        public void run() throws Exception {
            IMeta meta = ApiStack.getInterface(IMeta.class);
            // READ on the data field is granted to GenericFieldReaders first, then revoked from
            // Users, both on the same field id.
            DPPHelper.addAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileData.data.getName()), AccessType.READ, Groups.GenericFieldReaders.id);
            DPPHelper.revokeAccess(meta.getFieldId(FTFile.class.getSimpleName(), TFileData.data.getName()), AccessType.READ, Groups.Users.id);
        }
    }

}
