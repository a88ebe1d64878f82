/*
 * Reads outline rows for files, milestones and tasks from the database. Each read builds a QSelect
 * that selects one fixed column list (workflow, collection, file and optionally my-issues
 * columns), joins the tables under fixed prefixes and filters by ids, types, milestones, user or
 * status. processResSet then turns each result row into an OlRow, copying columns into the slots
 * that OlMeta.cdOutlineNames gives. Large id lists are split into chunks by LongResultReader, and
 * readTargetMilestones repeats level reads until a level comes back empty.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.evtanix.wfp.TMyIssuesEntries;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.Stmt;
import com.beldevex.db.qbuilder.Expr.Compare;
import com.beldevex.db.qbuilder.Expr.In;
import com.beldevex.db.qbuilder.IQTable;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QSelect.JoinType;
import com.beldevex.db.qbuilder.QSelect.SelectList;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.outline.RawResponseBuilder.OlMode;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the outline metadata, the chunk size for level reads and whether only active files are
 * returned; all are fixed at construction.
 */
public class OlDbReader {
	private final OlMeta m_meta;
	private final int m_partLevelSize;
	private final boolean m_onlyActive;
	
	/**
	 * Maps each selected column to its slot in an outline row, so result columns can be copied by
	 * position.
	 */
	public static class FieldsMap{
		
		final public List<String> dbFields = new ArrayList<String>();
		final public int[] dbFieldsMap;

		
		/**
		 * Builds dbFields in exactly the order addDbFields adds columns (workflow, collection,
		 * file, then my-issues), so list position i matches result column i+1; changing one order
		 * without the other misaligns every value.
		 */
		public FieldsMap(OlMeta meta, boolean includeMieFields) {

		
			for(IName def : wfFields)
				dbFields.add(def.getName());
	
			for(FieldDef def : cFields)
				dbFields.add(def.getName());
	
			for(FieldDef def : fFields)
				dbFields.add(def.getName());
	
			if(includeMieFields)
				for(FieldDef def : mieFields)
					dbFields.add(def.getName());
			
			
			// Holds one slot per selected column, or -1 where the outline has no slot, so
			// processResSet skips that column.
			dbFieldsMap = new int[dbFields.size()];
			
			Map<String, Integer> outlineIdx = meta.cdOutlineNames;
			
			int i=0;
			
			for(String name: dbFields){
				
				Integer idx = null;
				// The collection type column has no outline entry of its own and is stored in the
				// outline's filetype id slot instead.
				if(name.equals(TCollection.type_id.getName()))
					idx = outlineIdx.get(ProjectOverview.f_filetype_id.getName());
				else
					idx = outlineIdx.get(name);
					
				if(null != idx)
					dbFieldsMap[i++] = idx;
				else
					dbFieldsMap[i++] = -1;
					
			}
			
		}	
		
	}
	

	
	/**
	 * Runs one query per chunk of ids and merges every chunk's rows into a single set, which keeps
	 * each SQL IN list bounded.
	 */
	public abstract class LongResultReader {
		
		/**
		 * Takes up to partSize ids per round and expects a positive partSize; for example 250 ids
		 * with partSize 100 give three queries of 100, 100 and 50 ids.
		 */
		Set<OlRow> execute(Collection<Long> ids, int partSize, Class traceClass) {
			
			Set<OlRow> res = new HashSet<OlRow>();
			
			Iterator<Long> it = ids.iterator();
			
	
			while(it.hasNext()){
				
				Collection<Long> partIds = new ArrayList<Long>();
				
				while(it.hasNext() && partIds.size()<partSize)
					partIds.add(it.next());
				
				processPartIds(partIds, traceClass, res);
			}
			return res;
		}
		
		abstract String getSql(Collection<Long> ids);

		/**
		 * Gets a statement container, runs the chunk's SQL under the trace class name and adds the
		 * rows to res; the container is closed in finally even when the query or row processing
		 * throws.
		 */
		void processPartIds(Collection<Long> pids, Class traceClass, Set<OlRow> res){
			
			String sql = getSql(pids);

			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			
			try {
				
				Stmt stmt = sc.getStatement();
				
				ResSet rs = stmt.executeQuery(sql, traceClass.getName());
				
				processResSet(rs,res,false);
			}
			finally {
				sc.close();
			}
		}
	}

