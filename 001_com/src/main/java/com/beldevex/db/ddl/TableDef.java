package com.beldevex.db.ddl;

import com.beldevex.server.soap.VObject;
import com.beldevex.utils.IName;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a database table as a numbered list of modifications (fields, keys, indexes and
 * drops). The database keeps the number of the last modification applied to each table; an
 * upgrade applies the modifications numbered above it (see UpgradeRunner).
 *
 * The entity (logical) name is the class name unless given explicitly; the physical name is
 * assigned by UpgradeRunner.
 */
public class TableDef implements Cloneable {

	/** Base of the schema errors; unchecked, tables are built in constructors and static initialisers. */
	public static class EDBObjectException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EDBObjectException(String msg) {
			super(msg);
		}

		public EDBObjectException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/** A field, key or index name given twice in one table. */
	public static class ENameRedefinition extends EDBObjectException {
		private static final long serialVersionUID = 1L;

		public ENameRedefinition(String entity, String name) {
			super(MessageFormat.format("Name {1} is already defined in table {0}", entity, name));
		}
	}

	/** A reference to an unknown table, field or constraint. */
	public static class EReferenceError extends EDBObjectException {
		private static final long serialVersionUID = 1L;

		public EReferenceError(String msg) {
			super(msg);
		}
	}

	/**
	 * Column definition.
	 */
	public static class FieldDef implements IName, Cloneable {
		public enum ColumnType {
			INT, LONG, SMALLINT, NVARCHAR, VARCHAR, CHAR, BLOB, DATETIME
		}

		private static final String VO_TYPE = "FieldDef";
		private static final String P_NAME = "name";
		private static final String P_TYPE = "type";
		private static final String P_SIZE = "size";
		private static final String P_NOTNULL = "notNull";
		private static final String P_DEFAULT = "default";

		private final String m_name;
		private final ColumnType m_type;
		private final int m_size;
		private final boolean m_notNull;
		private final Object m_defaultValue;

		public FieldDef(String name, ColumnType type, int size, boolean notNull, Object defaultValue) {
			m_name = name;
			m_type = type;
			m_size = size;
			m_notNull = notNull;
			m_defaultValue = defaultValue;
		}

		public static FieldDef createScalarField(String name, ColumnType t, boolean notNull) {
			return createScalarField(name, t, notNull, null);
		}

		public static FieldDef createScalarField(String name, ColumnType t, boolean notNull, Object defaultValue) {
			return new FieldDef(name, t, 0, notNull, defaultValue);
		}

		public static FieldDef createStringField(String name, ColumnType t, int size, boolean notNull, String defaultValue) {
			return new FieldDef(name, t, size, notNull, defaultValue);
		}

		public static boolean isStringType(ColumnType t) {
			return ColumnType.NVARCHAR == t || ColumnType.VARCHAR == t || ColumnType.CHAR == t;
		}

		/**
		 * java.sql.Types code of a column type, for setNull. NVARCHAR binds as VARCHAR.
		 */
		public static int sqlType(ColumnType t) {
			switch (t) {
			case INT:
				return Types.INTEGER;
			case LONG:
				return Types.BIGINT;
			case SMALLINT:
				return Types.SMALLINT;
			case NVARCHAR:
			case VARCHAR:
				return Types.VARCHAR;
			case CHAR:
				return Types.CHAR;
			case BLOB:
				return Types.BLOB;
			case DATETIME:
				return Types.TIMESTAMP;
			}
			throw new EDBObjectException("Unknown column type " + t);
		}

		public String getName() {
			return m_name;
		}

		public ColumnType getType() {
			return m_type;
		}

		public int getSize() {
			return m_size;
		}

		public boolean isNotNull() {
			return m_notNull;
		}

		public Object getDefaultValue() {
			return m_defaultValue;
		}

		public VObject toVObject() {
			VObject res = new VObject(VO_TYPE);
			res.setProp(P_NAME, m_name);
			res.setProp(P_TYPE, m_type.name());
			res.setProp(P_SIZE, m_size);
			res.setProp(P_NOTNULL, m_notNull ? 1 : 0);
			if (null != m_defaultValue)
				res.setProp(P_DEFAULT, m_defaultValue);
			return res;
		}

		public static FieldDef fromVObject(VObject vo) {
			Object def = vo.queryProp(P_DEFAULT);
			Object notNull = vo.getProp(P_NOTNULL);
			boolean nn = notNull instanceof Boolean ? ((Boolean) notNull).booleanValue() : ((Number) notNull).intValue() != 0;
			return new FieldDef((String) vo.getProp(P_NAME), ColumnType.valueOf((String) vo.getProp(P_TYPE)),
					((Number) vo.getProp(P_SIZE)).intValue(), nn, def);
		}

		@Override
		public String toString() {
			return m_name;
		}
	}

	/** An entry of a named list; getElement returns the named object. */
	public static class NamedElement<T extends IName> {
		private final T m_element;

