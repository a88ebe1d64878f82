/*
 * Builds an activity feed, either for one task (the request's parent) or for the current user,
 * from stored history operations and their per-field changes. populateRawResponse runs the steps
 * in order: step_dbFileHistory reads the operations, step_jsonFields (only when the json_fields
 * column is requested) folds the field rows into one row per operation, and in task mode
 * step_addCVR adds comments, attachments and spent-time records and step_missedOps gives those
 * rows operation ids. Flags chosen there are stored as markers on the Api context. The two
 * post-process hooks read those markers later to fill comment text, display values and JSON, and
 * to cut the list at a start comment.
 */
package com.evtanix.history;

import com.evtanix.tm.FTTMSpentTime;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.DisplayValueGettersCache;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_CLOBWIKI;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CDHistTaskActivity extends DBOCustomDataset {
    /**
     * Base for synthetic op ids given to rows whose file has no creation op; for file id 42 the id
     * is -100000000 + 42 = -99999958, which stays negative for any file id below 100000000.
     */
    public static final int MISSED_OP_ID_BASE = -100000000;
	
	public final static FTF_LONG f_op_id = new FTF_LONG("op_id");
	public final static FTF_INT f_hist_type = new FTF_INT("hist_type");	
	public final static FTF_LONG f_created = new FTF_LONG(TFile.created.getName());
	public final static FTF_FILETYPEREF f_creator = new FTF_FILETYPEREF(TFile.creator.getName(), FTUser.class);
	public final static FTF_FILETYPEREF f_file_id = new FTF_FILETYPEREF("file_id", FTFile.class);
	public final static FTF_NVARCHAR f_ft_name = new FTF_NVARCHAR("ft_name");	
	public final static FTF_NAMEDDBIDREF f_func_id = new FTF_NAMEDDBIDREF("func_id");
	public final static FTF_FILETYPEREF f_comment_id = new FTF_FILETYPEREF("comment_id", FTComment.class);
	public final static FTF_NVARCHAR f_name = new FTF_NVARCHAR(TFile.name.getName());
	public final static FTF_CLOBWIKI f_descr = new FTF_CLOBWIKI("descr");
	public final static FTF_FILETYPEREF f_owner = new FTF_FILETYPEREF("owner", FTUser.class);
	
	public final static FTF_NVARCHAR f_field_name = new FTF_NVARCHAR("field_name");
	public final static FTF_NVARCHAR f_old_value = new FTF_NVARCHAR("old_value");
	public final static FTF_NVARCHAR f_new_value = new FTF_NVARCHAR("new_value");
	/**
	 * Holds a Map from field name to old/new values while rows are built, and is replaced by its
	 * JSON string in postProcessFilteredAndOrdered.
	 */
	public final static FTF_NVARCHAR f_json_fields = new FTF_NVARCHAR("json_fields");
	
	public final static FTF_NVARCHAR f_parent_name = new FTF_NVARCHAR("parent_name");
	public final static FTF_INT f_is_active = new FTF_INT("is_active");
	
	// set it in view request headers as Long comment_id to start from it
	public static final String HEADER_START_FROM_COMMENT_ID = "com.evtanix.history.CDHistTaskActivity.Headers.StartFromCommentId";
	
	/**
	 * Its presence on the Api context tells postProcessFilteredAndOrdered that json_fields was
	 * requested; populateRawResponse sets it on the same context.
	 */
	static class marker_CalcJsonFields{}
	
	/**
	 * Marker key only: the value stored under it is the Long start comment id, not an instance of
	 * this class.
	 */
	static class marker_StartFromCommentId{}
 	
	/**
	 * Every column is readable by the Everyone group, and the dataset itself also grants READ to
	 * project readers.
	 */
	public CDHistTaskActivity() {
		addColumn(f_hist_type, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_created, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_creator, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_file_id, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_ft_name, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_func_id,SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_name, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_descr, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_field_name, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_old_value,SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_new_value, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_comment_id, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_op_id, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumn(f_json_fields, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		this.acl().addAccessEnd(SrvApiConsts.Groups.ProjectReaders, Consts.AccessType.READ);
        addColumn(f_parent_name, SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
		addColumnForEveryone(f_is_active);
		addColumnForEveryone(f_owner);
		
	}
	
	/**
	 * Fills descr once for each comment id, from the comment record's own description. When
	 * json_fields was requested, it then adds display values to each field change and serializes
	 * the map.
	 */
	@Override
	public LongListResponse postProcessFilteredAndOrdered(Api ctx,
			CollectionViewRequest req, LongListResponse res) {
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IFiletype ftIssue = meta.getFiletype(FTIssue.class);
		IField fDesc = ftIssue.getField(TFile.descr.getName());
		// Tracks comment ids already handled, so each comment's description is fetched once and
		// later rows repeating that id are left unchanged.
		Set<Long> comments = new HashSet<Long>(res.getRowsNumber());
		for (int row=0; row<res.getRowsNumber();row++)
		{
			Long commentId = (Long) res.getCell(row, f_comment_id);
			if (null!=commentId && !comments.contains(commentId)){
				// Reads the raw descr column of the comment's TFile record and converts it with
				// the issue filetype's descr field into the wiki response value.
				Object descrId = gen.getTableField(commentId, TFile.class.getName(), TFile.descr.getName());
				Object wiki = fDesc.getResponseValue(descrId);
				res.setCell(row, f_descr, wiki);
				comments.add(commentId);
			}
		}
		// The marker is present only when populateRawResponse ran step_jsonFields, so only then
		// does the cell hold a Map rather than null.
		if (null != ctx.queryIntfImplementor(marker_CalcJsonFields.class)){
			DisplayValueGettersCache gc = new DisplayValueGettersCache();
			for (int row=0; row<res.getRowsNumber();row++)
			{
				IFiletype ft = meta.getFiletype((String)res.getCell(row, f_ft_name));
				Map<String, Object> jsonFieldsMap = (Map<String, Object>) res.getCell(row, f_json_fields);
				if (null != jsonFieldsMap){
					// Create and move operations carry no old value in the map (see
					// step_jsonFields), so only the new display value is added for them.
					boolean isCreateOrMove = TransactionData.OP_TYPE.isCreateOrMove(res.getCell(row, f_hist_type));
					for (String fieldName : jsonFieldsMap.keySet()){
						IField fld = ft.queryField(fieldName);
						if (null == fld)
							continue;
						Map<String, Object> jsonFieldValues =
								(Map<String, Object>) jsonFieldsMap.get(fieldName);
						if (null == jsonFieldValues)
							continue;
						IFiletype.IDisplayValueGetter dvg =
								gc.getDisplayFromHistoryResponseGetter(ft, fld.getId());
						if (null == dvg)
							continue;
						Object old_value = jsonFieldValues.get(JSON_OLD_VALUE);
						Object new_value = jsonFieldValues.get(JSON_NEW_VALUE);
						if (!isCreateOrMove)
							jsonFieldValues.put(JSON_OLD_DISPLAY_VALUE, dvg.getDisplayValue(old_value));
						jsonFieldValues.put(JSON_NEW_DISPLAY_VALUE, dvg.getDisplayValue(new_value));
					}
					
					// Overwrites the Map with its JSON text in the same cell, matching the
					// column's NVARCHAR type.
					String str_json_fields = StringSerializer.Object2JSON(res.getCell(row, f_json_fields));
					res.setCell(row, f_json_fields, str_json_fields);
				}
			}
		}
		return res;
	}
	
	/**
	 * TASK lists one task's history; USER lists the operations made by the current user across
	 * files.
	 */
	enum HistoryMode{
		TASK,USER
	}
	
	/**
	 * Per-request settings passed to step_dbFileHistory; userHistoryId is set only in USER mode.
	 */
	static class CtxData{
		HistoryMode hm;
		Long userHistoryId;
		CollectionViewRequest req;
	}

	/**
	 * In task mode only changes to these fields, resolved to field ids on the issue filetype, are
	 * listed. Operations with no field row are always kept.
	 */
	public static IName []historyFields = {
		TFile.name,TFile.descr,TFile.is_active,TFile.state,TFile.secret_level,TFileWorkflow.result_id
		,TFileWorkflow.due_datetime,TFileWorkflow.start_datetime
		,TFileWorkflow.assignee_id
		,TFileWorkflow.follow_up_id,TFileWorkflow.severity,TFileWorkflow.close_datetime,TFileWorkflow.milestone_id
		,TFileWorkflow.supertask_id,TFileWorkflow.skip_approval
		,TFileWorkflow.importance
		,TFileWorkflow.est
		,TFileWorkflow.est_org
		,TFileWorkflow.wf_id
		,TFileWorkflow.wf_status_id
		,TFileWorkflow.issue_subtype_id
		,TFile.tags
		,FTFile.f_wf_status_datetime
	};
	
	/**
	 * Keys of the per-field map built in step_jsonFields and extended in
	 * postProcessFilteredAndOrdered.
	 */
	public final static String JSON_NEW_VALUE = "new_value";
	public final static String JSON_NEW_DISPLAY_VALUE = "new_display_value";
	public final static String JSON_OLD_VALUE = "old_value";
	public final static String JSON_OLD_DISPLAY_VALUE = "old_display_value";
	
	/**
	 * Columns selected from the operation table; field_fields are selected from the joined
	 * field-change table.
	 */
	public final static IName []op_fields = {
		THistOp.f_id, THistOp.f_user_id, THistOp.f_file_id, THistOp.f_ft_id, THistOp.f_op_datetime, THistOp.f_op_type, THistOp.f_op_func_id, THistOp.f_comment_id
	};
	
	public final static IName []field_fields = {
		THistOpField.f_field_type, THistOpField.f_field_def_id, THistOpField.f_old_value, THistOpField.f_new_value
	};
	
	/**
	 * Collapses rows sharing an op id into the first row of that op, keeping input order. For
	 * example, rows (op 7, name), (op 7, descr), (op 8, no field) become two rows: op 7 with
	 * json_fields {name: {...}, descr: {...}} and op 8 with json_fields null. The kept row still
	 * carries its own field_name and old/new cells.
	 */
	static LongListResponse step_jsonFields(LongListResponse llr){
		LongListResponse res = new LongListResponse(llr.getColNames());
		Map<Long, Map<String, Object>> json_fields = new HashMap<Long, Map<String,Object>>();
		for (int i=0; i<llr.getRowsNumber(); ++i){
			String field_name = (String) llr.getCell(i, f_field_name);
			if (null != field_name){
				Long opId = (Long)llr.getCell(i, f_op_id);
				boolean isCreateOrMove = TransactionData.OP_TYPE.isCreateOrMove(llr.getCell(i,f_hist_type));
				// One map per op id; a second change of the same field in one op overwrites the
				// first.
				Map<String, Object> op_json_fields = json_fields.get(opId);
				if (null == op_json_fields){
					op_json_fields = new HashMap<String, Object>();
					json_fields.put(opId, op_json_fields);
				}
				
				Object oldValue = llr.getCell(i, f_old_value);
				Object newValue = llr.getCell(i, f_new_value);
				Map<String, Object> field = new HashMap<String, Object>();
				if (!isCreateOrMove)
					field.put(JSON_OLD_VALUE, oldValue);
				field.put(JSON_NEW_VALUE, newValue);
				op_json_fields.put(field_name, field);
			}
		}

		// Second pass: targetRow follows the next free output row, because a row is only added on
		// the first sight of each op id.
		int targetRow = -1;
		Set<Long> ops = new HashSet<Long>();
		for (int i=0; i<llr.getRowsNumber(); ++i){
			Long opId = (Long)llr.getCell(i, f_op_id);
			if (!ops.contains(opId)){
				ops.add(opId);
				targetRow++;
				res.addRow(llr, i);
				res.setCell(targetRow, f_json_fields, json_fields.get(opId));
			}
		}
		return res;
	}
	
	/**
	 * Turns the joined operation and field-change rows into response rows and appends every
	 * comment id it meets to comments, which the caller uses to avoid listing a comment twice.
	 */
	static LongListResponse step_dbFileHistory(CtxData cd, Set<TransactionData.OP_TYPE> neededOps, String []colNames, List<Long> comments){
		Set<Integer> ops = null;
		if (null!=neededOps){
			ops = new HashSet<Integer>(neededOps.size());
			for (TransactionData.OP_TYPE o : neededOps)
				ops.add(o.ordinal());
		}
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ftIssue = meta.getFiletype(FTIssue.class);
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		List<Long> historyFieldIds = new ArrayList<Long>(historyFields.length);
		for (IName f : historyFields){
			historyFieldIds.add(ftIssue.getField(f.getName()).getId());
		}
		THistOp.BL bl = new THistOp.BL();
		LongListResponse dbRes = null;
		IName field = null;
		Long fieldValue = null;
		IName []tfile_fields = null;
		// Task history is ordered ascending by operation time; user history swaps this for a
		// descending column below.
		Expr expr = new Expr.Column("o", THistOp.f_op_datetime);
		if (HistoryMode.TASK.equals(cd.hm)){
			field = THistOp.f_file_id;
			fieldValue = cd.req.getParentId();
		}
		if (HistoryMode.USER.equals(cd.hm)){
			field = THistOp.f_user_id;
			fieldValue = cd.userHistoryId;
			tfile_fields = new IName[]{TFile.name};
			expr = new OrderByClause.DescColumn("o", THistOp.f_op_datetime);
		}
		// Filters the operations by file id in task mode or by user id in user mode, and joins the
		// file name only in user mode.
		dbRes = bl.selectOpAndFields(field, fieldValue, op_fields, field_fields, tfile_fields, null, (Expr.Column)expr, new Expr.Column("f",THistOpField.f_field_def_id));
		LongListResponse llr = new LongListResponse(colNames);
		int targetRow = -1;
		for (int row=0; row<dbRes.getRowsNumber();row++)
		{
			Long fieldId = dbRes.getIdCell(row, THistOpField.f_field_def_id);
			Long ftId = dbRes.getIdCell(row, THistOp.f_ft_id);
			IFiletype ft = meta.getFiletype(ftId.longValue());
			// f stays null for operation rows with no field change, which leaves their old and new
			// values null below.
			IField f = fieldId==null?null:ft.getField(fieldId.longValue());
			// User mode keeps every field row, while task mode keeps field-less rows and changes
			// to historyFields only.
			if (HistoryMode.USER.equals(cd.hm) ||null==fieldId || historyFieldIds.contains(fieldId)){
				Long commentId = (Long) dbRes.getCell(row, THistOp.f_comment_id);
				Integer op_type = (Integer) dbRes.getCell(row, THistOp.f_op_type);
				Long dbFileId = dbRes.getIdCell(row, THistOp.f_file_id);

				// Only the creation of the task itself is dropped; CREATE operations of other
				// files in its history stay.
				if (HistoryMode.TASK.equals(cd.hm) && 
						TFUtils.equals(TransactionData.OP_TYPE.CREATE.ordinal(), op_type)
						&& TFUtils.equals(dbFileId, cd.req.getParentId()))
					continue; // no need in create issue itself 
				
				llr.addRow();
				targetRow++;
				llr.setCell(targetRow, f_op_id, dbRes.getCell(row, THistOp.f_id));
				llr.setCell(targetRow, f_hist_type, op_type);
				llr.setCell(targetRow, f_created, dbRes.getCell(row, THistOp.f_op_datetime));
				llr.setCell(targetRow, f_creator, dbRes.getCell(row, THistOp.f_user_id));
				llr.setCell(targetRow, f_file_id, dbFileId);
				llr.setCell(targetRow, f_ft_name, ft.getName());
				llr.setCell(targetRow, f_func_id, dbRes.getCell(row, THistOp.f_op_func_id));
				if (null != commentId){
					llr.setCell(targetRow, f_comment_id, commentId);
					comments.add(commentId);					
				}
				
				// For a move, the row's name is the name of the record that the move file points
				// to, used only when that reference is a Long.
				if (TransactionData.OP_TYPE.isMove(op_type)){
					Object []ff = gen.queryTableFields(dbFileId, FTMove.TMove.class.getName(),FTMove.f_record_id.getName());
					if (null != ff && ff.length>0 && ff[0] instanceof Long){
						llr.setCell(targetRow, f_name,  gen.getName((Long)ff[0]));
					}
				}else 
				if (HistoryMode.USER.equals(cd.hm)){
					String fileName = (String) dbRes.getCell(row, TFile.name);
					llr.setCell(targetRow, f_name, fileName);
					if (null == fileName || IFiletype.ExtensionMode.INNER_TYPE.equals(ft.getExtensionMode())){
						IFileApi.ParentsInfo pi = gen.queryParentsInfo(dbFileId);
						if (null != pi){
							Object []oTmp = gen.queryTableFields(pi.getParentFileId(), TFile.class.getName(), TFile.name.getName());
							if (null !=oTmp && oTmp.length>0 && oTmp[0] instanceof String)
								llr.setCell(targetRow, f_parent_name,
										oTmp[0]
								);
						}
					}
				}else{
					llr.setCell(targetRow, f_name, null);
				}

				// Field name comes from the filetype of the row's own file, not the issue
				// filetype, so changes on other file types resolve too.
				if (null != fieldId)
					llr.setCell(targetRow, f_field_name, ft.getField(fieldId.longValue()).getName());

				Object histOldValue = dbRes.getCell(row, THistOpField.f_old_value);
				Object histNewValue = dbRes.getCell(row, THistOpField.f_new_value);
				
				// Stored history values are strings; the field converts each one to its response
				// form.
				Object oldValue = f==null?null:f.getHistoryResponseValue((String)histOldValue);
				llr.setCell(targetRow, f_old_value, oldValue);
				
				Object newValue = f==null?null:f.getHistoryResponseValue((String)histNewValue);
				llr.setCell(targetRow, f_new_value, newValue);
			}
		}
		return llr;
	}
	
	/**
	 * Appends one row for each child of parentId of type ft, marked as history type ht, skipping
	 * ids in idToIgnore. copyFileIdToCommentId makes the file id act as the comment id. The
	 * optional value columns are copied into old_value and new_value, for spent time the date and
	 * the minutes. These rows get no op id here.
	 */
	static void step_addCVR(LongListResponse rawFiles, Long parentId, Class ft, TransactionData.OP_TYPE ht, 
			List<Long> idToIgnore,
			boolean сopyFileIdToCommentId,
			IName oldValueColumn, IName newValueColumn)
	{
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(ft.getName());
		cvr.addColumn(FTFile.f_id);
		cvr.addColumn(FTFile.f_name);
		cvr.addColumn(FTFile.f_creator);
		cvr.addColumn(FTFile.f_created);
		cvr.addColumn(FTFile.f_descr);
		cvr.addColumn(FTFile.f_is_active);
		cvr.addColumn(FTFile.f_owner);
		if (null!=newValueColumn)
			cvr.addColumn(newValueColumn);
		if (null!=oldValueColumn)
			cvr.addColumn(oldValueColumn);

		cvr.addWhere(FTFile.f_is_active, 2);
		IFileApi.IGeneral gen=(IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		LongListResponse llr = gen.view(cvr);
		for (int row=0; row<llr.getRowsNumber();row++)
		{
			Long fileId = (Long) llr.getCell(row, TFile.id);
			if (null != idToIgnore && idToIgnore.contains(fileId))
				continue;
			// Rows are appended after whatever is already in rawFiles, so the index is taken
			// before addRow.
			int targetRow=rawFiles.getRowsNumber();
			rawFiles.addRow();
			rawFiles.setCell(targetRow, f_hist_type, ht.ordinal());
			rawFiles.setCell(targetRow, f_created, llr.getCell(row, FTFile.f_created));
			rawFiles.setCell(targetRow, f_creator, llr.getCell(row, FTFile.f_creator));
			rawFiles.setCell(targetRow, f_owner, llr.getCell(row, FTFile.f_owner));
			rawFiles.setCell(targetRow, f_file_id, fileId);
			if (сopyFileIdToCommentId)
				rawFiles.setCell(targetRow, f_comment_id, fileId);
			rawFiles.setCell(targetRow, f_name, llr.getCell(row, TFile.name));
			rawFiles.setCell(targetRow, f_descr, llr.getCell(row, TFile.descr));
			rawFiles.setCell(targetRow, f_ft_name, ft.getName());
			rawFiles.setCell(targetRow, f_is_active, llr.getCell(row, TFile.is_active));
			if (null!=newValueColumn)
				rawFiles.setCell(targetRow, f_new_value,
					llr.getCell(row, newValueColumn));
			if (null!=oldValueColumn)
				rawFiles.setCell(targetRow, f_old_value,
					llr.getCell(row, oldValueColumn));
		}
	}

	/**
	 * Steps run in a fixed order: the JSON folding must see only history rows, and op ids for the
	 * added rows are assigned last, after all rows exist.
	 */
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		CtxData cd = new CtxData();
		cd.req = req;
		cd.hm = HistoryMode.TASK;
		cd.userHistoryId = null;
		// User mode is chosen when argument 0 of the request yields currentUserHistory; the user
		// is then the current one rather than the request's parent.
		if (TFUtils.equals("currentUserHistory", req.getArg(0, "currentUserHistory", String.class, null)))
		{
			cd.userHistoryId = ICurrentUser.Helper.getCurrentUserID();
			cd.hm = HistoryMode.USER;
		}
		boolean isJsonFields = req.getColumns().contains(f_json_fields.getName());
		Long startFromCommentId = null;
		// The start-from header is read only for task history, and a value that is not a Long is
		// ignored.
		if (cd.hm.equals(HistoryMode.TASK)){
			Object o = req.getHeaders().get(HEADER_START_FROM_COMMENT_ID);
			if (null != o && o instanceof Long){
				startFromCommentId = (Long)o;
			}
		}
		if (isJsonFields)
			ctx.setIntfImplementor(marker_CalcJsonFields.class, new marker_CalcJsonFields());
        if (null != startFromCommentId)
			ctx.setIntfImplementor(marker_StartFromCommentId.class, startFromCommentId);

		List<Long> comments = new ArrayList<Long>();
		// Passing null applies no operation-type filter.
		LongListResponse rawFiles = step_dbFileHistory(cd, null, res.res.getColNames(), comments);
		if (isJsonFields)
			rawFiles = step_jsonFields(rawFiles);
		if (cd.hm.equals(HistoryMode.TASK)){
			// Comments already found in history operations are skipped here, and file ids are
			// copied into comment_id so descriptions and the start-from cut can find them.
			step_addCVR(rawFiles, req.getParentId(), FTComment.class, TransactionData.OP_TYPE.CREATE, comments, true, null, null);
			step_addCVR(rawFiles, req.getParentId(), FTAttachment.class, TransactionData.OP_TYPE.CREATE, null, false, null, null);
			step_addCVR(rawFiles, req.getParentId(), FTTMSpentTime.class, TransactionData.OP_TYPE.CREATE, null, false, FTTMSpentTime.f_spent_date, FTTMSpentTime.f_spent_minutes);
            step_missedOps(rawFiles);
		}
		for (int rowNum = 0; rowNum < rawFiles.getRowsNumber(); ++rowNum) {
			res.res.addRow(rawFiles, rowNum);
		}
	}

    /**
     * Drops every row before the first row whose comment_id equals the start id. For comment ids
     * [null, 5, null, 9] and start 5, rows 1 to 3 remain; if the id never appears, the result is
     * empty.
     */
    @Override
	public LongListResponse postProcessOrdered(Api ctx, CollectionViewRequest req, LongListResponse rawFiles) {
		Long startFromCommentId = (Long) ctx.queryIntfImplementor(marker_StartFromCommentId.class);
		if (null == startFromCommentId)
		    return rawFiles;
        LongListResponse res = new LongListResponse(rawFiles.getColNames());
        boolean found = false;
	    for (int rowNum = 0; rowNum < rawFiles.getRowsNumber(); ++rowNum) {
            if (!found)
                if (!TFUtils.equals(startFromCommentId, rawFiles.getCell(rowNum, f_comment_id)))
                    continue;
            found = true;
            res.addRow(rawFiles, rowNum);
        }
        return res;
	}

    /**
     * Gives an op id to every row that has a file id but none yet: the file's creation op id from
     * one batch query, or MISSED_OP_ID_BASE plus the file id when none is found.
     */
    private void step_missedOps(LongListResponse rawFiles) {
        THistOp.BL bl = new THistOp.BL();
        Set<Long> fileNoOpIds = new HashSet<Long>(rawFiles.getRowsNumber());
        for (int row=0; row<rawFiles.getRowsNumber();row++)
        {
            Long fId = ((Long)rawFiles.getCell(row, f_file_id));
            Long opId = ((Long) rawFiles.getCell(row, f_op_id));
            if (null != fId && null == opId) {
                fileNoOpIds.add(fId);
            }
        }
        // The database is queried only when at least one row lacks an op id.
        if (fileNoOpIds.size() > 0) {
            Map<Long, Long> opIds = bl.selectCreationOpIds(fileNoOpIds);
            for (int row=0; row<rawFiles.getRowsNumber();row++)
            {
                Long fId = ((Long)rawFiles.getCell(row, f_file_id));
                Long opId = ((Long) rawFiles.getCell(row, f_op_id));
                if (null != fId && null == opId) {
                    Long newOpId = opIds.get(fId);
                    if (null == newOpId)
                        newOpId = MISSED_OP_ID_BASE + fId;
                    rawFiles.setCell(row, f_op_id, newOpId);
                }
            }
        }
    }

}