	/**
	 * Gathers the Issue and Requirement filetype ids, which buildMsTasksQuery uses to choose which
	 * milestone tasks are returned.
	 */
	public OlDbReader(OlMeta meta, int partLevelSize, boolean includeMieFields, boolean onlyActive) {
		m_meta = meta;
		m_partLevelSize = partLevelSize;
		m_onlyActive = onlyActive;
		
		IFileApi.IMeta fmeta = ApiStack.getInterface(IFileApi.IMeta.class);
		msTasksTypes.add(fmeta.getFiletype(FTIssue.class).getId());
		msTasksTypes.add(fmeta.getFiletype(FTRequirement.class).getId());
	}

	/**
	 * Workflow columns selected first in every query; their order sets the result column
	 * positions, for example supertask_id is the eleventh column.
	 */
	public static final IName[] wfFields = {
		TFileWorkflow.actor_state, TFileWorkflow.assignee_id,
		TFileWorkflow.close_datetime, TFileWorkflow.due_datetime,
		TFileWorkflow.follow_up_id, TFileWorkflow.issue_subtype_id,
		TFileWorkflow.milestone_id, TFileWorkflow.result_id,
		TFileWorkflow.severity, TFileWorkflow.start_datetime,
		TFileWorkflow.supertask_id, TFileWorkflow.importance,
		TFileWorkflow.est, TFileWorkflow.wf_id_fd,
		TFileWorkflow.wf_status_id_fd, TFileWorkflow.spent,
		FTFile.f_wf_status_datetime 
		};

	/**
	 * File columns, selected after the collection columns; id lands at column 22, after 17
	 * workflow and 2 collection columns.
	 */
	public static final FieldDef[] fFields = {
		TFile.created, TFile.creator,
		TFile.id, TFile.is_active,
		TFile.modified, TFile.modifier,
		TFile.name, TFile.ordno,
		TFile.owner, TFile.secret_level,
		TFile.state, TFile.tags };

	public static final FieldDef[] cFields = {
		TCollection.type_id, TCollection.parent_id, 
	};
	
	/**
	 * My-issues columns, added only for inbox and outbox reads and always last, so omitting them
	 * leaves the other positions unchanged.
	 */
	public static final FieldDef[] mieFields = {
		TMyIssuesEntries.mie_bold,  TMyIssuesEntries.mie_ord,  TMyIssuesEntries.mie_datetime,   TMyIssuesEntries.mie_unread};
	
	/**
	 * Filetype ids counted as milestone tasks; filled in the constructor.
	 */
	final Set<Long> msTasksTypes = new HashSet<Long>();
	
	/**
	 * Adds columns under their table prefixes in the same order FieldsMap lists them.
	 */
	static void addDbFields(QSelect sel, boolean includeMieFields) {
		SelectList selectList = sel.getSelectList();
		
		for(IName fd : wfFields)
			selectList.addColumn(pfxFileWorkflow, fd.getName());

		for(FieldDef fd : cFields)
			selectList.addColumn(pfxCollection, fd.getName());
		
		for(FieldDef fd : fFields)
			selectList.addColumn(pfxFile, fd.getName());
		
		if(includeMieFields)
			for(FieldDef fd : mieFields)
				selectList.addColumn(pfxTMyIssuesEntries, fd.getName());
	}
	
	/**
	 * Table aliases; the joins, the select list and the filters must all use these same prefixes.
	 */
	static final String pfxCollection = "c";

	static final String pfxFile = "f";

	static final String pfxFileWorkflow = "w";

	static final String pfxTMyIssuesEntries = "mie";

	/**
	 * Adds the is_active = 1 filter only when the reader was built with onlyActive.
	 */
	void addOnlyActive(WhereClause wc) {
		if(!m_onlyActive )
			return;
		
		Compare expr = new Compare("f", TFile.is_active.getName(), "=", 1);
		wc.and(expr );
	}

	
	/**
	 * Selects active-filtered Issue and Requirement files whose workflow milestone is one of the
	 * given milestones, joining from workflow so only files with a workflow row match.
	 */
	public QSelect buildMsTasksQuery(Set<Long>milestones) {
		QSelect res = new QSelect();
		
		addDbFields(res,false);
		
		joinWF_C_F(res);
		
		WhereClause wc = new WhereClause();
		{
			In expr = new In("w", TFileWorkflow.milestone_id.getName(), milestones, true);
			wc.and(expr );
		}
		
		{
			In expr = new In("c", TCollection.type_id.getName(), msTasksTypes, true);
			wc.and(expr );
		}
		
		addOnlyActive(wc);
		res.where(wc);
		
		return res;
	}

	
	/**
	 * Empty classes whose names are only passed to executeQuery to tag each kind of query.
	 */
	public static class OldDbReaderMsReader {}
	