		NamedElement(T element) {
			m_element = element;
		}

		public T getElement() {
			return m_element;
		}
	}

	/** Ordered list of named elements; names compare case-insensitively, as in the database. */
	public static class NamedList<T extends IName> implements Cloneable {
		protected ArrayList<T> m_items = new ArrayList<T>();

		public int size() {
			return m_items.size();
		}

		public T getElement(int idx) {
			return m_items.get(idx);
		}

		public NamedElement<T> findElement(String name) {
			int idx = indexOf(name);
			return idx < 0 ? null : new NamedElement<T>(m_items.get(idx));
		}

		int indexOf(String name) {
			for (int i = 0; i < m_items.size(); i++)
				if (m_items.get(i).getName().equalsIgnoreCase(name))
					return i;
			return -1;
		}

		public List<T> asList() {
			return Collections.unmodifiableList(m_items);
		}

		@SuppressWarnings("unchecked")
		NamedList<T> copy() {
			try {
				NamedList<T> res = (NamedList<T>) super.clone();
				res.m_items = new ArrayList<T>(m_items);
				return res;
			} catch (CloneNotSupportedException e) {
				throw new EDBObjectException(e.getMessage(), e);
			}
		}
	}

	public static class Fields extends NamedList<FieldDef> {
	}

	/** Primary key, foreign key or index. */
	public static abstract class ConstraintDef implements IName {
		private final String m_name;
		private final List<String> m_columns;

		ConstraintDef(String name, String[] cols) {
			m_name = name;
			m_columns = Collections.unmodifiableList(Arrays.asList(cols.clone()));
		}

		public String getName() {
			return m_name;
		}

		public List<String> getColumns() {
			return m_columns;
		}
	}

	public static class PrimaryKeyDef extends ConstraintDef {
		PrimaryKeyDef(String name, String[] cols) {
			super(name, cols);
		}
	}

	public static class ForeignKeyDef extends ConstraintDef {
		private final String m_refEntity;
		private final String m_refConstraint;
		private final boolean m_cascadeDelete;

		ForeignKeyDef(String name, String[] cols, String refEntity, String refConstraint, boolean cascadeDelete) {
			super(name, cols);
			m_refEntity = refEntity;
			m_refConstraint = refConstraint;
			m_cascadeDelete = cascadeDelete;
		}

		public String getRefEntityName() {
			return m_refEntity;
		}

		public String getRefConstraintName() {
			return m_refConstraint;
		}

		public boolean isCascadeDelete() {
			return m_cascadeDelete;
		}
	}

	public static class IndexDef extends ConstraintDef {
		private final boolean m_unique;
		private final boolean m_ascending;

		IndexDef(String name, String[] cols, boolean unique, boolean ascending) {
			super(name, cols);
			m_unique = unique;
			m_ascending = ascending;
		}

		public boolean isUnique() {
			return m_unique;
		}

		public boolean isAscending() {
			return m_ascending;
		}
	}

	public static class Indices extends NamedList<IndexDef> {
	}

	public static class Constraints extends NamedList<ConstraintDef> {
	}

	/** Kinds of modification. */
	public enum ModKind {
		ADD_FIELD, ADD_PRIMARY_KEY, ADD_FOREIGN_KEY, ADD_INDEX, DELETE_FIELD, DELETE_INDEX
	}

	/** One numbered definition step. */
	public static class Modification {
		private final int m_modNo;
		private final ModKind m_kind;
		private final IName m_object;

		Modification(int modNo, ModKind kind, IName object) {
			m_modNo = modNo;
			m_kind = kind;
			m_object = object;
		}

		public int getModNo() {
			return m_modNo;
		}

		public ModKind getKind() {
			return m_kind;
		}

		/** FieldDef, ConstraintDef or, for deletions, the deleted object. */
		public IName getObject() {
			return m_object;
		}
	}

	private final String m_entityName;
	private ArrayList<Modification> m_mods = new ArrayList<Modification>();
	private Fields m_fields = new Fields();
	private Indices m_indices = new Indices();
	/** Primary and foreign keys. */
	private Constraints m_keys = new Constraints();

	public TableDef() {
		m_entityName = getClass().getName();
	}

	public TableDef(String entityName) {
		m_entityName = entityName;
	}

	public String getEntityName() {
		return m_entityName;
	}

	/** Number of the last modification; 0 for an empty definition. */
	public int getVersion() {
		return m_mods.isEmpty() ? 0 : m_mods.get(m_mods.size() - 1).getModNo();
	}

	public List<Modification> getModifications() {
		return Collections.unmodifiableList(m_mods);
	}

	public Fields getFields() {
		return m_fields;
	}

	/** The indexes as they are now; a copy, so callers may delete indexes while walking it. */
	public Indices getIndices() {
		return (Indices) m_indices.copy();
	}

	/** Primary and foreign keys in definition order. */
	public Constraints getKeys() {
		return m_keys;
	}

