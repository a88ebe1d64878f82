package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.srvapi.DataPreparationProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Journal of the completed data preparation procedures, by name.
 */
public class EntityJournal extends TableDef {
	public static final FieldDef name = FieldDef.createStringField("name", FieldDef.ColumnType.VARCHAR, 255, true, null);
	public static final FieldDef completed = FieldDef.createScalarField("completed", FieldDef.ColumnType.LONG, false);

	public EntityJournal() {
		addField(1, name);
		addField(2, completed);
		addPrimaryKey(3, "pk", new String[] { name.getName() });
	}

	public EntityJournal(String entityName) {
		super(entityName);
		addField(1, name);
		addField(2, completed);
		addPrimaryKey(3, "pk", new String[] { name.getName() });
	}

	/** Records the procedures as done, in the caller's transaction. */
	public void add(Connection con, String dbTableName, List<DataPreparationProcedure> done) throws SQLException {
		Dialect d = Dialect.getCurrent();
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + dbTableName + " (" + d.column(name.getName()) + ", "
				+ d.column(completed.getName()) + ") VALUES (?, ?)");
		try {
			for (DataPreparationProcedure dpp : done) {
				ps.setString(1, dpp.getEntityName());
				ps.setLong(2, System.currentTimeMillis());
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
	}

	/** Names of the recorded procedures. */
	public List<String> getNames(Connection con, String dbTableName) throws SQLException {
		List<String> res = new ArrayList<String>();
		PreparedStatement ps = con.prepareStatement("SELECT " + Dialect.getCurrent().column(name.getName()) + " FROM "
				+ dbTableName);
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				res.add(rs.getString(1));
		} finally {
			ps.close();
		}
		return res;
	}
}
