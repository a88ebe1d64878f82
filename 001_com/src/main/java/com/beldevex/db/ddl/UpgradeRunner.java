package com.beldevex.db.ddl;

import com.beldevex.db.ddl.TableDef.ConstraintDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.ForeignKeyDef;
import com.beldevex.db.ddl.TableDef.IndexDef;
import com.beldevex.db.ddl.TableDef.Modification;
import com.beldevex.db.ddl.TableDef.PrimaryKeyDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates and upgrades the schema from the registered table definitions.
 *
 * The table DB_TABLES keeps, per entity, its physical table name and the number of the last
 * modification applied. An upgrade applies the modifications numbered above it: a new table
 * is created with its final fields, keys and indexes; an existing one gets ALTER/CREATE/DROP
 * statements for each step in order. Foreign keys are added after all tables exist, since
 * tables refer to each other in cycles (see isCreatedInDb for which ones).
 *
 * Physical names: tables get an upper-case name derived from the entity's simple name, made
 * unique; constraints and indexes are prefixed with the table name, because Derby and H2 keep
 * them schema-wide.
 */
public class UpgradeRunner {
	public enum DbType {
		DERBY, MSSQL, MYSQL, H2, FIREBIRD
	}

	/** Table holding entity name, physical name and applied version of every table. */
	public static final String TABLES_TABLE = "DB_TABLES";

	private static final Log s_log = LogFactory.getLog(UpgradeRunner.class);

	/** Registered definitions by entity name, in registration order. */
	private final Map<String, TableDef> m_defs = new LinkedHashMap<String, TableDef>();
	/** Physical names by entity name: stored ones and those planned for new tables. */
	private final Map<String, String> m_dbNames = new HashMap<String, String>();
	/** Entity names by upper-case physical name. */
	private final Map<String, String> m_entityByDbName = new HashMap<String, String>();
	/** Applied versions of the tables that exist. */
	private final Map<String, Integer> m_versions = new HashMap<String, Integer>();
	private boolean m_loaded;

	/**
	 * Database product of a connection, from its metadata.
	 */
	public static DbType getDbType(Connection con) {
		String product;
		try {
			product = con.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new TableDef.EDBObjectException("Cannot read the database product", e);
		}
		String p = product.toLowerCase(Locale.ENGLISH);
		DbType res;
		if (p.contains("derby"))
			res = DbType.DERBY;
		else if (p.contains("microsoft") || p.contains("sql server"))
			res = DbType.MSSQL;
		else if (p.contains("mysql") || p.contains("mariadb"))
			res = DbType.MYSQL;
		else if (p.startsWith("h2"))
			res = DbType.H2;
		else if (p.contains("firebird"))
			res = DbType.FIREBIRD;
		else
			throw new TableDef.EDBObjectException("Unsupported database " + product);
		Dialect.setCurrent(res);
		return res;
	}

	/**
	 * Reads DB_TABLES (if it exists yet). Called once before the first query of names.
	 */
	public synchronized void load(Connection con) throws SQLException {
		getDbType(con);
		m_versions.clear();
		for (String e : new ArrayList<String>(m_dbNames.keySet()))
			unmapName(e);
		if (tablesTableExists(con)) {
			Statement st = con.createStatement();
			try {
				ResultSet rs = st.executeQuery("SELECT ENTITY_NAME, DB_NAME, VERSION FROM " + TABLES_TABLE);
				while (rs.next()) {
					mapName(rs.getString(1), rs.getString(2));
					m_versions.put(rs.getString(1), rs.getInt(3));
				}
			} finally {
				st.close();
			}
		}
		m_loaded = true;
		for (String entity : m_defs.keySet())
			if (!m_dbNames.containsKey(entity))
				planName(entity);
	}

	private boolean tablesTableExists(Connection con) throws SQLException {
		ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
		try {
			while (rs.next())
				if (TABLES_TABLE.equalsIgnoreCase(rs.getString("TABLE_NAME")))
					return true;
		} finally {
			rs.close();
		}
		return false;
	}

	public boolean isLoaded() {
		return m_loaded;
	}

	/**
	 * Adds a table definition, or replaces the one of the same entity.
	 */
	public synchronized void register(TableDef td) {
		m_defs.put(td.getEntityName(), td);
		if (m_loaded && !m_dbNames.containsKey(td.getEntityName()))
			planName(td.getEntityName());
	}

	public synchronized TableDef getTableDef(String entityName) {
		return m_defs.get(entityName);
	}

