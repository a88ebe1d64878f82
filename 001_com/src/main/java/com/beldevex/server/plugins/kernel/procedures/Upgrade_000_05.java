/*
 * Upgrade step whose run method applies a fixed sequence of schema and data changes. It adds a
 * manager-level field to the user-to-project table and a custom data source for context team
 * members. It creates a secret-level filetype with a row for the admin, and a MIB group that takes
 * over the Everyone entry on the file secret_level field. It also registers a blob compressor,
 * adds an actor-state field to file workflows and extra My Tasks fields, and adds ProjectManagers
 * memberships. eraseWorkflowFields is a separate pass that clears workflow columns on every
 * workflow row and derives actor_state from assignee, follow-up and file state.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.Stmt;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTSecretLevel;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.services.BlobCompressor;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;

public class Upgrade_000_05 extends DataPreparationProcedure {

	/**
	 * Registers the procedure under its own class name.
	 */
	public Upgrade_000_05() {
		super(Upgrade_000_05.class.getName());
	}

	@Override
	public void run() throws Exception {

        // IMeta is used only to load the user-to-project filetype; IGeneral serves the later
        // lookups and updates.
        IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        IFiletype ft = meta.getFiletype(FTUserToProject.class);

        // The filetype's tables are looked up by the table class name, giving the id of the table
        // that receives the new field.
        long tabId = ft.getTables().get(FTUserToProject.TUserToProject.class.getName()).getId();
        FTF_SMALLINT f = FTUserToProject.f_manager_level;

        // The two-argument addField passes no iACL parent or access groups, unlike the four- and
        // five-argument calls further down.
        PrepareRoot.addField(tabId, f);
        /*
        * Create custom data source for context team members
        * */
        ArrayList<IField> fields = new ArrayList<IField>();
        // These six fields are passed as ready-made IFields, so createCustomDS adds them as they
        // are rather than wrapping them as Simple fields.
        fields.addAll(Arrays.asList(ContextTeamMembers.f_project_id, ContextTeamMembers.f_user_id, ContextTeamMembers.f_group_id, ContextTeamMembers.f_manager_level,
                                    ContextTeamMembers.f_context_path, ContextTeamMembers.f_user_email));

        // TeamMembers gets read access both on the data source filetype and on each field. The
        // empty FieldDef array means only the IField list contributes fields, and the overload
        // places the filetype under SYSTEM_DATA.
        DPPHelper.createCustomDS(ContextTeamMembers.class,
                SrvApiConsts.Groups.TeamMembers,
                ContextTeamMembers.Table.class,
                SrvApiConsts.Groups.TeamMembers,
                new TableDef.FieldDef[]{},
                fields.toArray(new IField[fields.size()]));

	/*------------------------------------------
		Creating secret_levels filetype
	  -------------------------------------------*/
        long ftId = PrepareRoot.createFiletype(null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTSecretLevel.class.getName(), null, null, 0L);
        // Same pattern as DPPHelper.createCustomDS: a table-definition file named after the table
        // class is created under the new filetype, and the fields below are added to it.
        long secretLevelTabId = Helper.createFile(ftId, FTFiletype.FTTableDef.class,
                new NamedVar[]{new NamedVar(TFile.name.getName(), FTSecretLevel.TSecretLevel.class.getName())});

        // A required reference whose values must point into the user filetype.
        Filetype.Field.FileTypeRef fileTypeRef= new Filetype.Field.FileTypeRef();
        fileTypeRef.setName(FTSecretLevel.userId.getName());
        fileTypeRef.setFileTypeId(SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
        fileTypeRef.setMustHaveValue(true);
        PrepareRoot.addField(secretLevelTabId, fileTypeRef);

        // The level is a required Simple field that carries its own FieldDef.
        Filetype.Field.Simple secretLevelField = new Filetype.Field.Simple();
        secretLevelField.setName(FTSecretLevel.userSecretLevel.getName());
        secretLevelField.setFieldDef(FTSecretLevel.userSecretLevel);
        secretLevelField.setMustHaveValue(true);
        PrepareRoot.addField(secretLevelTabId, secretLevelField);

        // add all default users secret levels
        PrepareRoot.unloadFiletypeHeaders();
        // Helper.createFile resolves FTSecretLevel by class after the filetype headers were
        // unloaded on the line above. It writes a single row that links the ADMIN key to level
        // 400.
        Helper.createFile(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTSecretLevel.class,
                new NamedVar[]{new NamedVar(FTSecretLevel.userId.getName(), SrvApiConsts.ReservedKeys.ADMIN.getKey()),                   // admin
                        new NamedVar(FTSecretLevel.userSecretLevel.getName(), 400)});                   // secret level for admin


	/*------------------------------------------
		Creating MIB group
	  -------------------------------------------*/
        PrepareRoot.createGroup(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.Groups.MIB);

        // Move the iACL of the secret_level field from Everyone to MIB
        long iaclId = Helper.getFileId(gen, SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIACL.class,
                TIACL.principal_id, SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),
                TIACL.resource_id, Helper.getFieldId(FTFile.class, TFile.secret_level.getName()));
        // The iACL found above is the one whose principal is Everyone and whose resource is the id
        // of the FTFile secret_level field. Rewriting its principal_id in place moves the same
        // access to GRP_MIB; no new entry is created.
        gen.updateFile(iaclId, TIACL.principal_id, SrvApiConsts.ReservedKeys.GRP_MIB.getKey());

    /*------------------------------------------
		Creating CompressBlob Service
	  -------------------------------------------*/
        gen.createFile(SrvApiConsts.ReservedKeys.SRV_ROOT_SERVICE.getKey(), FTService.class,
                TFile.name, "Blob Compressor",
                TFile.id, SrvApiConsts.ReservedKeys.SRV_BLOB_COMPRESSOR.getKey(),
                TFileKey.key, BlobCompressor.class.getName()
        );


	/*------------------------------------------
		Add new Actor State field to guide
	  -------------------------------------------*/
        IFiletype fileFt = Helper.getFiletype(FTFile.class);
        // The table that holds the workflow field is found through getFieldTable, so actor_state
        // is added to that same table.
        long fileTabId = fileFt.getFieldTable(fileFt.getField(TFileWorkflow.workflow.getName())).getId();
        // Only the FieldDef is set here; name and must-have-value keep whatever defaults Simple
        // has.
        Filetype.Field.Simple actorStateField = new Filetype.Field.Simple();
        actorStateField.setFieldDef(TFileWorkflow.actor_state);
        // WorkflowReaders may read the field. Update goes to a PrepareRoot.SetOfGroup built from
        // the WorkflowManagers id plus the ids of the assignee_id and follow_up_id fields.
        PrepareRoot.addField(fileTabId, actorStateField,
                SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, new PrepareRoot.SetOfGroup(SrvApiConsts.Groups.WorkflowManagers.id,
                fileFt.getField(TFileWorkflow.assignee_id.getName()).getId(),
                fileFt.getField(TFileWorkflow.follow_up_id.getName()).getId()));
        // fileFt was loaded before actor_state was added, so the FTFile filetype is unloaded by id
        // once the change is made.
        PrepareRoot.unloadFiletype(fileFt.getId());

	/*------------------------------------------
		Update read authorization for My Tasks
	  -------------------------------------------*/
        IFiletype myTasksFt = Helper.getFiletype(MyTasks.class);
        // The My Tasks table is located through the table that holds its workflow_def_id field.
        long myTasksTabId = myTasksFt.getFieldTable(myTasksFt.getField(MyTasks.f_workflow_def_id.getName())).getId();

        //actor state
        FTF_SMALLINT myTaskField = MyTasks.f_actor_state;
        // Each of the three My Tasks fields is added with an iACL under ROOT that lets Users read
        // it and names no update group; myTaskField is reused for each one.
        PrepareRoot.addField(myTasksTabId, myTaskField, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);

        //folder
        myTaskField = MyTasks.f_folder;
        PrepareRoot.addField(myTasksTabId, myTaskField, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);

        //order
        myTaskField = MyTasks.f_ord;
        PrepareRoot.addField(myTasksTabId, myTaskField, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);

        // ProjectManagers added as members for user's group
        PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(),
                SrvApiConsts.Groups.ProjectManagers.id, SrvApiConsts.Groups.Users.id);
        // ProjectManagers added as members for Assigned group
        PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(),
                SrvApiConsts.Groups.ProjectManagers.id, SrvApiConsts.Groups.Assignees.id);
        // ProjectManagers added as members for Response group
        PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(),
                SrvApiConsts.Groups.ProjectManagers.id, SrvApiConsts.Groups.ResponsiblePersons.id);
	}

    /**
     * Reads every workflow row together with its file's state and queues one update per row. The
     * update nulls the workflow columns and sets actor_state. For each row it also calls erase on
     * the old workflow and activity_data values.
     */
    void eraseWorkflowFields() {
        // Selected columns by position: 1 id, 2 workflow, 3 workflow_def_id, 4 activity_key, 5
        // activity_hint, 6 activity_description, 7 activity_data, 8 assignee_id, 9 follow_up_id,
        // then 10 the file's state. An inner join on W.id = F.id drops workflow rows that have no
        // matching file.
        QSelect qSel = new QSelect()
        .joinLast(new SrvTable(TFileWorkflow.class, "W").addCol(TBase.id.getName())
              .addCol(TFileWorkflow.workflow.getName())
              .addCol(TFileWorkflow.workflow_def_id.getName())
              .addCol(TFileWorkflow.activity_key.getName())
              .addCol(TFileWorkflow.activity_hint.getName())
              .addCol(TFileWorkflow.activity_description.getName())
              .addCol(TFileWorkflow.activity_data.getName())
              .addCol(TFileWorkflow.assignee_id.getName())
              .addCol(TFileWorkflow.follow_up_id.getName())
        ).joinByPrefix(QSelect.JoinType.INNER, "W", TBase.id.getName(), TFile.id.getName(),
              new SrvTable(TFile.class, "F").addCol(TFile.state.getName())
        );

        // Seven SET columns and one id placeholder in the WHERE clause give eight parameters, with
        // the id last at position 8.
        QUpdate qUpd = new QUpdate(
                new SrvTable(TFileWorkflow.class).addCol(TFileWorkflow.workflow.getName())
                    .addCol(TFileWorkflow.workflow_def_id.getName())
                    .addCol(TFileWorkflow.activity_key.getName())
                    .addCol(TFileWorkflow.activity_hint.getName())
                    .addCol(TFileWorkflow.activity_description.getName())
                    .addCol(TFileWorkflow.activity_data.getName())
                    .addCol(TFileWorkflow.actor_state.getName())
        ).where(new WhereClause().andCompare("", TBase.id.getName(), "="));

        // Statements, result set and prepared update all come from this one container, which the
        // finally block closes even if a query or the batch fails.
        StmtContainer sc = SrvApiAlgs.getStmtContainer();
        try {
            Stmt st = sc.getStatement();
            ResSet rs = st.executeQuery(qSel.toString(), "upgrade");

            IFiletype ft = Helper.getFiletype(FTFile.class);
            IField fWf = ft.getField(TFileWorkflow.workflow.getName());
            IField fAd = ft.getField(TFileWorkflow.activity_data.getName());

            // Prepared once before the loop and reused for every row through addBatch.
            PrepStmt stUpd = sc.prepareStatement(qUpd.toString());
            while (rs.next()) {
              // Parameters 1 to 6 are bound as typed nulls, using each column's SQL type from its
              // FieldDef, so these workflow columns are cleared on every row.
              stUpd.setNull(1, TableDef.FieldDef.sqlType(TFileWorkflow.workflow.getType()));
              stUpd.setNull(2, TableDef.FieldDef.sqlType(TFileWorkflow.workflow_def_id.getType()));
              stUpd.setNull(3, TableDef.FieldDef.sqlType(TFileWorkflow.activity_key.getType()));
              stUpd.setNull(4, TableDef.FieldDef.sqlType(TFileWorkflow.activity_hint.getType()));
              stUpd.setNull(5, TableDef.FieldDef.sqlType(TFileWorkflow.activity_description.getType()));
              stUpd.setNull(6, TableDef.FieldDef.sqlType(TFileWorkflow.activity_data.getType()));

              // Positions 8, 9 and 10 are assignee_id, follow_up_id and the file state. Example:
              // assignee set and state 1 gives actor_state 2; assignee set and state 3 gives null;
              // both actors null gives null whatever the state.
              Object assignee = rs.getObject(8);
              Object responsible = rs.getObject(9);
              int status = rs.getInt(10);
              if(null != assignee || null != responsible) {
                // file states 0 and 1 get actor state 2
                if(status == 0 || status == 1) {
                  stUpd.setObject(7, 2);
                } else {
                  stUpd.setNull(7, TableDef.FieldDef.sqlType(TFileWorkflow.actor_state.getType()));
                }
              } else {
                stUpd.setNull(7, TableDef.FieldDef.sqlType(TFileWorkflow.actor_state.getType()));
              }
              // The row's own id from column 1 fills the WHERE placeholder at position 8.
              stUpd.setLong(8, rs.getLong(1));
              stUpd.addBatch();

              // The erase calls run inside the loop, before the batch is executed, on the values
              // from columns 2 and 7.
              fWf.erase(rs.getObject(2));
              fAd.erase(rs.getObject(7));
            }
            // All queued updates are sent in one batch after the whole result set has been read.
            stUpd.executeBatch();
          } finally {
            sc.close();
          }
    }
}
