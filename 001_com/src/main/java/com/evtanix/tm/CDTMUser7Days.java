/*
 * Builds a seven-day activity grid for the current user, with one row per task and columns day1 to
 * day7, each holding a JSON-serialized TMDataCell for that date. The request supplies the first
 * day and a time zone. Calc gathers the user's spent-time records for the seven days, then adds
 * activity flags from the user's task history in the same time window. It then writes one row per
 * task touched. Both collecting passes store into a shared task-to-date-to-cell map through
 * getCell, which the last pass reads, so the three steps must run in that order.
 */
package com.evtanix.tm;

import com.evtanix.history.CDHistTaskActivity;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.CDWhoIsWorkingOnWhat;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class CDTMUser7Days extends DBOCustomDataset {
	
	/**
	 * Width of the window; the date range in calc_tasks and the millisecond range in calc_history
	 * both derive from it, while the day columns are fixed at seven.
	 */
	public final static int NUM_OF_DAYS = 7;
	public final static FTF_FILETYPEREF f_project_id = new FTF_FILETYPEREF("project_id", FTFile.class) ;
	/**
	 * Always written as 0 by calc_res.
	 */
	public final static FTF_INT f_level = new FTF_INT("level") ;
	public final static FTF_FILETYPEREF f_task_id = new FTF_FILETYPEREF("task_id", FTFile.class) ;
	/**
	 * Each day column holds a TMDataCell as JSON, or stays unset when the task has no cell on that
	 * date.
	 */
	public final static FTF_NVARCHAR f_day1 = new FTF_NVARCHAR("day1") ;
	public final static FTF_NVARCHAR f_day2 = new FTF_NVARCHAR("day2") ;
	public final static FTF_NVARCHAR f_day3 = new FTF_NVARCHAR("day3") ;
	public final static FTF_NVARCHAR f_day4 = new FTF_NVARCHAR("day4") ;
	public final static FTF_NVARCHAR f_day5 = new FTF_NVARCHAR("day5") ;
	public final static FTF_NVARCHAR f_day6 = new FTF_NVARCHAR("day6") ;
	public final static FTF_NVARCHAR f_day7 = new FTF_NVARCHAR("day7") ;
	
	public CDTMUser7Days() {
		// Readable by GRP_USERS; the rows still belong to the caller alone, since both queries use
		// the current user id.
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_USERS.getKey()), Consts.AccessType.READ).end();
		addColumnForEveryone(f_project_id);
		addColumnForEveryone(f_level);
		addColumnForEveryone(f_task_id);
		addColumnForEveryone(f_day1);
		addColumnForEveryone(f_day2);
		addColumnForEveryone(f_day3);
		addColumnForEveryone(f_day4);
		addColumnForEveryone(f_day5);
		addColumnForEveryone(f_day6);
		addColumnForEveryone(f_day7);
	}
	
	/**
	 * Per-task container of date cells; taskId must not be null since it is unboxed, and the
	 * constructor resolves the parent file once, at creation.
	 */
	static class DataTask {
		final long taskId;
		final long parentId;
		int level;

		public DataTask(Long taskId) {
			this.taskId = taskId;
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			parentId = gen.getParentsInfo(taskId).getParentFileId();
		}

		/**
		 * Date integer, as produced by YMD, mapped to the cell that accumulates that day's spent
		 * time and activity.
		 */
		Map<Integer, TMDataCell> m_dateToCell = new HashMap<Integer, TMDataCell> ();
	}
	
	
	/**
	 * Holds one computation; use a new instance per request, since m_idToTask keeps accumulating
	 * across calls.
	 */
	class Calc {

		private final CollectionViewRequest m_req;
		private final CustomDataset.RawResponse m_res;
		/**
		 * Filled by calc_tasks and calc_history through getCell and read by calc_res; as a HashMap
		 * it gives no defined row order.
		 */
		Map<Long, DataTask> m_idToTask = new HashMap<Long, DataTask>();
		private final int m_startYmd;
		private final Long m_startMillis;
		private final DateTimeZone m_dtz;
		IFileApi.IGeneral m_gen; 
		private long m_endMillis;
		private IFileApi.IMeta m_meta;
		

		public Calc(CollectionViewRequest req, CustomDataset.RawResponse res, int startYmd, DateTimeZone dtz) {
			m_req = req; m_res = res;
			m_startYmd = startYmd;
			// The window runs from the start of startYmd in dtz to the start of the day seven days
			// later, e.g. start day S gives S 00:00 up to S+7 00:00.
			m_startMillis = YMD.integerToDateTime(startYmd, dtz).getMillis();
			m_endMillis = YMD.integerToDateTime(YMD.plusDays(startYmd, NUM_OF_DAYS), dtz).getMillis();
			m_dtz = dtz;
			m_gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			m_meta = ApiStack.getInterface(IFileApi.IMeta.class);
		}


		void calc() {
			// Order matters: calc_res emits only tasks already entered by the two collecting
			// passes.
			calc_tasks();
			calc_history();
			calc_res();
		}
		
		/**
		 * Credits an activity on a child file, such as a comment or attachment, to its parent file
		 * on the child's creation date in dtz. This happens only when the collection type reported
		 * for that parent can be assigned; otherwise nothing is recorded.
		 */
		void flagToParentIfAssignable(long fileId, long created, int flag) {
			IFileApi.ParentsInfo pi = m_gen.getParentsInfo(fileId);
			IFileApi.ParentsInfo pi2 = m_gen.getParentsInfo(pi.getParentFileId());
			
			// only parents whose collection filetype carries flag 64 get the activity
			IFiletype ftParent2 = m_meta.getFiletype(pi2.getCollectionType());
			if(!ftParent2.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED)) {
				return;
			}
			
			long taskId = pi.getParentFileId();
			TMDataCell cell = getCell(taskId, YMD.millisToInteger(created, m_dtz)); 
			cell.addUserActivity(flag);
		}


		/**
		 * Reads the current user's task history created within the window and turns each event
		 * into an activity flag on a task cell.
		 */
		private void calc_history() {
			CollectionViewRequest cvr = new CollectionViewRequest();
			cvr.setParentId(ICurrentUser.Helper.getCurrentUserID());
			cvr.setTargetClass(CDHistTaskActivity.class);
			cvr.addColumn(CDHistTaskActivity.f_hist_type);
			cvr.addColumn(CDHistTaskActivity.f_created);
			cvr.addColumn(CDHistTaskActivity.f_file_id);
			cvr.addColumn(CDHistTaskActivity.f_comment_id);
			cvr.addColumn(CDHistTaskActivity.f_ft_name);
			cvr.addColumn(CDHistTaskActivity.f_json_fields);
			cvr.getArgs().add("currentUserHistory");
			WhereExpr.ExprBetween сreatedBetween = new WhereExpr.ExprBetween(
					CDHistTaskActivity.f_created.getName(),
					m_startMillis,
					m_endMillis);
			cvr.getWhereExprs().add(сreatedBetween);
			LongListResponse hist = m_gen.view(cvr);
			IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
			for (int row = 0; row < hist.getRowsNumber(); row++) {
				int iht = (Integer) hist.getCell(row, CDHistTaskActivity.f_hist_type);
				// hist_type is used as an OP_TYPE ordinal; a value outside its range throws.
				TransactionData.OP_TYPE ot = TransactionData.OP_TYPE.values()[iht];
				long fileId = (Long) hist.getCell(row, CDHistTaskActivity.f_file_id);
				String ftName = (String) hist.getCell(row, CDHistTaskActivity.f_ft_name);
				long created = (Long) hist.getCell(row, CDHistTaskActivity.f_created);
				// A created comment (2) or attachment (4) credits its parent, a created file of an
				// assignable type (16) credits itself, and either kind of transition (1) credits
				// the file itself; other operations are ignored.
				if(TransactionData.OP_TYPE.CREATE.equals(ot)) {
					int flag = 0;
					if(TFUtils.equals(ftName, FTComment.class.getName())) {
						flag = 2;
						flagToParentIfAssignable(fileId, created, flag);
					} else if(TFUtils.equals(ftName, FTAttachment.class.getName())) {
						flag = 4;
						flagToParentIfAssignable(fileId, created, flag);
					} else {
						IFiletype ft = meta.getFiletype(ftName);
						if(ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED)) {
							flag = 16;
							TMDataCell cell = getCell(fileId, YMD.millisToInteger(created, m_dtz));
							cell.addUserActivity(flag);
						}
					}
				} else if(TransactionData.OP_TYPE.TRANSITION.equals(ot) || TransactionData.OP_TYPE.E_TRANSITION.equals(ot)) {
					TMDataCell cell = getCell(fileId, YMD.millisToInteger(created, m_dtz));
					cell.addUserActivity(1);
				}
			}
		}

		/**
		 * Writes one row per collected task, with its project and each date cell placed in the
		 * column for that date.
		 */
		private void calc_res() {
			Map<Integer, FTF_FIELD> dateToColumn = new HashMap<>();
			// Example: with startYmd S, a cell dated plusDays(S, 3) lands in day4.
			dateToColumn.put(YMD.plusDays(m_startYmd, 0), f_day1);
			dateToColumn.put(YMD.plusDays(m_startYmd, 1), f_day2);
			dateToColumn.put(YMD.plusDays(m_startYmd, 2), f_day3);
			dateToColumn.put(YMD.plusDays(m_startYmd, 3), f_day4);
			dateToColumn.put(YMD.plusDays(m_startYmd, 4), f_day5);
			dateToColumn.put(YMD.plusDays(m_startYmd, 5), f_day6);
			dateToColumn.put(YMD.plusDays(m_startYmd, 6), f_day7);
			LongListResponse res = m_res.res;
			int row = -1;
			for(Long taskId: m_idToTask.keySet()) {
				DataTask dtask = m_idToTask.get(taskId);
				row++;
				res.addRow();
				Long projectId = CDWhoIsWorkingOnWhat.calcProject(m_gen, taskId);
				res.setCell(row, f_project_id, projectId);
				res.setCell(row, f_task_id, taskId);
				res.setCell(row, f_level, 0);
				for(Integer date: dtask.m_dateToCell.keySet()) {
					FTF_FIELD f = dateToColumn.get(date);
					// A cell whose date falls outside the seven mapped days gets no column and is
					// left out.
					if(null == f)
						continue;
					TMDataCell cell = dtask.m_dateToCell.get(date);
					if(null==cell)
						continue;
					String sCell = StringSerializer.Object2JSON(cell);
					res.setCell(row, f, sCell);
				}
			}
		}

		/**
		 * Creates the task entry and the date cell on first use, so repeated calls for the same
		 * task and date return and accumulate into the same cell.
		 */
		TMDataCell getCell(Long taskId, Integer date) {
			DataTask dtask = m_idToTask.get(taskId);
			if(null == dtask) {
				dtask = new DataTask(taskId);
				m_idToTask.put(taskId, dtask);
			}
			TMDataCell res = dtask.m_dateToCell.get(date);
			if(null == res) {
				res = new TMDataCell();
				dtask.m_dateToCell.put(date, res);
			}
			return res;
		}

		private void calc_tasks() {
			// endDate is startYmd plus six, the last of the seven days.
			int endDate = YMD.plusDays(m_startYmd, NUM_OF_DAYS - 1);
			Long u = ICurrentUser.Helper.getCurrentUserID();
			FTTMSpentTime.BL bl = new FTTMSpentTime.BL();
			LongListResponse llr = bl.getActiveRecsByUserInterval(u, m_startYmd, endDate);
			for (int row = 0; row < llr.getRowsNumber(); row++) {
				Integer date = (Integer) llr.getCell(row, FTTMSpentTime.f_spent_date);
				int minutes = (Integer) llr.getCell(row, FTTMSpentTime.f_spent_minutes);
				Long spentId = (Long) llr.getCell(row, FTFile.f_id);
				Integer spentIntervalStart= (Integer) llr.getCell(row, FTTMSpentTime.f_spent_interval_start);
				Integer spentIntervalEnd= (Integer) llr.getCell(row, FTTMSpentTime.f_spent_interval_end);

				// A spent record whose parents cannot be queried is skipped; otherwise its parent
				// file is the task it counts toward.
				IFileApi.ParentsInfo pi = m_gen.queryParentsInfo(spentId);
				if(null == pi)
					continue;
				Object[] createdField = m_gen.getFileFields(spentId, FTFile.f_created);
				// The creation time is null when getFileFields returns no value.
				Long created = createdField.length > 0 ? (Long) createdField[0] : null;
				Long taskId = pi.getParentFileId();
				TMDataCell cell = getCell(taskId, date);
				// Minutes are summed per task and date, and the record itself is kept in the
				// cell's spent list with its name, ids, creation time and interval.
				cell.incSpentMinutes(minutes);
				{
					String spentName = m_gen.getName(spentId);
					TMDataSpent spent = new TMDataSpent(minutes, spentName, taskId, spentId, created, spentIntervalStart, spentIntervalEnd);
					cell.getSpents().add(spent);
				}
			}
		}
		
	}

	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		// startDate and TimeZoneId are both required arguments; DateTimeZone.forID throws on an
		// unrecognised zone id.
		Integer startDate = (Integer)req.getArg(0, "startDate", Integer.class, LongListRequest.MustHaveValueMarker);
		String timeZoneId = (String)req.getArg(1, "TimeZoneId", String.class, LongListRequest.MustHaveValueMarker);
		DateTimeZone tz = DateTimeZone.forID(timeZoneId);
		new Calc(req, res, startDate, tz).calc();
	}
	
}