	public static class OldDbReaderP1Reader {
	}

	public static class OldDbReaderParentsReader {

	}

	public static class OldDbReaderIB_OBReader {

	}

	
	/**
	 * Combines the child query through collection parents with, when traverseExternal is set, the
	 * child query through workflow supertasks; union all keeps rows found by both paths, and the
	 * caller's result set merges them.
	 */
	public String buildP1QueryText(
			Collection<Long> prevLevel, 
			Collection<Long> fileTypes, 
			boolean traverseExternal,
			Collection<Long> milestones
			) {
		
			
			String res = buildPQuery(prevLevel, fileTypes, false, milestones).toString();
			
			if( traverseExternal) {
				res += " union all " + buildPQuery(prevLevel, fileTypes, true, milestones).toString();
			}
			return res;
	}

	
	/**
	 * Starts from workflow and inner-joins collection and file, so only files that have a workflow
	 * row are returned.
	 */
	static void joinWF_C_F(QSelect res) {
		IQTable wfTable = new SrvTable(TFileWorkflow.class, pfxFileWorkflow);
		res.joinLast(wfTable);

		IQTable cTable = new SrvTable(TCollection.class, pfxCollection);
		res.joinLast(JoinType.INNER, TBase.parent_id.getName(), TCollection.id.getName(), cTable);

		IQTable fTable = new SrvTable(TFile.class, pfxFile);
		res.joinByPrefix(JoinType.INNER, pfxFileWorkflow, TFileWorkflow.id.getName(), TFile.id.getName(), fTable);
	}
	
	/**
	 * Starts from collection, inner-joins file and left-joins workflow, so files without a
	 * workflow row still come back with null workflow columns.
	 */
	static void joinC_F_WF(QSelect res) {
		
		IQTable cTable = new SrvTable(TCollection.class, pfxCollection);
		res.joinLast(cTable);

		IQTable fTable = new SrvTable(TFile.class, pfxFile);
		res.joinLast(JoinType.INNER, TCollection.id.getName(), TFile.parent_id.getName(), fTable);

		IQTable wfTable = new SrvTable(TFileWorkflow.class, pfxFileWorkflow);
		res.joinLast(JoinType.LEFT_OUTER, TFile.id.getName(), TFileWorkflow.id.getName(), wfTable);
	}
	
	/**
	 * Selects files by their own ids rather than by parent; no active filter is applied here.
	 */
	public static QSelect buildFilesQuery(Collection<Long> prevLevel) {
		QSelect res = new QSelect();
		
		addDbFields(res,false);
		
		joinC_F_WF(res);
		
		WhereClause wc = new WhereClause();
		
		{
			In expr = new In("f", TFile.id.getName(), prevLevel, true);
			wc.and(expr);
		}
		
		
		res.where(wc);

		return res;
	}

	
	/**
	 * Reads the children of prevLevel that have one of the given file types. Children are found
	 * through collection parent_id, or through workflow supertask_id when traverseExternal is set;
	 * a null milestones skips the milestone filter.
	 */
	public QSelect buildPQuery(
			Collection<Long> prevLevel, 
			Collection<Long> fileTypes, 
			boolean traverseExternal,
			Collection<Long> milestones) {
		
		QSelect res = new QSelect();
		
		addDbFields(res,false);
		
		if(traverseExternal)
			joinWF_C_F(res);
		else
			joinC_F_WF(res);
		
		WhereClause wc = new WhereClause();
		
		String pfx;
		String fieldName;
		
		if(traverseExternal){
			pfx = pfxFileWorkflow;
			fieldName = TFileWorkflow.supertask_id.getName();
		}
		else{
			pfx = pfxCollection;
			fieldName = TCollection.parent_id.getName();
		}
		
		{
			In expr = new In(pfx, fieldName, prevLevel, true);
			wc.and(expr );
		}
		
		{
			In expr = new In("c", TCollection.type_id.getName(), fileTypes, true);
			wc.and(expr );
		}
		
		addOnlyActive(wc);

		if(null != milestones){
			In expr = new In(pfxFileWorkflow, TFileWorkflow.milestone_id.getName(), milestones, true);
			wc.and(expr);
		}
		
		res.where(wc);
		
		return res;
	}
	
