/*
 * Answers a collection-view request by checking that it asks for at least one column or function
 * and handing it to CVRHandler. It also holds helpers that build and read a file query. FileTables
 * builds a select over the file table, optionally inner-joined to the collection table, and
 * left-joins each further field table once under a generated prefix. createQStatement calls
 * setFields, setWhere, setOrderBy and then fillIndieces. fillIndieces must run last because it
 * counts the columns added by the steps before it. FilesysResSet maps output columns to those
 * positions and hides values the current user SID may not read.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.db.dml.BasicResSet;
import com.beldevex.db.dml.IResSet;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.IQTable;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QTable;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.dbo.datasets.CVRHandler;
import com.beldevex.dbo.datasets.EDSException;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.IProfilerStack;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class CollectionViewRequestHandler extends RequestWithSessionHandler
{
	private static final String TFILE_PREFIX = "F";
	LongListResponse m_res;
	
	@Override
	public Object execute(Object arg) {
		CollectionViewRequest req = (CollectionViewRequest)arg;
		// The profiler item is closed in finally, so it is released even when super.execute
		// throws.
		IProfilerStack.PSI psi = ApiAlgs.getProfItem(CollectionViewRequestHandler.class.getName(), req.getTarget());
		try {
			return super.execute(arg);
		}finally{
			ApiAlgs.closeProfItem(psi);
		}
	}

	
	@Override
	public LongListResponse executeWithinSession(SessionRequest arg) {
		CollectionViewRequest req = (CollectionViewRequest)arg;
		
		// Rejects the request before any query work if it names no columns and no functions.
		if(req.getColumns().isEmpty() && req.getFunctions().isEmpty())
			throw new EFiles.EEmptyColumnList();
		CVRHandler cvrHandler = new CVRHandler();
		try {
			 return  cvrHandler.processAsLLR(req);
		} catch (EDSException.ECVRColumnException.EColumnNotFound e) {
			throw new EFiles.EFieldNotFound(req.getTarget(), e.getColumn());
		}
	}
		

	public static class FilesysResSet extends BasicResSet implements IResSet{
		private IResSet m_base;
		private List<Integer> m_fldIdx;
		/**
		 * One entry per output column. A null entry means the column is unrestricted; otherwise
		 * the entry holds zero-based output-column indices whose values are user SIDs.
		 */
		private List<Integer[]>m_fldAcc;
		private List<IField> m_fields;
		private long m_userSID;
		private boolean m_bDbValue;

		public FilesysResSet(IResSet base, List<IField> fields, List<Integer[]>fieldsAccess, List<Integer> indieces, long userSID, boolean bDbValue) {
			m_base = base;
			m_fields = fields;
			m_fldAcc = fieldsAccess;
			m_fldIdx = indieces;
			m_userSID = userSID;
			m_bDbValue = bDbValue;
		}

		/**
		 * columnIndex is 1-based. For example, columnIndex 3 gives idx 2, so the value is read
		 * from base column m_fldIdx.get(2) and converted with m_fields.get(2).
		 */
		public Object getObject(int columnIndex) throws IndexOutOfBoundsException {
			int idx = columnIndex-1;
			IDirectAccessRights.Access acc = null;
			Object res;
			Integer[] fldAcc = m_fldAcc.get(idx);
			if (null != fldAcc)
			{
				acc = calculateRefAccess(fldAcc);
			}
			// A restricted column that is not ALLOWED yields a VUnknown placeholder instead of an
			// error, so the row is still returned.
			if (null == fldAcc || IDirectAccessRights.Access.ALLOWED.equals(acc)) {
				Object dbValue = m_base.getObject(m_fldIdx.get(columnIndex-1));
				res = getResultValue(m_bDbValue, m_fields.get(columnIndex-1), dbValue);
			} else {
				res = new VUnknown();
			}
			return res;
		}

		public boolean next() {
			return m_base.next();
		}

		public boolean first() {
			return m_base.first();
		}
		
		/**
		 * Starts at DENIED and allows only if some referenced column equals the user SID. Null
		 * values are skipped, and each value is cast to Long, so a non-Long value throws
		 * ClassCastException.
		 */
		private IDirectAccessRights.Access calculateRefAccess(Integer[] refFields) {
			IDirectAccessRights.Access res = IDirectAccessRights.Access.DENIED;
			for(Integer idx : refFields)	{
				Integer rsIdx = m_fldIdx.get(idx);
				Object v = m_base.getObject(rsIdx);
				Long value = (Long) v;
				if (null != value && m_userSID == value)	{
					res = IDirectAccessRights.Access.ALLOWED;
					break;
				}
			}
			return res;
		}

		@Override
		public List<String> getColumns() 
		{
			// A live view over m_fields, so names reflect the list as it is when read.
			return new AbstractList<String>(){
				@Override
				public String get(int index) {
					return m_fields.get(index).getName();
				}
				@Override
				public int size() {
					return m_fields.size();
				}
			};
		}
	}
	/**
	 * Always applies getDbAppValue first, then returns either that database value or the field's
	 * response form of it.
	 */
	private static Object getResultValue(boolean bDbValue, IField field, Object v) {
		v = field.getDbAppValue(v);
		return bDbValue ? v : field.getResponseValue(v);
	}
	
	/**
	 * Looks up READ access for the current user SID through a node item keyed by SID, rsId,
	 * everyId and access type, and returns its verdict.
	 */
	public static IDirectAccessRights.Access getDirectAccess(
			ITreeCache.ITreeNode node, long rsId, long everyId) {
		long sid = SrvApiAlgs.getICurrentUser().getCurrentUserSID();
		DirectAccessRightsFactory.Key key = new DirectAccessRightsFactory.Key(sid, rsId, everyId, Consts.AccessType.READ);
		IDirectAccessRights da = (IDirectAccessRights) node.getNodeItem(IDirectAccessRights.class, key ).getInterface();
		return da.getAccess();
	}

	public static class FileTables extends QSelect {
		
		public static interface IFieldTables
		{
			String getTable(String fieldName);
		}
		static class FileTable {
			String prefix;

			public FileTable(String pfx) {
				prefix = pfx;
			}

		}
		/**
		 * Keyed by table name and kept in insertion order. Its size produces the next prefix, so
		 * because the file table is registered first, the first extra table is T1, the next T2.
		 */
		Map<String, FileTable> m_map = new LinkedHashMap<String, FileTable>();
		private IFieldTables m_fieldTables;

		public FileTables(IFieldTables fieldTables, boolean bGlobal) {
			m_fieldTables  = fieldTables;
			if (bGlobal) {
                // In global mode the query starts at collection C and inner-joins files on C.id =
                // F.parent_id, so only files with a matching collection row appear.
                joinLast(new SrvTable(TCollection.class, "C"));
				joinByPrefix(JoinType.INNER, "C", TCollection.id.getName(),
						TFile.parent_id.getName(), new SrvTable(TFile.class, TFILE_PREFIX));
			} else {
                joinLast(new SrvTable(TFile.class, TFILE_PREFIX));
			}
			// Registers the file table under this key, so fields whose table name matches it
			// resolve to prefix F without another join.
			m_map.put(TFile.class.getName(), new FileTable(TFILE_PREFIX));
		}

		private FileTable getFTableByField(String field) {
			return getFTableByTable(m_fieldTables.getTable(field) );
		}

		private FileTable getFTableByTable(String tabName) {
			FileTable fTab = m_map.get(tabName);
			if (fTab == null) {
				fTab = new FileTable("T" + m_map.size());
				m_map.put(tabName, fTab);
				ISODbInfo dbInfo = SrvApiAlgs.getISODbInfo();
				QTable qTab = new QTable(dbInfo.getTableDbName(tabName), fTab.prefix);
				// The left outer join on F.id = Tn.id keeps files that have no row in the extra
				// table.
				joinByPrefix(JoinType.LEFT_OUTER, TFILE_PREFIX, TFile.id
						.getName(), TBase.id.getName(), qTab);
			}
			return fTab;
		}

		public void setFields(List<IField> fields) {
			for (IField field : fields) {
				String table = m_fieldTables.getTable(field.getName());
				ApiAlgs.assertNotNull(table, "field: " + field.getName());
				FileTable fTab = getFTableByTable(table);
				IQTable qTab  = getTable(fTab.prefix);
				// Skips a field already added as a column, so a repeated field does not duplicate
				// the column and shift positions.
				if(!qTab.getCols().containsKey(field.getName()))
					qTab.addCol(field.getName());
					
			}
		}

		/**
		 * Comparisons are built without values, so the parameters follow the order conditions are
		 * added here. That order is parent or type id, is_active, where entries in map order, set
		 * fields, secret level, then BETWEEN/IN expressions.
		 */
		public void setWhere(boolean bGlobal,  Map<String, Object> where, Set<IField> set, boolean bSecretLevel, List<WhereExpr> whereExprs) {
			WhereClause wc = new WhereClause();
			if (!bGlobal) {
				wc.andCompare(TFILE_PREFIX, TFile.parent_id.getName(), "=");
			} else {
				wc.andCompare("C", TCollection.type_id.getName(), "=");
			}
			// Adds the default is_active comparison only when the caller gave no is_active entry
			// of its own.
			if(!where.containsKey(TFile.is_active.getName()))
				wc.andCompare(TFILE_PREFIX, TFile.is_active.getName(), "=");
			
			if (!where.isEmpty()) {
				for (Map.Entry<String, Object> entry : where.entrySet()) {					
					// An is_active entry equal to 2 adds no condition. Because the key is present,
					// the default check above is skipped too, so is_active is not filtered.
					if(entry.getKey().equals(TFile.is_active.getName()))
						if (Integer.valueOf(2).equals(entry.getValue()))
							continue;
					// A null value becomes an IS NULL condition rather than a placeholder
					// comparison.
					if (null == entry.getValue())
						wc.and(new Expr.IsNull(getFTableByField(entry.getKey()).prefix, entry.getKey(), true));
					else
						wc.and(createCompare(entry.getKey()));
				}
			}
			// The set fields are OR-ed inside one bracket group, so a row passes if any of them
			// matches.
			if (!set.isEmpty()) {
				Expr.Brackets brackets = new Expr.Brackets();
				for (IField field : set) {
					brackets.or(createCompare(field.getName()));
				}
				wc.and(brackets);
			}
			
			if(bSecretLevel)
				wc.andCompare(TFILE_PREFIX, TFile.secret_level.getName(), "<=");

			for(WhereExpr expr : whereExprs) {
				if(expr instanceof WhereExpr.ExprBetween) {
					WhereExpr.ExprBetween columnBetween = (WhereExpr.ExprBetween) expr;
					String field = columnBetween.getColumnName();
					String prefix = getFTableByField(field).prefix;

					wc.and(new Expr.Between(prefix, field));
				}
				else if(expr instanceof WhereExpr.ExprIn) {
					WhereExpr.ExprIn inExpr = (WhereExpr.ExprIn) expr;
					String field = inExpr.getColumnName();
					String prefix = getFTableByField(field).prefix;
					// The IN expression gets as many placeholders as the request supplies values.
					wc.and(new Expr.In(prefix, field, inExpr.getVals().length));
				}
			}
			where(wc);
		}

		private Expr.Compare createCompare(String field) {
			String prefix = getFTableByField(field).prefix;
			Expr.Compare com = new Expr.Compare(prefix, field, "=", null, null);
			return com;
		}

		/**
		 * A DescField entry sorts descending. Any other entry must be a String column name, or the
		 * cast throws ClassCastException.
		 */
		public void setOrderBy(List<Object> orderBy) {
			if (orderBy.isEmpty()) {
				return;
			}
			OrderByClause oc = new OrderByClause();
			for (Object obj : orderBy) {
				
				if (obj instanceof CollectionViewRequest.DescField) {
					CollectionViewRequest.DescField descField = (CollectionViewRequest.DescField)obj;
					String field = descField.getField();
					final String prefix = getFTableByField(field).prefix;
					oc.add(new OrderByClause.DescColumn(prefix,descField.getField()));
					continue;
				}
				
				String colName = (String) obj;
				final String prefix = getFTableByField(colName).prefix;
				oc.addCol(prefix,colName);
			}
			orderBy(oc);
		}
		
		/**
		 * Positions are 1-based sums of column counts over m_tables in join order. For example, if
		 * F has columns a and b and T1 has c, then c gets 1 + 2 = 3. A field found in no table
		 * ends up one past the last column.
		 */
		public void fillIndieces(ArrayList<Integer> indieces, List<IField> fields) {
			indieces.clear();
			for (IField field : fields) {
				int pos = 1;
				for (JoinedTable qTab : m_tables.values()) {
					IQTable qt = qTab.qt;
					if (qt.getCols().containsKey(field.getName())) {
						for (String col : qt.getCols().keySet()) {
							if (col.equals(field.getName()))
								break;
							else
								pos++;
						}
						break;
					} else
						pos += qt.getCols().size();
				}
				indieces.add(pos);
			}
		}
	}

	/**
	 * indieces is cleared and refilled with one result-set position per field, in field order.
	 */
	QSelect createQStatement(IFiletype filetype, ArrayList<IField> fields, Map<String, Object> where,
			List<Object> orderBy, ArrayList<Integer> indieces, Set<IField> set, boolean bGlobal, boolean bSecretLevel, List<WhereExpr> whereExprs) {
		FileTables fTables = new FileTables(filetypeFieldTables(filetype), bGlobal);
		
		fTables.setFields(fields);
		fTables.setWhere(bGlobal, where, set, bSecretLevel, whereExprs);
		HashSet<String> orderSet = new HashSet<String>();
		ArrayList<Object> order = new ArrayList<Object>();
		// Removes duplicate order fields, keeping the first occurrence. Ascending "x" followed by
		// DescField "x" therefore leaves "x" ascending.
		for(Object obj : orderBy)
		{
			String fname;
			if (obj instanceof CollectionViewRequest.DescField)
				fname = ((CollectionViewRequest.DescField)obj).getField();
			else
				fname = (String)obj;
			if(!orderSet.contains(fname))
			{
				orderSet .add(fname);
				order.add(obj);
			}
		}
		fTables.setOrderBy(order);
		fTables.fillIndieces(indieces,fields);
		return fTables;
	}

	private FileTables.IFieldTables filetypeFieldTables(final IFiletype filetype) {
		return new FileTables.IFieldTables(){
			public String getTable(String fieldName) {
				// Resolves the field through the filetype and returns the name of the table that
				// stores it.
				return filetype.getFieldTable(filetype.getField(fieldName)).getName();
			}
		};
	}




}