	public synchronized List<TableDef> getTableDefs() {
		return new ArrayList<TableDef>(m_defs.values());
	}

	/**
	 * Physical name of an entity's table: the stored one or the one planned for it.
	 */
	public synchronized String getTableDbName(String entityName) {
		String res = m_dbNames.get(entityName);
		if (null == res) {
			if (!m_defs.containsKey(entityName))
				throw new TableDef.EReferenceError("Unknown table " + entityName);
			res = planName(entityName);
		}
		return res;
	}

	/** Applied version of an entity's table, or -1 when it does not exist. */
	public synchronized int getStoredVersion(String entityName) {
		Integer v = m_versions.get(entityName);
		return null == v ? -1 : v;
	}

	private void mapName(String entity, String dbName) {
		m_dbNames.put(entity, dbName);
		m_entityByDbName.put(dbName.toUpperCase(Locale.ENGLISH), entity);
	}

	private void unmapName(String entity) {
		String n = m_dbNames.remove(entity);
		if (null != n)
			m_entityByDbName.remove(n.toUpperCase(Locale.ENGLISH));
	}

	private String planName(String entity) {
		String base = entity.substring(entity.lastIndexOf('.') + 1).toUpperCase(Locale.ENGLISH)
				.replaceAll("[^A-Z0-9_]", "_");
		if (base.isEmpty() || !Character.isLetter(base.charAt(0)))
			base = "T" + base;
		if (Dialect.isReserved(base) || TABLES_TABLE.equals(base))
			base = base + "_";
		int max = Math.min(30, Dialect.getCurrent().getMaxNameLength() - 8);
		if (base.length() > max)
			base = base.substring(0, max);
		String res = base;
		for (int i = 2; m_entityByDbName.containsKey(res); i++)
			res = base + "_" + i;
		mapName(entity, res);
		return res;
	}