	/**
	 * IB and OB modes read the user's my-issues entries, joined on issue id with box 0 for IB and
	 * 1 for the other IBOB mode. CBM reads issues the user created. Any other mode throws. An
	 * empty statuses collection adds no state filter.
	 */
	public QSelect buildIB_OBQuery2(OlMode mode, Long usrId, Collection<Object> statuses) {
		
		QSelect res = new QSelect();
		
		WhereClause wc = new WhereClause();
		
		if(OlMode.IBOB.contains(mode)){
			addDbFields(res,true);
	
			joinWF_C_F(res);

			IQTable mieTable = new SrvTable(TMyIssuesEntries.class, pfxTMyIssuesEntries );
			res.joinLast(JoinType.INNER, TFile.id.getName(), TMyIssuesEntries.issue_id.getName(), mieTable);

			Compare expr;
			expr = new Compare(pfxTMyIssuesEntries, TMyIssuesEntries.user_id.getName(), "=", usrId);
			
			int box = OlMode.IB.equals(mode) ? 0 : 1; 
			
			wc.and(expr);
			expr = new Compare(pfxTMyIssuesEntries, TMyIssuesEntries.box.getName(), "=", box);

			wc.and(expr);
		}
		else if(OlMode.CBM.equals(mode)){
			addDbFields(res,false);
			
			joinWF_C_F(res);
			
			Compare expr;
			expr = new Compare(pfxFile, TFile.creator.getName(), "=", usrId);
			wc.and(expr);
			
			In issues = new In(pfxCollection, TCollection.type_id.getName(), m_meta.issueFiletypeIds, true);
			wc.and(issues );

		}
		else
			throw new IllegalArgumentException("Unknown mode " + mode);
			
		addOnlyActive(wc);
		
		if(statuses.size()>0){
			In expr = new In(pfxFile, TFile.state.getName(), statuses, true);
			wc.and(expr);
		}
		
		res.where(wc);
		
		return res;
	}

	/**
	 * The my-issues columns are mapped only for IBOB modes, matching the columns buildIB_OBQuery2
	 * selected for that mode.
	 */
	public Set<OlRow> readIB_OB2(OlMode mode, Long userId, Collection<Object> statuses) {
		
		String sql = buildIB_OBQuery2(mode, userId, statuses).toString();

		IStmtContainer sc = SrvApiAlgs.getStmtContainer();
		
		try {
			
			Stmt stmt = sc.getStatement();
			
			ResSet rs = stmt.executeQuery(sql, OldDbReaderIB_OBReader.class.getName());
			
			return processResSet(rs, OlMode.IBOB.contains(mode));
		}
		finally {
			sc.close();
		}
	}

	/**
	 * Returns an empty set without querying when no ids are given.
	 */
	public Set<OlRow> readFiles(Collection<Long> fileIds) {
		
		
		Set<OlRow> res = new HashSet<OlRow>();
		
		if(0 == fileIds.size())
			return res;
		
		String sql = buildFilesQuery(fileIds).toString();

		IStmtContainer sc = SrvApiAlgs.getStmtContainer();
		
		try {
			
			Stmt stmt = sc.getStatement();
			
			ResSet rs = stmt.executeQuery(sql, OldDbReaderParentsReader.class.getName());
			
			return processResSet(rs, false);
		}
		finally {
			sc.close();
		}
	}
	
	
	/**
	 * Returns an empty set for no parents; otherwise queries the parents in chunks of the
	 * configured size.
	 */
	public Set<OlRow> readNextLevel(final Collection<Long> prevParents, final Collection<Long> fileTypes, final boolean traverseExternal, final Collection<Long> milestones) {

		Set<OlRow> res = new HashSet<OlRow>();
		
		if(0 == prevParents.size())
			return res;
		
		
		LongResultReader llr = new LongResultReader(){

			@Override
			String getSql(Collection<Long> pids) {
				return buildP1QueryText(pids, fileTypes, traverseExternal, milestones);
			}
		};
		
		return llr.execute(prevParents, m_partLevelSize, OldDbReaderP1Reader.class);
	}

