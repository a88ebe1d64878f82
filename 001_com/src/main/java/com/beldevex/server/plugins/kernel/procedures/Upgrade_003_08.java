/*
 * Upgrade step that adds a read-only parent-file reference to the MyTasks table and then defines
 * the CDOutline custom data source. The first part looks up the MyTasks table id and hands a
 * write-denied FileTypeRef pointing at the FTFile filetype to PrepareRoot.addField. The second
 * part builds the data source's extra fields in order: read-only datetimes, file-type references
 * resolved through Helper.getFiletypeId, and predeclared simple fields. These go, together with
 * plain table columns, to DPPHelper.createCustomDS. No state is kept between calls.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SIMPLE;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.ISystemDatetime;

import java.util.ArrayList;
import java.util.Arrays;

public class Upgrade_003_08 extends DataPreparationProcedure {

	public Upgrade_003_08() {
		super(Upgrade_003_08.class.getName());
	}
	
	@Override
	public void run() throws Exception {
		// Tables are keyed by the full name of the nested Table class; the cast to ITable is what
		// exposes the numeric id that addField needs.
		long tabId = ((IFiletype.ITable)Helper.getFiletype(MyTasks.class).getTables().get(MyTasks.Table.class.getName())).getId();
		Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
		// The reference target is the FTFile filetype, so values of this field point at files.
		field.setFileTypeId(Helper.getFiletypeId(FTFile.class));
		field.setName(MyTasks.f_parent_id.getName());
		field.setIsWriteDenied(true);
		// Passes the ROOT reserved key and the Users group, with null as the last argument.
		PrepareRoot.addField(tabId, field, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Users, null);

		// The order of this list is the order in which the fields reach createCustomDS.
		ArrayList<IField> fields = new ArrayList<IField>();
		fields.add(cdDatetimeField(TFile.created));
		fields.add(cdDatetimeField(TFile.modified));

		fields.add(cdDatetimeField(TFileWorkflow.due_datetime));
		fields.add(cdDatetimeField(TFileWorkflow.start_datetime));
		fields.add(cdDatetimeField(TFileWorkflow.close_datetime));
		
		// Looked up once and reused for the owner, creator, modifier, assignee and follow-up
		// references.
		Long ftUserId = Helper.getFiletypeId(FTUser.class);
		fields.add(DPPHelper.cdFileTypeRefField(TFile.parent_id, Helper
				.getFiletypeId(FTFile.class)));
		fields.add(DPPHelper.cdFileTypeRefField(TFile.owner, ftUserId));
		fields.add(DPPHelper.cdFileTypeRefField(TFile.creator, ftUserId));
		fields.add(DPPHelper.cdFileTypeRefField(TFile.modifier, ftUserId));
		fields.add(DPPHelper.cdFileTypeRefField(TFileWorkflow.assignee_id, ftUserId));
		fields.add(DPPHelper.cdFileTypeRefField(TFileWorkflow.follow_up_id, ftUserId));
		fields.add(DPPHelper.cdFileTypeRefField(TFileWorkflow.result_id, Helper
				.getFiletypeId(FTIssueResult.class)));
		fields.add(DPPHelper.cdFileTypeRefField(TFileWorkflow.issue_subtype_id, Helper
				.getFiletypeId(FTIssueSubtype.class)));
		fields.add(DPPHelper.cdFileTypeRefField(ProjectOverview.f_filetype_id, Helper
				.getFiletypeId(FTFiletype.class)));
		fields.add(DPPHelper.cdFileTypeRefField(TFileWorkflow.milestone_id, Helper
				.getFiletypeId(FTMilestone.class)));
		// f_folder is dropped from the CDOutline filetype again by Upgrade_004_00.
		fields.add(MyTasks.f_folder);
		
		// These fields are used as already declared on ProjectOverview and CDOutline, not rebuilt;
		// f_start_datetime_has_value and f_due_datetime_has_value are dropped again by
		// Upgrade_004_00.
		fields.addAll(Arrays.asList(new FTF_SIMPLE[]{ProjectOverview.f_filetype, ProjectOverview.f_path, ProjectOverview.f_can_be_assigned, ProjectOverview.f_start_datetime_has_value, ProjectOverview.f_due_datetime_has_value,
						ProjectOverview.f_ord, CDOutline.f_level, CDOutline.f_super_status, CDOutline.f_super_actor_state, CDOutline.f_estimate, CDOutline.f_super_estimate, CDOutline.f_super_time_spent, CDOutline.f_super_remaining_estimate, CDOutline.f_super_velocity,
						CDOutline.f_assumed_velocity, CDOutline.f_deficit, CDOutline.f_deficit_perc, CDOutline.f_assumed_deficit, CDOutline.f_assumed_deficit_perc, CDOutline.f_super_dc_count, CDOutline.f_super_dc_count_nc}));
		
		// WorkflowManagers goes in the first group position and Everyone in the second. The
		// FieldDef array lists table columns taken as they are, while the IField array carries the
		// fields built above. TFile.descr is dropped by Upgrade_003_09 and f_super_parent_estimate
		// by Upgrade_004_00.
		DPPHelper.createCustomDS(CDOutline.class, SrvApiConsts.Groups.WorkflowManagers, CDOutline.Table.class, 
				SrvApiConsts.Groups.Everyone, new TableDef.FieldDef[]{TFile.id, TFile.name, TFile.descr, TFile.is_active, TFile.ordno,
											TFile.state, TFile.secret_level, TFileWorkflow.severity, TFileWorkflow.actor_state, CDOutline.f_super_parent_estimate}, 
				fields.toArray(new IField[fields.size()]));
	}
	
	/**
	 * Copies only the column name from fdef; the result is always write-denied, so every datetime
	 * built here is read-only in the data source.
	 */
	private ISystemDatetime cdDatetimeField(TableDef.FieldDef fdef) {
		Filetype.Field.SystemDatetime res = new Filetype.Field.SystemDatetime();
		res.setIsWriteDenied(true);
		res.setName(fdef.getName());
		return res;
	}
	
}
