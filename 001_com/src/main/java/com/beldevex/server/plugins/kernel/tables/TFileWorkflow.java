/*
 * Defines the columns of a workflow table, the schema steps that add some of them, and a
 * business-logic class bound to the table. The static FieldDef constants describe columns, and the
 * constructor registers schema changes against successive version numbers taken from getVersion. A
 * field is always registered before the foreign key that covers it. TFileWorkflowBL reads the
 * spent value of one row by id and writes it back changed.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.utils.IName;

public class TFileWorkflow extends TBase {
	/**
	 * Scalar columns come from createScalarField and reference columns from TFile.createRefField;
	 * this constructor registers only workflow_def_id, activity_command and the key on
	 * workflow_def_id.
	 */
	public final static FieldDef workflow = FieldDef.createScalarField("workflow", ColumnType.LONG, false);
	public final static FieldDef workflow_def_id = TFile.createRefField("workflow_def_id");
	public final static FieldDef result_id = TFile.createRefField("result_id");
	public final static FieldDef due_datetime = FieldDef.createScalarField("due_datetime", ColumnType.LONG, false);
	public final static FieldDef start_datetime = FieldDef.createScalarField("start_datetime", ColumnType.LONG, false);
	public final static FieldDef assignee_id = TFile.createRefField("assignee_id");
	public final static FieldDef assignee_group_id = TFile.createRefField("assignee_group_id");
	public final static FieldDef follow_up_id = TFile.createRefField("follow_up_id");
	public final static FieldDef follow_up_group_id = TFile.createRefField("follow_up_group_id");
	public final static FieldDef default_issue_subtype_id = TFile.createRefField("default_issue_subtype_id");
	public final static FieldDef issue_subtype_id = TFile.createRefField("issue_subtype_id");
	public final static FieldDef activity_key = FieldDef.createStringField("activity_key", ColumnType.NVARCHAR, 50, false, null);
	public final static FieldDef activity_hint = FieldDef.createStringField("activity_hint", ColumnType.NVARCHAR, 255, false, null);
	public final static FieldDef activity_description = FieldDef.createStringField("activity_description", ColumnType.NVARCHAR, 4000, false, null);
	public final static FieldDef activity_data = TFile.createRefField("activity_data");
	public final static FieldDef activity_command = FieldDef.createStringField("activity_command", ColumnType.NVARCHAR, 4000, false, null);
	public final static FieldDef severity = FieldDef.createScalarField("severity", ColumnType.SMALLINT, false);
	public final static FieldDef close_datetime = FieldDef.createScalarField("close_datetime", ColumnType.LONG, false);
	public final static FieldDef actor_state = FieldDef.createScalarField("actor_state", ColumnType.SMALLINT, false);
	public final static FieldDef milestone_id = TFile.createRefField("milestone_id");
	public final static FieldDef supertask_id = TFile.createRefField("supertask_id");
	public final static FieldDef skip_approval = FieldDef.createScalarField("skip_approval", ColumnType.SMALLINT, false);
	public final static FieldDef importance = FieldDef.createScalarField("importance", ColumnType.INT, false);
	public final static FieldDef est = FieldDef.createScalarField("est", ColumnType.INT, false);
	public final static FieldDef est_org = FieldDef.createScalarField("est_org", ColumnType.INT, false);
	
	/**
	 * wf_id and wf_status_id each come as a pair: a NamedDbIdRef whose name is set in the static
	 * block, and a FieldDef built for the same column name.
	 */
	public final static Filetype.Field.NamedDbIdRef wf_id = new Filetype.Field.NamedDbIdRef();
	public final static FieldDef wf_id_fd = TFile.createRefField("wf_id");
	public final static Filetype.Field.NamedDbIdRef wf_status_id = new Filetype.Field.NamedDbIdRef();
	public final static FieldDef wf_status_id_fd = TFile.createRefField("wf_status_id");
	
	public final static FieldDef spent = FieldDef.createScalarField("spent", ColumnType.INT, false);
	
	static{
		// The static block runs once when the class loads, so both references carry their names
		// before code outside this class can read them.
		wf_id.setName("wf_id");
		wf_status_id.setName("wf_status_id");
	}
	
    public TFileWorkflow() {
        // Each step takes the next version number. If getVersion returns 5, workflow_def_id is
        // added at 6, activity_command at 7 and fk_workflow at 8; the key must come after the
        // column it covers.
        int v = getVersion();

        v++;
        addField(v, workflow_def_id);

        v++;
        addField(v, activity_command);
        v++;
        addFileRef(v, workflow_def_id, "fk_workflow");



    }

	
	/**
	 * Adds a foreign key named fkName at version v, from the single column fDef to pk_id of the
	 * table named by TFile.class.getName().
	 */
	private void addFileRef(int v, FieldDef fDef, String fkName) {
		addForeignKey(v, fkName,  new String[]{fDef.getName()}, TFile.class.getName(), "pk_id", false);
	}
	
	public static class TFileWorkflowBL extends BusinessLogic {

		public Class getTable() {
			return TFileWorkflow.class;
		}		
		
		/**
		 * Reads, then writes: selects spent for the row with this id, takes 0 when no row is found
		 * or the value is null, and writes back the sum. With a stored 3 and value 2, the row ends
		 * with 5.
		 */
		public void addSpent(Long id, int value){
			ResSet rs = select(new IName[]{FTFile.f_spent}, new IName[]{TBase.id}, new Object[]{id});
			Integer prevSpent = 0;
			if(rs.next()){
				prevSpent = (Integer) rs.getObject(1);
				if(null == prevSpent)
					prevSpent = 0;
			}
			update(new IName[]{FTFile.f_spent}, new Object[]{prevSpent + value}, new IName[]{TBase.id}, new Object[]{id});
		}
	}
	
}
