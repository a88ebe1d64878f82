/*
 * Builds a dataset of who is working on which task under the request's parent. Calc loads
 * assignable tasks from the CDOutline view into an in-memory MDS table, with one row per task. It
 * then gathers each task's users: inbox entries by default, or assignees plus assistants in mode
 * "a". Next it loads default roles, follows each task up to its initial task and finds the project
 * of both, which fills the ctx_* columns. convertToLLR then emits one response row per task-user
 * pair, while the static calcProject and calcInitialTaskId walk parent and supertask chains
 * through IGeneral.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.evtanix.wfp.TMyIssuesEntries;
import com.evtanix.wfp.intf.WFPBox;
import com.beldevex.mds.IMDSRow;
import com.beldevex.mds.MDS;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.FTFieldFunction.IFTFieldFunctionCtx;
import com.beldevex.server.plugins.kernel.ff.LFileName;
import com.beldevex.server.plugins.kernel.ff.LNamedDbIdName;
import com.beldevex.server.plugins.kernel.files.FTAssistant;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFile.State;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr.ExprIn;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.IFileApi.IMeta;
import com.beldevex.server.srvapi.filesystem.IFileApi.ParentsInfo;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.ListSplitter;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A custom dataset whose columns are the static FTF_ fields below; populateRawResponse hands each
 * request to a fresh Calc, so no per-request state lives on the dataset itself.
 */
