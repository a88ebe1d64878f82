/*
 * Builds a spent-time dataset for the collection named by the request's parent id. An outline view
 * lists the spent-time files beneath that parent and takes each one's parent file as its task. The
 * spent records are then loaded by id. For each record, the task's project, type and due time and
 * the initial task's project and type are looked up and written into a response row, together with
 * the user's key and the date split into year, month and day. Read access is granted to the
 * ProjectReaders group.
 */
package com.evtanix.tm;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.CDWhoIsWorkingOnWhat;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.outline.OlMeta;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDTMSpentTime extends DBOCustomDataset {

	/**
	 * Column definitions of the dataset, keyed by the names passed to each field; the constructor
	 * registers every one of them.
	 */
	public final static FTF_INT f_spent_minutes = new FTF_INT("spent_minutes");
	public final static FTF_INT f_spent_date = new FTF_INT("spent_date");
	public final static FTF_INT f_spent_year = new FTF_INT("spent_year");
	public final static FTF_INT f_spent_month = new FTF_INT("spent_month");
	public final static FTF_INT f_spent_day = new FTF_INT("spent_day");
	public final static FTF_FILETYPEREF f_spent_user_id = new FTF_FILETYPEREF("spent_user_id", FTUser.class);
	public final static FTF_NVARCHAR f_spent_user_key = new FTF_NVARCHAR("spent_user_key");
	/**
	 * The initial-task columns fall back to the current task's values when no initial task is
	 * found, see buildFromOutline.
	 */
	public final static FTF_FILETYPEREF f_initial_task_id = new FTF_FILETYPEREF("initial_task_id", FTFile.class);
	public final static FTF_FILETYPEREF f_initial_task_project_id = new FTF_FILETYPEREF("initial_task_project_id", FTFile.class);
	public final static FTF_FILETYPEREF f_initial_task_type_id = new FTF_FILETYPEREF("initial_task_type_id", FTIssueSubtype.class);

	/**
	 * The task of a spent record is the spent file's parent in the outline, not a field of the
	 * record.
	 */
	public final static FTF_FILETYPEREF f_task_id = new FTF_FILETYPEREF("task_id", FTFile.class);
	public final static FTF_FILETYPEREF f_task_project_id = new FTF_FILETYPEREF("task_project_id", FTFile.class);
	public final static FTF_FILETYPEREF f_task_type_id = new FTF_FILETYPEREF("task_type_id", FTIssueSubtype.class);
	public final static FTF_SYSTEMDATETIME f_task_due_datetime = new FTF_SYSTEMDATETIME("task_due_datetime");
	
	public static FTF_INT f_spent_interval_start = new FTF_INT("spent_interval_start");
	public static FTF_INT f_spent_interval_end = new FTF_INT("spent_interval_end");
	

	public CDTMSpentTime() {
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.Groups.ProjectReaders.id), Consts.AccessType.READ).end();
		// All sixteen columns are registered through addColumnForEveryone, including the two
		// non-final interval columns.
		addColumnForEveryone(f_spent_user_id);
		addColumnForEveryone(f_spent_minutes);
		addColumnForEveryone(f_spent_date);
		addColumnForEveryone(f_spent_year);
		addColumnForEveryone(f_spent_month);
		addColumnForEveryone(f_spent_day);
		addColumnForEveryone(f_initial_task_id);
		addColumnForEveryone(f_initial_task_project_id);
		addColumnForEveryone(f_initial_task_type_id);
		addColumnForEveryone(f_task_id);
		addColumnForEveryone(f_task_project_id);
		addColumnForEveryone(f_task_type_id);
		addColumnForEveryone(f_spent_interval_start);
		addColumnForEveryone(f_spent_interval_end);
		addColumnForEveryone(f_spent_user_key);
		addColumnForEveryone(f_task_due_datetime);
	}

	/**
	 * Works in two passes: an outline view collects the spent-time files below req's parent and
	 * their parents, then the spent records are fetched by id and each is expanded into a row. It
	 * fills and returns res.res itself, so the caller's assignment stores the same object back.
	 */
	LongListResponse buildFromOutline(CollectionViewRequest req, CustomDataset.RawResponse res) {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ftSpent = meta.getFiletype(FTTMSpentTime.class);
		long ftSpentId = ftSpent.getId();
		
		List<Long> spentIds = new ArrayList<Long>();
		Map<Long, Long> spentToTaskId = new HashMap<Long, Long>();
		Map<Long, Long> spentToTaskType = new HashMap<Long, Long>();

		// The where clause restricts the outline to the spent-time filetype; the args P and 0 and
		// the Filetypes header, made of the outline's known filetypes plus FTTMSpentTime, are
		// passed to CDOutline as they stand.
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(req.getParentId());
		cvr.setTargetClass(CDOutline.class);
		cvr.addColumn(CDOutline.f_id);
		cvr.addColumn(CDOutline.f_filetype_id);
		cvr.addColumn(CDOutline.f_parent_id);
		cvr.addColumn(CDOutline.f_issue_subtype_id);
		cvr.getArgs().add("P");
		cvr.getArgs().add("0");
		cvr.addWhere(CDOutline.f_filetype_id, ftSpentId);
		OlMeta olMeta = new OlMeta();
		List<Object> filetypes = new ArrayList<Object>();
		filetypes.addAll(olMeta.filetypeIds);
		filetypes.add(com.evtanix.tm.FTTMSpentTime.class);
		cvr.getHeaders().put("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Filetypes", filetypes);
		LongListResponse llr = gen.view(cvr);
		for (int row = 0; row < llr.getRowsNumber(); row++) {
			Long ftId = (Long) llr.getIdCell(row, CDOutline.f_filetype_id);
			// Each row is checked again against the spent filetype id, so a row of another
			// filetype is ignored; TFUtils.equals compares the primitive id with a cell that may
			// be null.
			if(TFUtils.equals(ftSpentId, ftId)) {
				Long id = llr.getIdCell(row,CDOutline.f_id);
				Long parentId = llr.getIdCell(row,CDOutline.f_parent_id);
				spentIds.add(id);
				// Keyed by spent id so the second pass can find the task from FTFile.f_id,
				// whatever order getRecsByIds returns.
				spentToTaskId.put(id, parentId);
				spentToTaskType.put(id, llr.getIdCell(row, CDOutline.f_issue_subtype_id));
			}
		}

		FTTMSpentTime.BL bl = new FTTMSpentTime.BL();
		LongListResponse spents = bl.getRecsByIds(spentIds);
		LongListResponse r = res.res;
		for (int row = 0; row < spents.getRowsNumber(); row++) {
			// The row is added before any skip, so each spents row gets one row in r and the same
			// index is used for every setCell; a skipped record leaves a row with no cells set.
			r.addRow();
			Long spent_id = (Long) spents.getIdCell(row, FTFile.f_id);
			if(null == spent_id)
				continue;
			Long task_id = spentToTaskId.get(spent_id);
			if(null == task_id)
				continue;
			// The row also stays empty when calcProject finds no project for the task.
			Long task_project_id = CDWhoIsWorkingOnWhat.calcProject(gen, task_id);
			if(null == task_project_id) // task does not look like a task
				continue;
			// Type and due time are read from the task's TFileWorkflow fields in the requested
			// order; a null result leaves both columns null.
			Object[] tf = gen.queryTableFields(task_id, TFileWorkflow.class.getName(),
					FTFile.f_issue_subtype_id.getName(), FTFile.f_due_datetime.getName());
			Long task_type_id = tf != null ? (Long) tf[0] : null;
			Long task_due_datetime = tf != null ? (Long) tf[1] : null;
			Long spent_user_id = (Long) spents.getCell(row,
					FTTMSpentTime.f_spent_user_id);
			Integer spent_minutes = (Integer) spents.getCell(row,
					FTTMSpentTime.f_spent_minutes);
			Integer spent_date = (Integer) spents.getCell(row,
					FTTMSpentTime.f_spent_date);
			
			Integer spent_interval_start = (Integer)spents.getCell(row, FTTMSpentTime.f_spent_interval_start);
			Integer spent_interval_end = (Integer)spents.getCell(row, FTTMSpentTime.f_spent_interval_end);

			r.setCell(row, CDTMSpentTime.f_spent_date, spent_date);
			r.setCell(row, CDTMSpentTime.f_spent_minutes, spent_minutes);
			r.setCell(row, CDTMSpentTime.f_spent_user_id, spent_user_id);
			r.setCell(row, CDTMSpentTime.f_spent_user_key,
					gen.getKey(spent_user_id));
			
			r.setCell(row, CDTMSpentTime.f_spent_interval_start, spent_interval_start);
			r.setCell(row, CDTMSpentTime.f_spent_interval_end, spent_interval_end);

			// The stored date integer is split by YMD into the year, month and day columns, so
			// these three always agree with spent_date.
			YMD ymd = YMD.crackCheckedInteger(spent_date);
			r.setCell(row, CDTMSpentTime.f_spent_year, ymd.year);
			r.setCell(row, CDTMSpentTime.f_spent_month, ymd.month);
			r.setCell(row, CDTMSpentTime.f_spent_day, ymd.day);
			// When calcInitialTaskId returns null, the initial project and type fall back to the
			// current task's project and type; otherwise both are looked up for the initial task,
			// the type through getFileFields rather than the workflow table.
			Long initial_task_id = CDWhoIsWorkingOnWhat.calcInitialTaskId(gen, task_id);
			Long initial_task_project_id = null != initial_task_id ? CDWhoIsWorkingOnWhat.calcProject(gen, initial_task_id) : task_project_id;
			Long initial_task_type_id = null != initial_task_id ? (Long)gen.getFileFields(initial_task_id, FTFile.f_issue_subtype_id)[0] : task_type_id;
			
			// The id fallback must come after the two lookups above, because they test the
			// original null to choose between lookup and fallback.
			if(null == initial_task_id)
				initial_task_id = task_id;
			r.setCell(row, CDTMSpentTime.f_task_id, task_id);
			r.setCell(row, CDTMSpentTime.f_task_project_id, task_project_id);
			r.setCell(row, CDTMSpentTime.f_task_type_id, task_type_id);
			r.setCell(row, CDTMSpentTime.f_task_due_datetime, task_due_datetime);
			
			r.setCell(row, CDTMSpentTime.f_initial_task_id, initial_task_id);
			r.setCell(row, CDTMSpentTime.f_initial_task_project_id, initial_task_project_id);
			r.setCell(row, CDTMSpentTime.f_initial_task_type_id, initial_task_type_id);

		}

		return r;
	}

	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		res.res = buildFromOutline(req, res);
	}

}