	/**
	 * Builds a new FieldsMap per result set because the column list depends on includeMieFields.
	 */
	Set<OlRow> processResSet(ResSet rs, boolean includeMieFields) {
		
		Set<OlRow> res = new HashSet<OlRow>();
		return processResSet(rs, res, includeMieFields);
	}	

	Set<OlRow> processResSet(ResSet rs, Set<OlRow> res, boolean includeMieFields) {
		
		FieldsMap fm = new FieldsMap(getMeta(), includeMieFields);
		
		final int[] map = fm.dbFieldsMap;
		
		// indexOf is zero-based and result columns are one-based, hence the +1; for example
		// supertask_id at index 10 is read from column 11.
		final int idxId = fm.dbFields.indexOf(TFile.id.getName())+1;
		final int idxParentd = fm.dbFields.indexOf(TCollection.parent_id.getName())+1;
		final int idxSuperTaskId = fm.dbFields.indexOf(TFileWorkflow.supertask_id.getName())+1;
		final int idxSecretLevel = fm.dbFields.indexOf(TFile.secret_level.getName())+1;
		
		while(rs.next()){
		
			int secretLevel = Utils.asInteger(rs.getObject(idxSecretLevel));
			OlRow row = new OlRow(
					rs.getLong(idxId), rs.getLong(idxParentd), rs.getLong(idxSuperTaskId), secretLevel, new Object[getMeta().cdOutlineNames.size()]);

			Object[] rowFields = row.getFields();
			
			// Copies each mapped column into its outline slot; columns mapped to -1 are dropped.
			for(int i = 0;i<map.length;i++)
				if(map[i]>=0)
					rowFields[map[i]] = rs.getObject(i+1);

			// The filetype id arrives in this slot from the collection type column, as FieldsMap
			// arranges.
			Long fileTypeId = (Long) rowFields[getMeta().idx_filetype_id];
			if(getMeta().assignableFiletypeIds.contains(fileTypeId))
				rowFields[getMeta().idx_can_be_assigned] = 1;
			else
				rowFields[getMeta().idx_can_be_assigned] = 0;
			
			// Numeric workflow fields default to 0 because rows from the left join have no
			// workflow values.
			if(null == rowFields[m_meta.idx_importance])
				rowFields[m_meta.idx_importance] = 0;

			if(null == rowFields[m_meta.idx_est])
				rowFields[m_meta.idx_est] = 0;

			if(null == rowFields[m_meta.idx_spent])
				rowFields[m_meta.idx_spent] = 0;

			// Stores the filetype name looked up from its id, next to the id itself.
			rowFields[getMeta().idx_filetype] = getMeta().filetypeIdToNames.get(fileTypeId);
			
			res.add(row);
		}
		return res;
	}

	/**
	 * Collects parentMs and every milestone below it, level by level. Each round reads the
	 * children of the previous level that have the milestone file type, and the loop stops at the
	 * first empty level. The result always contains parentMs.
	 */
	Set<Long> readTargetMilestones(Long parentMs) {
		
		HashSet<Long> res = new HashSet<Long>();
		res.add(parentMs);
		
		HashSet<Long> parents = new HashSet<Long>(1);

		parents.add(parentMs);

		HashSet<Long> fileTypes = new HashSet<Long>(1);

		fileTypes.add(m_meta.milestoneId);
		
		for(;;){
		
			Set<OlRow> newLevel = readNextLevel(parents, fileTypes, false, null);
	
			if(0 == newLevel.size())
				return res;
			
			// Only the newest level is queried next; res keeps all of them.
			parents = new HashSet<Long>(1);
			for(OlRow row : newLevel) {
				parents.add(row.getId());
				res.add(row.getId());
			}
				
		}		
	}

	/**
	 * Runs the milestone task query once, with no chunking, and closes the container in finally.
	 */
	public Set<OlRow> readMsTasks(Set<Long> milestones) {
		
		QSelect sel = buildMsTasksQuery(milestones);
		
		Set<OlRow> res = null;
		
		IStmtContainer sc = SrvApiAlgs.getStmtContainer();
		
		try {
			
			Stmt stmt = sc.getStatement();
			
			ResSet rs = stmt.executeQuery(sel.toString(), OldDbReaderMsReader.class.getName());
			
			res = processResSet(rs, false);
		}
		finally {
			sc.close();
		}

		return res;
	}

	public OlMeta getMeta() {
		return m_meta;
	}
	
	

}
