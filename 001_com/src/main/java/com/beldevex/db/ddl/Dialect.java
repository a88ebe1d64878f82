package com.beldevex.db.ddl;

import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * SQL differences between the supported databases: type names, identifier quoting, index and
 * column statements, name lengths.
 *
 * Column identifiers are upper-cased and quoted (so words such as SIZE are safe); table names
 * are plain upper-case identifiers that callers paste into SQL as they are.
 */
public class Dialect {
	private static volatile Dialect s_current = new Dialect(UpgradeRunner.DbType.DERBY);

	/** Words that may not be used as a table name without quotes. */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("ORDER", "USER", "GROUP", "TABLE",
			"SELECT", "KEY", "INDEX", "FROM", "WHERE", "FILE", "SIZE", "VALUE", "VALUES", "DATA", "NAME", "TYPE",
			"TIME", "DATE", "TIMESTAMP", "SESSION", "SESSIONS", "TRIGGER", "VIEW", "COLUMN", "CHECK", "CASE", "END",
			"LOCK", "OPTION", "OPTIONS", "PUBLIC", "ROLE", "ROW", "ROWS", "SCHEMA", "SET", "UPDATE", "DELETE",
			"INSERT", "UNION", "CROSS", "JOIN", "ON", "AS", "BY", "TO", "IN", "IS", "OR", "AND", "NOT", "NULL",
			"PRIMARY", "FOREIGN", "REFERENCES", "CONSTRAINT", "DEFAULT", "DESC", "ASC", "ALL", "ANY", "SOME",
			"LEVEL", "COMMENT", "COMMENTS", "WORK", "READ", "WRITE", "CURRENT", "SYSTEM", "GLOBAL", "LOCAL"));

	private final UpgradeRunner.DbType m_type;

	public Dialect(UpgradeRunner.DbType type) {
		m_type = type;
	}

	/** Dialect of the database the server works with (Derby until one is detected). */
	public static Dialect getCurrent() {
		return s_current;
	}

	public static void setCurrent(UpgradeRunner.DbType type) {
		if (s_current.m_type != type)
			s_current = new Dialect(type);
	}

	public UpgradeRunner.DbType getDbType() {
		return m_type;
	}

	public String getQuote() {
		return UpgradeRunner.DbType.MYSQL == m_type ? "`" : "\"";
	}

	/** Column identifier as created by the DDL: upper case, quoted. */
	public String column(String name) {
		return getQuote() + name.toUpperCase(Locale.ENGLISH) + getQuote();
	}

	/** Quoted identifier keeping its case, for result labels. */
	public String label(String name) {
		return getQuote() + name + getQuote();
	}

	/** Longest name of a table, constraint or index. */
	public int getMaxNameLength() {
		switch (m_type) {
		case FIREBIRD:
			return 31;
		case MYSQL:
			return 64;
		default:
			return 128;
		}
	}

	public static boolean isReserved(String upperName) {
		return RESERVED.contains(upperName);
	}

	public String typeName(FieldDef fd) {
		ColumnType t = fd.getType();
		int size = fd.getSize() > 0 ? fd.getSize() : 255;
		switch (t) {
		case INT:
			return UpgradeRunner.DbType.MSSQL == m_type ? "INT" : "INTEGER";
		case LONG:
			return "BIGINT";
		case SMALLINT:
			return "SMALLINT";
		case NVARCHAR:
			switch (m_type) {
			case MSSQL:
			case MYSQL:
				return "NVARCHAR(" + size + ")";
			case FIREBIRD:
				return "VARCHAR(" + size + ") CHARACTER SET UTF8";
			default:
				return "VARCHAR(" + size + ")";
			}
		case VARCHAR:
			return "VARCHAR(" + size + ")";
		case CHAR:
			return "CHAR(" + size + ")";
		case BLOB:
			switch (m_type) {
			case MSSQL:
				return "VARBINARY(MAX)";
			case MYSQL:
				return "LONGBLOB";
			default:
				return "BLOB";
			}
		case DATETIME:
			return (UpgradeRunner.DbType.MSSQL == m_type || UpgradeRunner.DbType.MYSQL == m_type) ? "DATETIME"
					: "TIMESTAMP";
		}
		throw new TableDef.EDBObjectException("Unknown column type " + t);
	}

	/** SQL literal of a default value. */
	public String literal(Object v) {
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? "1" : "0";
		if (v instanceof Number)
			return v.toString();
		if (v instanceof Enum)
			return Integer.toString(((Enum<?>) v).ordinal());
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/**
	 * Column definition. When adding to a table that may hold rows, a NOT NULL column without a
	 * default gets the zero of its type as default, as the databases require one.
	 */
	public String columnDef(FieldDef fd, boolean forAdd) {
		StringBuilder sb = new StringBuilder();
		sb.append(column(fd.getName())).append(' ').append(typeName(fd));
		Object def = fd.getDefaultValue();
		boolean notNull = fd.isNotNull();
		if (null == def && notNull && forAdd) {
			switch (fd.getType()) {
			case INT:
			case LONG:
			case SMALLINT:
				def = 0;
				break;
			case NVARCHAR:
			case VARCHAR:
			case CHAR:
				def = "";
				break;
			default:
				notNull = false;
			}
		}
		if (null != def && ColumnType.BLOB != fd.getType())
			sb.append(" DEFAULT ").append(literal(def));
		if (notNull)
			sb.append(" NOT NULL");
		return sb.toString();
	}

	public String addColumn(String table, FieldDef fd) {
		String kw = (UpgradeRunner.DbType.MSSQL == m_type || UpgradeRunner.DbType.FIREBIRD == m_type) ? " ADD "
				: " ADD COLUMN ";
		return "ALTER TABLE " + table + kw + columnDef(fd, true);
	}

	public String dropColumn(String table, String col) {
		return "ALTER TABLE " + table + (UpgradeRunner.DbType.FIREBIRD == m_type ? " DROP " : " DROP COLUMN ")
				+ column(col);
	}

	public String dropIndex(String table, String index) {
		switch (m_type) {
		case MYSQL:
			return "DROP INDEX " + index + " ON " + table;
		case MSSQL:
			return "DROP INDEX " + table + "." + index;
		default:
			return "DROP INDEX " + index;
		}
	}

	public String dropPrimaryKey(String table, String name) {
		switch (m_type) {
		case MSSQL:
		case FIREBIRD:
			return "ALTER TABLE " + table + " DROP CONSTRAINT " + name;
		default:
			return "ALTER TABLE " + table + " DROP PRIMARY KEY";
		}
	}

	public String dropForeignKey(String table, String name) {
		return "ALTER TABLE " + table + (UpgradeRunner.DbType.MYSQL == m_type ? " DROP FOREIGN KEY " : " DROP CONSTRAINT ")
				+ name;
	}

	public String columnList(Iterable<String> cols) {
		StringBuilder sb = new StringBuilder();
		for (String c : cols) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(column(c));
		}
		return sb.toString();
	}
}