public class CDWhoIsWorkingOnWhat extends DBOCustomDataset
{
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) {
		// Mode "a" switches to assignees-only: tasks with status -1 are loaded too, users come
		// from assignee and assistant records, and rows skip the IN_PROCESS state filter. A
		// missing or different mode keeps the default behaviour.
		boolean assigneesOnly = TFUtils.equals("a", req.getArg(0, "mode", String.class, null));
		Calc r = new Calc(req, assigneesOnly);
		res.res = r.calc();
	}
	
	/**
	 * The initial_task_* columns describe the task found by calcInitialTaskId and stay null when
	 * that method returns null.
	 */
	static public final FTF_FILETYPEREF f_initial_task_id = new FTF_FILETYPEREF("initial_task_id", FTFile.class);
	static public final FTF_FILETYPEREF f_initial_task_project_id = new FTF_FILETYPEREF("initial_task_project_id", FTFile.class);
	static public final FTF_NVARCHAR f_initial_task_project_name = new FTF_NVARCHAR("initial_task_project_name");
	static public final FTF_FILETYPEREF f_initial_task_type_id = new FTF_FILETYPEREF("initial_task_type_id", FTIssueSubtype.class);
	static public final FTF_INT f_initial_task_state = new FTF_INT("initial_task_state");
	static public final FTF_INT f_initial_task_severity = new FTF_INT("initial_task_severity");
	static public final FTF_INT f_initial_task_importance = new FTF_INT("initial_task_importance");
	static public final FTF_SYSTEMDATETIME f_initial_task_modified = new FTF_SYSTEMDATETIME("initial_task_modified"); 
	/**
	 * The task_* columns describe the assignable task itself, copied from the CDOutline view or
	 * derived from it in later Calc steps.
	 */
	static public final FTF_FILETYPEREF f_task_id = new FTF_FILETYPEREF("task_id", FTFile.class);
	static public final FTF_SYSTEMDATETIME f_task_created = new FTF_SYSTEMDATETIME("task_created"); 
	static public final FTF_FILETYPEREF f_task_project_id = new FTF_FILETYPEREF("task_project_id", FTFile.class);
	static public final FTF_NVARCHAR f_task_project_name = new FTF_NVARCHAR("task_project_name");
	static public final FTF_FILETYPEREF f_task_type_id = new FTF_FILETYPEREF("task_type_id", FTIssueSubtype.class);
	static public final FTF_INT f_task_state = new FTF_INT("task_state");
	static public final FTF_INT f_task_severity = new FTF_INT("task_severity");
	static public final FTF_INT f_task_importance = new FTF_INT("task_importance");
	static public final FTF_SYSTEMDATETIME f_task_modified = new FTF_SYSTEMDATETIME("task_modified");
	/**
	 * Holds the outline assignee in the work table, but convertToLLR overwrites it in every output
	 * row with the user of that task-user pair.
	 */
	static public final FTF_FILETYPEREF f_task_user_id = new FTF_FILETYPEREF("task_user_id", FTUser.class);
	static public final FTF_NVARCHAR f_task_user_email = new FTF_NVARCHAR("task_user_email");
	static public final FTF_NAMEDDBIDREF f_task_wf_status_id = new FTF_NAMEDDBIDREF("task_wf_status_id");
	static public final FTF_NVARCHAR f_task_wf_status_name = new FTF_NVARCHAR("task_wf_status_name");
	static public final FTF_NAMEDDBIDREF f_task_wf_id = new FTF_NAMEDDBIDREF("task_wf_id");
	static public final FTF_INT f_task_sum_spent = new FTF_INT("task_sum_spent");
	static public final FTF_INT f_task_sum_est = new FTF_INT("task_sum_est");
	static public final FTF_FILETYPEREF f_task_filetype_id = new FTF_FILETYPEREF("task_filetype_id", FTFiletype.class);
	static public final FTF_NVARCHAR f_task_user_name = new FTF_NVARCHAR("task_user_name");

	
	/**
	 * The ctx_* columns merge task and initial-task data: type and name come from the task,
	 * project prefers the initial task, and start and due times prefer the task.
	 */
	static public final FTF_FILETYPEREF f_ctx_type_id = new FTF_FILETYPEREF("ctx_type_id", FTIssueSubtype.class);
	static public final FTF_FILETYPEREF f_ctx_role_id = new FTF_FILETYPEREF("ctx_role_id", FTGroup.class);
	static public final FTF_NVARCHAR f_ctx_role_name = new FTF_NVARCHAR("ctx_role_name");
	
	static public final FTF_NVARCHAR f_ctx_task_name = new FTF_NVARCHAR("ctx_task_name");
	static public final FTF_FILETYPEREF f_ctx_project_id = new FTF_FILETYPEREF("ctx_project_id", FTFile.class);
	static public final FTF_NVARCHAR f_ctx_project_name = new FTF_NVARCHAR("ctx_project_name");
	
	/**
	 * Filled from the outline row first; calcCtxInitialFields copies the initial task's value only
	 * when this cell is still null.
	 */
	static public final FTF_SYSTEMDATETIME f_ctx_due_time = new FTF_SYSTEMDATETIME("ctx_due_time"); 
	static public final FTF_SYSTEMDATETIME f_ctx_start_time = new FTF_SYSTEMDATETIME("ctx_start_time"); 
	
	/**
	 * Sets up the dataset ACL through chained calls on the keys item0 and item1, then registers
	 * every declared column with read access for Everyone.
	 */
	public CDWhoIsWorkingOnWhat() {
		acl().addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ).
				drop("item0").addAccess("item1", ReservedKeys.GRP_TEAM_MEMBERS.getKey(), AccessType.READ).end();
		addColumn(f_initial_task_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_project_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_project_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_type_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_state).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_severity).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_importance).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_initial_task_modified).addAccessEnd(Groups.Everyone, AccessType.READ); 
		
		addColumn(f_task_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_project_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_project_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_type_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_state).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_severity).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_importance).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_modified).addAccessEnd(Groups.Everyone, AccessType.READ); 
		addColumn(f_task_user_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_wf_status_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_wf_status_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		

		addColumn(f_ctx_type_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_role_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_task_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_user_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_role_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		
		addColumn(f_task_wf_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_project_id).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_project_name).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_user_email).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_sum_est).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_sum_spent).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_start_time).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_ctx_due_time).addAccessEnd(Groups.Everyone, AccessType.READ);
		addColumn(f_task_created).addAccessEnd(Groups.Everyone, AccessType.READ);

		addColumn(f_task_filetype_id).addAccessEnd(Groups.Everyone, AccessType.READ);
	}
	
	/**
	 * Reads the column names from the filetype that the metadata API holds for this class, in its
	 * field order. Calc uses this list both as the MDS column set and, through getDsNamesAsArray,
	 * as the response header, so both share one order.
	 */
	static List<String> getDsNames() {
		IMeta meta = (IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(CDWhoIsWorkingOnWhat.class);
		List<String> res = new ArrayList<String>();
		for(IField f:ft.getFields()) {
			res.add(f.getName());
		}
		return res;
	}

	/**
	 * Returns the same fields as getDsNames but as IName objects, which convertToLLR iterates to
	 * copy a task row cell by cell into the response.
	 */
	static List<IName> getDsINames() {
		IMeta meta = (IMeta) ApiStack.getInterface(IMeta.class);
		IFiletype ft = meta.getFiletype(CDWhoIsWorkingOnWhat.class);
		List<IName> res = new ArrayList<IName>();
		for(IField f:ft.getFields()) {
			res.add(f);
		}
		return res;
	}
	
	/**
	 * Copies the names into an array, because the LongListResponse constructor in convertToLLR
	 * takes its column names that way.
	 */
	static String[] getDsNamesAsArray() {
		List<String> dsNames = getDsNames();
		String[] res = new String[dsNames.size()];
		int idx = 0;
		for( String s:dsNames) {
			res[idx++] = s;
		}
		return res;
	}

	/**
	 * Holds one request's state: m_tasks with a row per task, m_taskToUsersSet from task id to
	 * user ids, and m_defaultUserToRole. Its methods read cells written by earlier ones, so they
	 * run only in the order calc() fixes.
	 */
	static class Calc {
		/**
		 * Its column set is fixed in the constructor from getDsNames, so every setCell below
		 * addresses a column of this dataset.
		 */
		MDS m_tasks = new MDS();
		private final CollectionViewRequest m_cvr;
		private final boolean m_assigneesOnly;

		public Calc(CollectionViewRequest cvr, boolean assigneesOnly) {
			m_cvr = cvr;
			m_assigneesOnly = assigneesOnly;
			m_tasks.appendNames(getDsNames());
		}
		/**
		 * calcTaskFields must come first, since every later step iterates m_tasks.
		 * calcCtxInitialFields must precede calcProjects, which reads f_initial_task_id.
		 * calcDefaultRoles must precede convertToLLR, whose getRoleById consults the default map.
		 */
		public LongListResponse calc() {
			calcTaskFields();
			if(!m_assigneesOnly) {
				calcUsers();
			}
			else {
				calcAssignees();
			}
			calcDefaultRoles();
			calcCtxInitialFields();
			calcProjects();
			cleanCtxInitialFields();
			return convertToLLR();
		}

		/**
		 * Assignees-only user source: each task's own assignee, plus assistant children whose type
		 * is 0. Both are merged through addUserToTask, so duplicates and null ids are dropped.
		 */
		public void calcAssignees() {
			for (IMDSRow r:m_tasks) {
				Long issueId = (Long)m_tasks.getCell(r, f_task_id);
				Long assigneeId = (Long)m_tasks.getCell(r, f_task_user_id);
				addUserToTask(issueId, assigneeId);
			}
			
			// Every task id in the table becomes a parent id for the assistant lookup below.
			List<Long> parentIds = new ArrayList<Long>();
			for (IMDSRow r:m_tasks) {
				parentIds.add((Long)m_tasks.getCell(r, f_task_id));
			}
			
			List<IName> cols = new ArrayList<IName>();
			cols.add(FTAssistant.f_assistant_id);
			cols.add(FTAssistant.f_type);
			
			// ListSplitter with size 100 feeds the ids to getChildsByParents in sublists instead
			// of as one list.
			ListSplitter ls = new ListSplitter(parentIds, 100);
			TFile.BL bl = new TFile.BL();
			for(List idsSub: ls) {
				// Only the assistant id and type columns are requested; the parent id read below
				// tells which task each assistant row belongs to.
				LongListResponse llr = bl.getChildsByParents(idsSub, FTAssistant.TAssistant.class.getName(), cols);
				for( int i=0;i<llr.getRowsNumber();++i) {
					Integer type = (Integer)llr.getCell(i, FTAssistant.f_type); 
					Long userId = (Long)llr.getCell(i, FTAssistant.f_assistant_id);
					Long issueId = (Long) llr.getCell(i, TCollection.parent_id);
					// An assistant row counts only when its type equals 0 and both the user id and
					// the task id are present.
					if(
							TFUtils.equals(0, type) 
							&&
							null != userId
							&&
							null != issueId
					) {
						addUserToTask(issueId, userId);
					}
				}
			}
		}
		/**
		 * For each row this resolves the project of the task and of its initial task, then picks
		 * the ctx project. For example, task 7 under project 20 whose initial task 4 sits under
		 * project 30 gets ctx_project_id 30. A null initial_task_id yields a null initial project
		 * through calcProject's null check, so ctx falls back to 20.
		 */
		private void calcProjects() {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			for(IMDSRow r:m_tasks) {
				Long tid = (Long)m_tasks.getCell(r, f_task_id);
				Long task_pid = CDWhoIsWorkingOnWhat.calcProject(gen, tid);
				m_tasks.setCell(r, f_task_project_id, task_pid);
				// The name is resolved right after the id, so the id and name columns always
				// describe the same project.
				m_tasks.setCell(r, f_task_project_name, gen.getName(task_pid));
				tid = (Long)m_tasks.getCell(r, f_initial_task_id);
				Long initial_pid = CDWhoIsWorkingOnWhat.calcProject(gen, tid);
				m_tasks.setCell(r, f_initial_task_project_id, initial_pid);
				m_tasks.setCell(r, f_initial_task_project_name, gen.getName(initial_pid));
				
				Long ctx_pid = (null!=initial_pid) ? initial_pid : task_pid;
				m_tasks.setCell(r, f_ctx_project_id, ctx_pid);
				m_tasks.setCell(r, f_ctx_project_name, gen.getName(ctx_pid));
				
			}
		}
		/**
		 * Emits the final response with one row per task-user pair. Tasks with no users in
		 * m_taskToUsersSet are dropped. In the default mode, pairs are also dropped unless the
		 * task state is in IN_PROCESS.
		 */
		private LongListResponse convertToLLR() {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
			LongListResponse llr = new LongListResponse(getDsNamesAsArray());
			int row = -1;
			List<IName> dsNames = getDsINames();
			IFiletype www = meta.getFiletype(CDWhoIsWorkingOnWhat.class);
			final LFileName lRoleName = new LFileName();
			// Supplies f_ctx_role_id, this dataset's filetype and the request parent, so that
			// lRoleName is initialised for the role column before it turns role ids into names.
			IFTFieldFunctionCtx ctx = new IFTFieldFunctionCtx() {
				
				@Override
				public IField getField() {
					return f_ctx_role_id;
				}
				
				@Override
				public IFiletype getFiletype() {
					return www;
				}
				
				@Override
				public Long getParentId() {
					return m_cvr.getParentId();
				}
				
				@Override
				public Map<String, Object> getParams() {
					return UPMap.empty();
				}
			};
			lRoleName.initFt(ctx);
			for(IMDSRow r:m_tasks) {
				// A task that gained no users from calcUsers or calcAssignees has no map entry and
				// produces no output row.
				Set<Long> users = m_taskToUsersSet.get(m_tasks.getCell(r, f_task_id));
				Long taskId = (Long)m_tasks.getCell(r, f_task_id);
				if(null == users) {
					continue;
				}
					
				// The task row in m_tasks is shared by all of its users; the cells below are
				// overwritten per user before the copy, so each output row carries that user's
				// values.
				for(Long userId:users) {
					if(null != userId ) {
						String userName = gen.getName(userId);
						Object[] userValues = gen.queryTableFields(userId, TUser.class.getName(), FTUser.f_email.getName());
						// The email stays null when queryTableFields returns null; otherwise it is
						// the first and only requested field.
						String userEmail = (String)(userValues==null?null:userValues[0]);

						m_tasks.setCell(r, f_task_user_name, userName);
						m_tasks.setCell(r, f_task_user_email, userEmail);
					}
					String ctx_taskName = gen.getName((Long)m_tasks.getCell(r, f_task_id));
					m_tasks.setCell(r, f_ctx_task_name, ctx_taskName );
					// The role comes from the default team-member map first, and otherwise from a
					// team-member lookup under the task itself.
					Long ctx_role_id = getRoleById(taskId, userId);
					String ctx_role_name = (String)lRoleName.getSoapValue(ctx, ctx_role_id);
					m_tasks.setCell(r, f_ctx_role_id, ctx_role_id);
					m_tasks.setCell(r, f_ctx_role_name, ctx_role_name);
					
					State st = State.fromDbValue(m_tasks.getCell(r, f_task_state));
					// In the default mode, only tasks whose state maps into State.IN_PROCESS are
					// emitted. Assignees-only mode emits every pair, including the extra status
					// loaded in calcTaskFields.
					if(m_assigneesOnly || State.IN_PROCESS.contains(st)) {
						llr.addRow(); ++row;
						for(IName n:dsNames) {
							copyTo(r, n, llr, row);
						}
						// Written after the column copy so that the pair's user replaces the
						// outline assignee that copyTo placed in task_user_id.
						llr.setCell(row, f_task_user_id, userId);
					}
				}
			}
			return llr;
		}

		/**
		 * Copies one cell by column name; it relies on m_tasks and llr sharing the same dataset
		 * column names.
		 */
		private void copyTo(IMDSRow r, IName col, LongListResponse llr, int row) {
			Object val = m_tasks.getCell(r, col);
			llr.setCell(row, col, val);
		}

		void addCol(CollectionViewRequest cvr, IName col) {
			cvr.addColumn(col.getName());
		}
		
		/**
		 * Loads the assignable tasks under the request parent through a CDOutline view, with the
		 * args "P" and "1" passed as given. Each result row becomes an MDS row. Columns not set
		 * here stay null until later steps fill them.
		 */
		public void calcTaskFields() {
			IGeneral gen = (IGeneral) ApiStack.getInterface(IGeneral.class);
			CollectionViewRequest cvr = new CollectionViewRequest();
			cvr.setParentId(m_cvr.getParentId());
			cvr.setTarget(CDOutline.class.getName());
			cvr.getArgs().add("P");
			cvr.getArgs().add("1");
			addCol( cvr, CDOutline.f_name);
			addCol( cvr, CDOutline.f_id);
			addCol( cvr, CDOutline.f_issue_subtype_id);
			addCol( cvr, CDOutline.f_status);
			addCol( cvr, CDOutline.f_severity);
			addCol( cvr, CDOutline.f_importance);
			addCol( cvr, CDOutline.f_modified);
			addCol( cvr, CDOutline.f_assignee_id);
			addCol( cvr, CDOutline.f_can_be_assigned);
			addCol( cvr, CDOutline.f_wf_status_id);
			addCol( cvr, CDOutline.f_wf_id);
			addCol( cvr, CDOutline.f_sum_est);
			addCol( cvr, CDOutline.f_sum_spent);
			addCol( cvr, CDOutline.f_created);
			addCol( cvr, CDOutline.f_start_datetime);
			addCol( cvr, CDOutline.f_due_datetime);
			addCol( cvr, CDOutline.f_filetype_id);
			
			// Asks the view to compute a named value from wf_status_id into a result column called
			// task_wf_status_name, which the copy loop reads back under that same name.
			cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_wf_status_id.getName(), LNamedDbIdName.class.getName(), f_task_wf_status_name.getName()));

			// Only outline entries with can_be_assigned equal to 1 are returned.
			cvr.getWhere().put(CDOutline.f_can_be_assigned.getName(), 1);
			ExprIn statusIn;
			// The default mode accepts statuses 0 and 1; assignees-only mode also accepts -1.
			if(!m_assigneesOnly)
				statusIn = new ExprIn(FTFile.f_status.getName(), new Object[] {0, 1});
			else
				statusIn = new ExprIn(FTFile.f_status.getName(), new Object[] {-1, 0, 1});
			cvr.getWhereExprs().add(statusIn);
			LongListResponse llr = gen.view(cvr);
			for(int i=0;i<llr.getRowsNumber();++i) {
				IMDSRow row = m_tasks.appendNullRow();
				m_tasks.setCell(row, f_task_id, llr.getCell(i, CDOutline.f_id));
				m_tasks.setCell(row, f_task_type_id, llr.getCell(i, CDOutline.f_issue_subtype_id));
				// Left null here on purpose; calcProjects fills it once the initial tasks are
				// known.
				m_tasks.setCell(row, f_task_project_id, null);
				m_tasks.setCell(row, f_task_state, llr.getCell(i, CDOutline.f_status));
				m_tasks.setCell(row, f_task_severity, llr.getCell(i, CDOutline.f_severity));
				m_tasks.setCell(row, f_task_importance, llr.getCell(i, CDOutline.f_importance));
				m_tasks.setCell(row, f_task_modified, llr.getCell(i, CDOutline.f_modified));
				m_tasks.setCell(row, f_task_user_id, llr.getCell(i, CDOutline.f_assignee_id));
				m_tasks.setCell(row, f_task_wf_status_id, llr.getCell(i, CDOutline.f_wf_status_id));
				m_tasks.setCell(row, f_task_wf_status_name, llr.getCell(i, f_task_wf_status_name));
				m_tasks.setCell(row, f_task_wf_id, llr.getCell(i, CDOutline.f_wf_id));
				m_tasks.setCell(row, f_task_sum_est, llr.getCell(i, CDOutline.f_sum_est));
				m_tasks.setCell(row, f_task_sum_spent, llr.getCell(i, CDOutline.f_sum_spent));
				m_tasks.setCell(row, f_task_created, llr.getCell(i, CDOutline.f_created));
				m_tasks.setCell(row, f_ctx_start_time, llr.getCell(i, CDOutline.f_start_datetime));
				m_tasks.setCell(row, f_ctx_due_time, llr.getCell(i, CDOutline.f_due_datetime));
				m_tasks.setCell(row, f_task_filetype_id, llr.getCell(i, CDOutline.f_filetype_id));
			}
		}
		
		/**
		 * User ids are kept as a set per task, so the same user found twice for a task, for
		 * example as assignee and as assistant, still yields one output row.
		 */
		Map<Long, Set> m_taskToUsersSet = new HashMap<Long, Set>();
		
		/**
		 * Null task or user ids are ignored, so the map never holds null keys or members.
		 */
		void addUserToTask(Long taskId, Long userId) {
			if( null == taskId) return;
			if( null == userId) return;
			Set users = m_taskToUsersSet.get(taskId);
			if (null == users) {
				users = new HashSet();
				m_taskToUsersSet.put(taskId, users);
			}
			users.add(userId);
		}
		
		/**
		 * Default user source: task-user entries from TMyIssuesEntries, fetched for the table's
		 * task ids in sublists of 100 through ListSplitter.
		 */
		public void calcUsers() {
			List<Long> ids = new ArrayList<Long>();
			for(IMDSRow r:m_tasks) {
				ids.add((Long)m_tasks.getCell(r, f_task_id));
			}
				
			ListSplitter ls = new ListSplitter(ids, 100);
			TMyIssuesEntries.BL bl = new TMyIssuesEntries.BL();
			WFPBox inbox = new WFPBox.Inbox();
			for(List idsSub:ls) {
				List<TMyIssuesEntries.MIE> datumn = bl.selectByIssueIds(idsSub);
				for(TMyIssuesEntries.MIE data: datumn) {
					// Keeps only entries whose box matches the inbox box index; entries in any
					// other box are skipped.
					if( !TFUtils.equals(inbox.getBoxIdx(), data.getBox()) ) continue;
					addUserToTask(data.getIssueId(), data.getUsrId());
				}
				
			}
		}
		

		/**
		 * Maps a user id to the group id listed for that user in the team members at the request
		 * parent; getRoleById consults it before querying per task.
		 */
		Map<Long, Long> m_defaultUserToRole = new HashMap<Long, Long>();  
		public void calcDefaultRoles() {
			IGeneral gen = (IGeneral) ApiStack.getInterface(IGeneral.class);
			CollectionViewRequest cvr = new CollectionViewRequest();
			cvr.setParentId(m_cvr.getParentId());
			cvr.setTargetClass(ContextTeamMembers.class);
			cvr.addColumn(ContextTeamMembers.f_user_id);
			cvr.addColumn(ContextTeamMembers.f_group_id);
			// Cells are read by index 0 and 1 below, which relies on the user id and group id
			// columns being added in that order.
			LongListResponse llr = gen.view(cvr);
			for(int row=0;row<llr.getRowsNumber();++row) {
				// If a user appears more than once, the last row read wins, because put replaces
				// the earlier group.
				m_defaultUserToRole.put((Long)llr.getCell(row, 0), (Long)llr.getCell(row, 1));
			}
		}
		
		/**
		 * Returns the user's default role if calcDefaultRoles found one. Otherwise it queries the
		 * team members under fileId, filtered to this user, and returns the group id of the first
		 * row, or null when there are no rows. For example, a user absent from the parent's team
		 * but listed under task 9 gets task 9's group.
		 */
		Long getRoleById(Long fileId, Long userId) {
			Long res = m_defaultUserToRole.get(userId);
			if(null != res)
				return res;

			IGeneral gen = (IGeneral) ApiStack.getInterface(IGeneral.class);
			CollectionViewRequest cvr = new CollectionViewRequest();
			cvr.setParentId(fileId);
			cvr.setTarget(ContextTeamMembers.class.getName());
			cvr.getColumns().add(ContextTeamMembers.f_user_id.getName());
			cvr.getColumns().add(ContextTeamMembers.f_group_id.getName());
			cvr.getWhere().put(ContextTeamMembers.f_user_id.getName(), userId);
			LongListResponse llr = gen.view(cvr);
			if (llr.getRowsNumber() > 0)
				return (Long)llr.getCell(0, 1);
			return null;
		}
		
		/**
		 * For each task it copies the type into ctx_type_id, stores the task name, and, when an
		 * initial task exists, copies that task's type, state, severity, importance and modified
		 * time. It copies start and due times only into empty ctx cells.
		 */
		public void calcCtxInitialFields() {
			IGeneral gen = (IGeneral) ApiStack.getInterface(IGeneral.class);
			IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
			IFiletype www = meta.getFiletype(CDWhoIsWorkingOnWhat.class);
			final LFileName lRoleName = new LFileName();
			IFTFieldFunctionCtx ctx = new IFTFieldFunctionCtx() {
				
				@Override
				public IField getField() {
					return f_ctx_role_id;
				}
				
				@Override
				public IFiletype getFiletype() {
					return www;
				}
				
				@Override
				public Long getParentId() {
					return m_cvr.getParentId();
				}
				
				@Override
				public Map<String, Object> getParams() {
					return UPMap.empty();
				}
			};
			lRoleName.initFt(ctx);
			for(IMDSRow r:m_tasks) {
				Long taskId= (Long)m_tasks.getCell(r, f_task_id);
				m_tasks.setCell(r, f_ctx_type_id, m_tasks.getCell(r, f_task_type_id));
				String ctx_taskName = gen.getName((Long)m_tasks.getCell(r, f_task_id));
				m_tasks.setCell(r, f_ctx_task_name, ctx_taskName );
				// This can throw EPathCycle if the supertask chain loops; the exception is not
				// caught here, so it ends the whole calculation.
				Long initialId = calcInitialTaskId(gen, taskId);
				if( null != initialId ) {
					// The fields are requested in a fixed order, and the idx reads below must
					// follow that same order: five initial_* values, then start, then due.
					Object[] res = gen.getFileFields(initialId, FTFile.f_issue_subtype_id, FTFile.f_status, FTFile.f_severity, FTFile.f_importance, FTFile.f_modified, FTFile.f_start_datetime, FTFile.f_due_datetime );
					m_tasks.setCell(r, f_initial_task_id, initialId);
					int idx=0;
					m_tasks.setCell(r, f_initial_task_type_id, res[idx++]);
					m_tasks.setCell(r, f_initial_task_state, res[idx++]);
					m_tasks.setCell(r, f_initial_task_severity, res[idx++]);
					m_tasks.setCell(r, f_initial_task_importance, res[idx++]);
					m_tasks.setCell(r, f_initial_task_modified, res[idx++]);
					// When the task already has a start time, idx still advances, so the due time
					// is read from its own position in res.
					if(null == m_tasks.getCell(r, f_ctx_start_time))
						m_tasks.setCell(r, f_ctx_start_time, res[idx++]);
					else
						idx++;
					if(null == m_tasks.getCell(r, f_ctx_due_time))
						m_tasks.setCell(r, f_ctx_due_time, res[idx++]);
					else
						idx++;
				}
					
			}
		}

		public void cleanCtxInitialFields() {
			//TODO clean ids, if Project or ctx_type not required
		}
	}
	
	/**
	 * Thrown by calcInitialTaskId when a task id repeats while walking up, with the start task and
	 * the repeated id in the message.
	 */
	static public class EPathCycle extends RuntimeException {
		public EPathCycle(Long taskId, Long cycledId) {
			super("Cycle in path, start taskId="+taskId+" stuck on: "+cycledId);
		}
	}
	
	/**
	 * Climbs the parent chain from taskId and returns the first parent id that is in the stop set,
	 * or whose parent's collection filetype, as reported by queryParentsInfo, is FTProject. A null
	 * taskId returns null without any query.
	 */
	public static Long calcProject(IGeneral gen, Long taskId) {
		if(null == taskId) return null;
		Long cur = taskId;
		Set<Long> sections = new HashSet<Long>();
		// The reserved section keys act as stop points, so a task outside any project resolves to
		// the section or root that holds it.
		sections.add(ReservedKeys.PUBLIC_SECTION.getKey());
		sections.add(ReservedKeys.PROJECT_ROOT.getKey());
		sections.add(ReservedKeys.ROOT.getKey());
		sections.add(ReservedKeys.GROUND.getKey());
		
		// The current user's id is a stop point too, so a chain under that user's own node ends
		// there.
		sections.add(SrvApiAlgs.getICurrentUser().getCurrentUserID());
		
		while(true) {
			ParentsInfo pi = gen.queryParentsInfo(cur);
			ParentsInfo pi2 = gen.queryParentsInfo(pi.getParentFileId());
			IMeta meta = (IMeta) ApiStack.getInterface(IMeta.class);
			IFiletype ft = meta.getFiletype(pi2.getCollectionType());
			// The check uses the filetype from the parent's own ParentsInfo, so the returned id is
			// the parent, never cur.
			if (ft.getName().equals(FTProject.class.getName())||sections.contains(pi.getParentFileId()))
				return pi.getParentFileId();
			cur = pi.getParentFileId();
		}
	}
	
	/**
	 * Finds the topmost task above taskId. Supertask links are followed first, and when a task has
	 * none, the walk climbs to its parent while the parent's collection filetype has
	 * FF_CAN_BE_ASSIGNED. It returns null when the walk never leaves taskId. For example, task 5
	 * with supertask 3, where 3 has no supertask and a parent without the flag, returns 3.
	 */
	public static Long calcInitialTaskId(IGeneral gen, Long taskId)
	{
		Set<Long> processed = new HashSet<Long>();
		if(null == taskId) return null;
		Long cur = taskId;
		while(true) {
			// Every visited id is recorded, so a loop in the supertask or parent links raises
			// EPathCycle instead of spinning forever.
			if(processed.contains(cur))
				throw new EPathCycle(taskId, cur);
			processed.add(cur);
			Long superTaskId;
			
			// The supertask link takes priority over the parent chain; the parent is examined only
			// when this field is null.
			superTaskId = (Long)gen.getFileFields(cur, FTFile.f_supertask_id)[0];
			if (superTaskId != null) {
				cur = superTaskId;
				continue;
			}
			
			ParentsInfo pi = gen.queryParentsInfo(cur);
			ParentsInfo pi2 = gen.queryParentsInfo(pi.getParentFileId());
			IMeta meta = (IMeta) ApiStack.getInterface(IMeta.class);
			IFiletype ft = meta.getFiletype(pi2.getCollectionType());
			// keep climbing while the parent's collection filetype carries flag 64
			if(ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED)) {
				cur = pi.getParentFileId();
			} else {
				// Comparing against the start id turns "no higher task found" into null, which
				// callers use to leave the initial_* columns empty.
				return taskId.equals(cur)?null:cur;
			}
		}
	}
	
}
