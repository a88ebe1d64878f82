package com.beldevex.server.plugins.kernel.filesystem.filedata;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QTable;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldWriter;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the changed fields of a file into the tables of its filetype: a new file gets its TFile
 * row first (the others refer to it), then a row in each table holding a set field; an update
 * changes the tables holding changed fields, adding the row where the file has none yet. Each
 * written db value is kept as "saved" in the working fields, so blob fields create their blobs
 * once. The file's flat cache items are dropped after the write.
 */
public class FieldWriter implements IFieldWriter {

	public FieldWriter() {
	}

	@Override
	public void write(IWorkingFields wf, boolean isInsert) {
		IFiletype ft = ((IFileData) wf).getFiletype();
		long id = (Long) wf.getFieldData(TFile.id);

		List<String> tables = new ArrayList<String>(Filetype.getFiletypeTables(ft));
		if (tables.remove(TFile.class.getName())) {
			tables.add(0, TFile.class.getName());
		}

		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			for (String table : tables) {
				Map<String, Object> values = new LinkedHashMap<String, Object>();
				for (String fname : wf.getChangedFields()) {
					IField field = ft.getField(fname);
					if (!table.equals(ft.getFieldTable(field).getName()) || TBase.id.getName().equals(fname)) {
						continue;
					}
					Object dbValue = wf.isSaved(fname) ? wf.getSaved(fname) : field.getDbValue(wf);
					wf.setSaved(fname, dbValue);
					values.put(fname, dbValue);
				}
				boolean isFileTable = TFile.class.getName().equals(table);
				// rows of the other tables are optional (views join them outer): only tables
				// that get a value have one
				if (values.isEmpty() && !(isInsert && isFileTable)) {
					continue;
				}
				String dbName = SrvApiAlgs.getISODbInfo().getTableDbName(table);
				if (!isInsert) {
					if (0 < update(sc, dbName, id, values) || isFileTable) {
						continue;
					}
					// the file has no row in this table yet: make it
				}
				if (!values.containsKey(TBase.parent_id.getName())) {
					values.put(TBase.parent_id.getName(), wf.getFieldData(TFile.parent_id));
				}
				insert(sc, dbName, id, values);
			}
		} finally {
			sc.close();
		}
		// what the flat cache holds for the file (rows, parents info) is stale now
		SrvApiAlgs.getIFlatCache().invalidateNode(id);
	}

	private static void insert(StmtContainer sc, String dbName, long id, Map<String, Object> values) {
		QTable t = new QTable(dbName).addCol(TBase.id.getName());
		for (String col : values.keySet()) {
			t.addCol(col);
		}
		PrepStmt ps = sc.prepareStatement(new QInsert(t).toString());
		int i = 1;
		ps.setLong(i++, id);
		for (Object v : values.values()) {
			ps.setObject(i++, v);
		}
		ps.execute();
	}

	private static int update(StmtContainer sc, String dbName, long id, Map<String, Object> values) {
		QTable t = new QTable(dbName);
		for (String col : values.keySet()) {
			t.addCol(col);
		}
		PrepStmt ps = sc.prepareStatement(new QUpdate(t)
				.where(new WhereClause().andCompare("", TBase.id.getName(), "=")).toString());
		int i = 1;
		for (Object v : values.values()) {
			ps.setObject(i++, v);
		}
		ps.setLong(i, id);
		ps.execute();
		return ps.getUpdateCount();
	}
}