	public PrimaryKeyDef getPrimaryKey() {
		for (ConstraintDef c : m_keys.m_items)
			if (c instanceof PrimaryKeyDef)
				return (PrimaryKeyDef) c;
		return null;
	}

	/** Key or index of this table by its (logical) constraint name, or null. */
	public ConstraintDef findConstraint(String name) {
		NamedElement<ConstraintDef> k = m_keys.findElement(name);
		if (null != k)
			return k.getElement();
		NamedElement<IndexDef> i = m_indices.findElement(name);
		return null == i ? null : i.getElement();
	}

	private void addMod(int modNo, ModKind kind, IName obj) {
		if (modNo < getVersion())
			throw new EDBObjectException(MessageFormat.format("Table {0}: modification {1} follows modification {2}",
					m_entityName, modNo, getVersion()));
		m_mods.add(new Modification(modNo, kind, obj));
	}

	private void checkColumns(String[] cols) {
		for (String c : cols)
			if (m_fields.indexOf(c) < 0)
				throw new EReferenceError(MessageFormat.format("Table {0} has no field {1}", m_entityName, c));
	}

	private void checkNewConstraint(String name) {
		if (null != findConstraint(name))
			throw new ENameRedefinition(m_entityName, name);
	}

	public void addField(int modNo, FieldDef f) {
		if (m_fields.indexOf(f.getName()) >= 0)
			throw new ENameRedefinition(m_entityName, f.getName());
		addMod(modNo, ModKind.ADD_FIELD, f);
		m_fields.m_items.add(f);
	}

	public void addScalarField(int modNo, String name, FieldDef.ColumnType t, boolean notNull, Object defaultValue) {
		addField(modNo, FieldDef.createScalarField(name, t, notNull, defaultValue));
	}

	public void addPrimaryKey(int modNo, String constraintName, String[] cols) {
		checkNewConstraint(constraintName);
		checkColumns(cols);
		if (null != getPrimaryKey())
			throw new ENameRedefinition(m_entityName, "primary key " + constraintName);
		PrimaryKeyDef pk = new PrimaryKeyDef(constraintName, cols);
		addMod(modNo, ModKind.ADD_PRIMARY_KEY, pk);
		m_keys.m_items.add(pk);
	}

	/**
	 * @param refEntityName
	 *            entity name of the referenced table
	 * @param refConstraintName
	 *            primary key or unique index of the referenced table
	 * @param cascadeDelete
	 *            ON DELETE CASCADE
	 */
	public void addForeignKey(int modNo, String name, String[] cols, String refEntityName, String refConstraintName,
			boolean cascadeDelete) {
		checkNewConstraint(name);
		checkColumns(cols);
		ForeignKeyDef fk = new ForeignKeyDef(name, cols, refEntityName, refConstraintName, cascadeDelete);
		addMod(modNo, ModKind.ADD_FOREIGN_KEY, fk);
		m_keys.m_items.add(fk);
	}

	public void addIndex(int modNo, String name, String[] cols, boolean unique, boolean ascending) {
		checkNewConstraint(name);
		checkColumns(cols);
		IndexDef idx = new IndexDef(name, cols, unique, ascending);
		addMod(modNo, ModKind.ADD_INDEX, idx);
		m_indices.m_items.add(idx);
	}

	public void deleteField(int modNo, String name) {
		int idx = m_fields.indexOf(name);
		if (idx < 0)
			throw new EReferenceError(MessageFormat.format("Table {0} has no field {1}", m_entityName, name));
		addMod(modNo, ModKind.DELETE_FIELD, m_fields.m_items.get(idx));
		m_fields.m_items.remove(idx);
	}

	/** Drops an index, or a primary or foreign key, by name. */
	public void deleteIndex(int modNo, String name) {
		int idx = m_indices.indexOf(name);
		if (idx >= 0) {
			addMod(modNo, ModKind.DELETE_INDEX, m_indices.m_items.get(idx));
			m_indices.m_items.remove(idx);
			return;
		}
		idx = m_keys.indexOf(name);
		if (idx < 0)
			throw new EReferenceError(MessageFormat.format("Table {0} has no index or key {1}", m_entityName, name));
		addMod(modNo, ModKind.DELETE_INDEX, m_keys.m_items.get(idx));
		m_keys.m_items.remove(idx);
	}

	/** Deep copy: later modifications of the copy leave this definition unchanged. */
	@SuppressWarnings("unchecked")
	@Override
	public TableDef clone() throws CloneNotSupportedException {
		TableDef res = (TableDef) super.clone();
		res.m_mods = (ArrayList<Modification>) m_mods.clone();
		res.m_fields = (Fields) m_fields.copy();
		res.m_indices = (Indices) m_indices.copy();
		res.m_keys = (Constraints) m_keys.copy();
		return res;
	}

	@Override
	public String toString() {
		return m_entityName + " v" + getVersion();
	}
}
