package com.beldevex.dbo;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ResSet;
import com.beldevex.utils.IName;

import java.util.HashMap;
import java.util.Map;

/**
 * Versions of the database objects by key.
 */
public class DBOVersion extends TableDef {
	public static final FieldDef key = FieldDef.createStringField("dbo_key", FieldDef.ColumnType.VARCHAR, 255, true, null);
	public static final FieldDef version = FieldDef.createScalarField("version", FieldDef.ColumnType.INT, true);

	public DBOVersion() {
		addField(1, key);
		addField(2, version);
		addPrimaryKey(3, "pk", new String[] { key.getName() });
	}

	public static class DBVersionBL extends BusinessLogic {

		public Class getTable() {
			return DBOVersion.class;
		}

		/** Stored versions by key. */
		public Map<String, Integer> getMap() {
			Map<String, Integer> res = new HashMap<String, Integer>();
			ResSet rs = select(new IName[] { key, version }, null, null);
			while (rs.next())
				res.put(rs.getString(1), rs.getInt(2));
			return res;
		}

		/** Stores the version of a key; inserts it when it does not exist yet. */
		public void update(boolean exists, String k, int v) {
			if (exists)
				update(new IName[] { version }, new Object[] { v }, new IName[] { key }, new Object[] { k });
			else
				insert(new IName[] { key, version }, new Object[] { k, v });
		}
	}
}