	/**
	 * Physical name of a table's constraint or index: table name, underscore, name, cut with a
	 * hash to the dialect's limit.
	 */
	public String constraintDbName(String tableDbName, String name) {
		String res = (tableDbName + "_" + name).toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9_]", "_");
		int max = Math.min(60, Dialect.getCurrent().getMaxNameLength());
		if (res.length() > max) {
			String hash = Integer.toHexString(res.hashCode()).toUpperCase(Locale.ENGLISH);
			res = res.substring(0, max - hash.length() - 1) + "_" + hash;
		}
		return res;
	}

	/**
	 * Checks that every foreign key refers to a registered table and a key of it.
	 */
	public synchronized void checkReferences() throws TableDef.EReferenceError {
		for (TableDef td : m_defs.values())
			for (ConstraintDef c : td.getKeys().asList())
				if (c instanceof ForeignKeyDef)
					resolveReference(td, (ForeignKeyDef) c);
	}

	private ConstraintDef resolveReference(TableDef td, ForeignKeyDef fk) {
		TableDef ref = m_defs.get(fk.getRefEntityName());
		if (null == ref)
			throw new TableDef.EReferenceError(MessageFormat.format("Foreign key {0} of {1} refers to unknown table {2}",
					fk.getName(), td.getEntityName(), fk.getRefEntityName()));
		ConstraintDef c = ref.findConstraint(fk.getRefConstraintName());
		if (null == c || c instanceof ForeignKeyDef || (c instanceof IndexDef && !((IndexDef) c).isUnique()))
			throw new TableDef.EReferenceError(MessageFormat.format("Foreign key {0} of {1} refers to unknown key {2} of {3}",
					fk.getName(), td.getEntityName(), fk.getRefConstraintName(), fk.getRefEntityName()));
		if (c.getColumns().size() != fk.getColumns().size())
			throw new TableDef.EReferenceError(MessageFormat.format("Foreign key {0} of {1} and key {2} of {3} differ in columns",
					fk.getName(), td.getEntityName(), fk.getRefConstraintName(), fk.getRefEntityName()));
		return c;
	}

	/**
	 * True when a registered table is missing or older than its definition.
	 */
	public synchronized boolean isModificationNeeded() throws TableDef.EReferenceError {
		checkLoaded();
		checkReferences();
		for (TableDef td : m_defs.values())
			if (getStoredVersion(td.getEntityName()) < td.getVersion())
				return true;
		return false;
	}

	private void checkLoaded() {
		if (!m_loaded)
			throw new TableDef.EDBObjectException("Table registry is not loaded");
	}

	/**
	 * Brings every registered table up to its definition.
	 */
	public synchronized void upgrade(Connection con) throws SQLException {
		upgrade(con, m_defs.values());
	}

	/**
	 * Brings the given (registered) tables up to their definitions. Commits when the connection
	 * is not in auto-commit mode.
	 */
	public synchronized void upgrade(Connection con, Collection<TableDef> defs) throws SQLException {
		checkLoaded();
		for (TableDef td : defs)
			register(td);
		checkReferences();
		Dialect d = new Dialect(getDbType(con));
		ensureTablesTable(con, d);
		List<TableDef> changed = new ArrayList<TableDef>();
		List<Object[]> fks = new ArrayList<Object[]>();
		for (TableDef td : defs) {
			int stored = getStoredVersion(td.getEntityName());
			if (stored >= td.getVersion())
				continue;
			changed.add(td);
			if (stored < 0)
				createTable(con, d, td, fks);
			else
				alterTable(con, d, td, stored, fks);
		}
		for (Object[] fk : fks)
			addForeignKey(con, d, (TableDef) fk[0], (ForeignKeyDef) fk[1]);
		for (TableDef td : changed)
			storeVersion(con, td.getEntityName(), td.getVersion());
		if (!con.getAutoCommit())
			con.commit();
	}

	/**
	 * Runtime change of a table: applies the steps of newDef above the stored version and
	 * registers newDef in place of oldDef.
	 */
	public synchronized void updateTableDef(Connection con, TableDef oldDef, TableDef newDef) throws SQLException {
		if (null != oldDef && !oldDef.getEntityName().equals(newDef.getEntityName()))
			m_defs.remove(oldDef.getEntityName());
		List<TableDef> l = new ArrayList<TableDef>();
		l.add(newDef);
		upgrade(con, l);
	}

	private void ensureTablesTable(Connection con, Dialect d) throws SQLException {
		if (tablesTableExists(con))
			return;
		exec(con, "CREATE TABLE " + TABLES_TABLE + " (ENTITY_NAME VARCHAR(255) NOT NULL, DB_NAME VARCHAR(64) NOT NULL, "
				+ "VERSION INTEGER NOT NULL, CONSTRAINT " + TABLES_TABLE + "_PK PRIMARY KEY (ENTITY_NAME))");
	}

	private void storeVersion(Connection con, String entity, int version) throws SQLException {
		boolean exists = m_versions.containsKey(entity);
		PreparedStatement ps = con.prepareStatement(exists ? "UPDATE " + TABLES_TABLE
				+ " SET VERSION = ?, DB_NAME = ? WHERE ENTITY_NAME = ?" : "INSERT INTO " + TABLES_TABLE
				+ " (VERSION, DB_NAME, ENTITY_NAME) VALUES (?, ?, ?)");
		try {
			ps.setInt(1, version);
			ps.setString(2, m_dbNames.get(entity));
			ps.setString(3, entity);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		m_versions.put(entity, version);
	}

	private void exec(Connection con, String sql) throws SQLException {
		if (s_log.isDebugEnabled())
			s_log.debug(sql);
		Statement st = con.createStatement();
		try {
			st.execute(sql);
		} catch (SQLException e) {
			throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e.getErrorCode(), e);
		} finally {
			st.close();
		}
	}

	private void createTable(Connection con, Dialect d, TableDef td, List<Object[]> fks) throws SQLException {
		String table = getTableDbName(td.getEntityName());
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		boolean first = true;
		for (FieldDef fd : td.getFields().asList()) {
			if (!first)
				sb.append(", ");
			first = false;
			sb.append(d.columnDef(fd, false));
		}
		PrimaryKeyDef pk = td.getPrimaryKey();
		if (null != pk)
			sb.append(", CONSTRAINT ").append(constraintDbName(table, pk.getName())).append(" PRIMARY KEY (")
					.append(d.columnList(pk.getColumns())).append(")");
		sb.append(")");
		exec(con, sb.toString());
		for (IndexDef idx : td.getIndices().asList())
			createIndex(con, d, table, idx);
		for (ConstraintDef c : td.getKeys().asList())
			if (c instanceof ForeignKeyDef)
				fks.add(new Object[] { td, c });
	}

	private void alterTable(Connection con, Dialect d, TableDef td, int stored, List<Object[]> fks) throws SQLException {
		String table = getTableDbName(td.getEntityName());
		for (Modification m : td.getModifications()) {
			if (m.getModNo() <= stored)
				continue;
			switch (m.getKind()) {
			case ADD_FIELD:
				exec(con, d.addColumn(table, (FieldDef) m.getObject()));
				break;
			case ADD_PRIMARY_KEY: {
				PrimaryKeyDef pk = (PrimaryKeyDef) m.getObject();
				exec(con, "ALTER TABLE " + table + " ADD CONSTRAINT " + constraintDbName(table, pk.getName())
						+ " PRIMARY KEY (" + d.columnList(pk.getColumns()) + ")");
				break;
			}
			case ADD_FOREIGN_KEY:
				fks.add(new Object[] { td, m.getObject() });
				break;
			case ADD_INDEX:
				createIndex(con, d, table, (IndexDef) m.getObject());
				break;
			case DELETE_FIELD:
				dropColumn(con, d, table, m.getObject().getName());
				break;
			case DELETE_INDEX:
				dropConstraint(con, d, td, table, (ConstraintDef) m.getObject(), fks);
				break;
			}
		}
	}

	private void dropColumn(Connection con, Dialect d, String table, String col) throws SQLException {
		if (DbType.MSSQL == d.getDbType()) {
			// SQL Server refuses to drop a column while its default constraint exists.
			List<String> defaults = new ArrayList<String>();
			PreparedStatement ps = con.prepareStatement("SELECT dc.name FROM sys.default_constraints dc "
					+ "JOIN sys.columns c ON c.object_id = dc.parent_object_id AND c.column_id = dc.parent_column_id "
					+ "WHERE dc.parent_object_id = OBJECT_ID(?) AND UPPER(c.name) = ?");
			try {
				ps.setString(1, table);
				ps.setString(2, col.toUpperCase(Locale.ENGLISH));
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					defaults.add(rs.getString(1));
			} finally {
				ps.close();
			}
			for (String dc : defaults)
				exec(con, "ALTER TABLE " + table + " DROP CONSTRAINT " + dc);
		}
		exec(con, d.dropColumn(table, col));
	}

	private void dropConstraint(Connection con, Dialect d, TableDef td, String table, ConstraintDef c,
			List<Object[]> fks) throws SQLException {
		String name = constraintDbName(table, c.getName());
		if (c instanceof IndexDef)
			exec(con, d.dropIndex(table, name));
		else if (c instanceof PrimaryKeyDef)
			exec(con, d.dropPrimaryKey(table, name));
		else {
			// A key added earlier in this same upgrade is still pending: it is not created at all.
			for (int i = 0; i < fks.size(); i++)
				if (fks.get(i)[0] == td && fks.get(i)[1] == c) {
					fks.remove(i);
					return;
				}
			if (isCreatedInDb((ForeignKeyDef) c))
				exec(con, d.dropForeignKey(table, name));
		}
	}

	private void createIndex(Connection con, Dialect d, String table, IndexDef idx) throws SQLException {
		StringBuilder cols = new StringBuilder();
		for (String c : idx.getColumns()) {
			if (cols.length() > 0)
				cols.append(", ");
			cols.append(d.column(c));
			if (!idx.isAscending())
				cols.append(" DESC");
		}
		exec(con, "CREATE " + (idx.isUnique() ? "UNIQUE " : "") + "INDEX " + constraintDbName(table, idx.getName())
				+ " ON " + table + " (" + cols + ")");
	}

	/**
	 * Foreign keys are checked against the definitions (EReferenceError), but only those with ON
	 * DELETE CASCADE become database constraints: the program writes rows before the rows they
	 * refer to (a collection before its file, the files of the reserved tree in the order of
	 * their objects) and relies on the database only for cascading deletes (blob versions of a
	 * blob head).
	 */
	static boolean isCreatedInDb(ForeignKeyDef fk) {
		return fk.isCascadeDelete();
	}

	private void addForeignKey(Connection con, Dialect d, TableDef td, ForeignKeyDef fk) throws SQLException {
		if (!isCreatedInDb(fk))
			return;
		// A key whose columns were dropped again in the same upgrade is skipped.
		for (String c : fk.getColumns())
			if (null == td.getFields().findElement(c))
				return;
		ConstraintDef ref = resolveReference(td, fk);
		String table = getTableDbName(td.getEntityName());
		exec(con, "ALTER TABLE " + table + " ADD CONSTRAINT " + constraintDbName(table, fk.getName()) + " FOREIGN KEY ("
				+ d.columnList(fk.getColumns()) + ") REFERENCES " + getTableDbName(fk.getRefEntityName()) + " ("
				+ d.columnList(ref.getColumns()) + ")" + (fk.isCascadeDelete() ? " ON DELETE CASCADE" : ""));
	}
}
