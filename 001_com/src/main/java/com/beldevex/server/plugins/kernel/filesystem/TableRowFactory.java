/*
 * Loads one database row for a tree node and exposes it as a cached field map. The item key is a
 * table name. getInstance maps that name to its database name, lists the table's columns and
 * selects them where the id equals the node id. It wraps the result in a TableRow, with the id
 * column filled from the node id rather than read back.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QTable;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TableRowFactory implements ITreeCache.IItemFactory
{

	class TableRow implements ITableRow, ITreeCache.ITreeNodeItem
	{
		private Map<String, Object> m_values;
		private String m_table;

		public TableRow(String table, Map<String, Object> values)
		{
			m_table = table;
			m_values = values;
		}

		public Object getField(String fName)
		{
			// A null from the map is ambiguous. containsKey separates a column holding SQL NULL,
			// which is returned as null, from a name the table does not have, which is logged and
			// thrown.
			Object res = m_values.get(fName);
			if(res == null && !m_values.containsKey(fName))
			{
				ApiAlgs.getLog(this).trace(m_values.keySet());
				throw new EFiles.ETableFieldNotFound(m_table, fName);
			}
			return res;
		}

		public <T> T getInterface()
		{
			// Yields null when the select found no row, so callers can tell a missing row from an
			// existing one.
			return null==m_values?null:(T)this;
		}

		public long getSize() {
			return 0;
		}

		public boolean isDelegated() {
			return false;
		}

		public Object getField(IName name)
		{
			return getField(name.getName());
		}

	}

	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key) throws ITreeCache.IItemFactory.EUnknownItemKey {
		String tName = (String) key;
		String dbName = SrvApiAlgs.getISODbInfo().getTableDbName(tName);
		QTable qTab = new QTable(dbName, "T");
		Collection<String> fields = getTableFields(node.getNodeId(), tName);
		// The id is not selected because it equals the node id; it is put back into the map after
		// the query.
		fields.remove(TFile.id.getName());
		for (String field: fields) {
			qTab.addCol(field);
		}
		QSelect qSel = new QSelect().joinLast(qTab);
		// This compare supplies the single parameter that setLong(1, …) fills with the node id.
		qSel.where(new WhereClause().andCompare("T",TBase.id.getName(),"="));

		IStmtContainer sc = SrvApiAlgs.getStmtContainer();
		Map<String, Object> res = null;
		try {
			PrepStmt ps = sc.prepareStatement(qSel.toString());
			ps.setLong(1,node.getNodeId());
			ResSet rs = ps.executeQuery();
			if(rs.next()) {
				// Capacity fields+1 with load factor 1.0 holds every selected column plus the id
				// without rehashing; for 4 selected columns the map is sized 5.
				res = new HashMap<String, Object>(fields.size()+1, 1.0f);
				res.put(TFile.id.getName(), node.getNodeId());
				int i = 1;
				for (String field: fields) {
					// Columns are read by position, so this loop must walk fields in the same
					// order as the addCol loop; the ArrayList keeps that order.
					res.put(field, rs.getObject(i++));
				}
			}
		} finally {
			// The statement container is closed even when preparing or running the query throws.
			sc.close();
		}
		return new TableRow(tName, res);
	}

	private Collection<String> getTableFields(long id, String name) {
		// A definition registered under this name wins. Otherwise the table is taken from the
		// filetype that the collection type of the node's parents points to.
		TableDef tabDef = (TableDef)SrvApiAlgs.getISOQuery().quieryEntity(name);
		if(null==tabDef) {
			tabDef = SrvApiAlgs.getTableDef(getFiletype(id), name);
		}
		ApiAlgs.assertNotNull(tabDef, name);
		ArrayList<String> res = new ArrayList<String>();
		TableDef.Fields fields = tabDef.getFields();
		for(int i = 0; i < fields.size(); i++)
		{
			res.add(fields.getElement(i).getName());
		}
		return res;
	}

	private IFiletype getFiletype(long id) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		long typeId = gen.getParentsInfo(id).getCollectionType();
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		return meta.getFiletype(typeId);
	}
}
