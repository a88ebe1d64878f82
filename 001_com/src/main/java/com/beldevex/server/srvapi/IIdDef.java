package com.beldevex.server.srvapi;

import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.utils.IName;

/**
 * The type of key and reference columns (LONG).
 */
public interface IIdDef {
	FieldDef getFieldDef();

	/** Key columns of type LONG, as every table of the server uses. */
	public static class LongIdDef implements IIdDef {
		public FieldDef getFieldDef() {
			return Helper.getFieldDef("id", true);
		}
	}

	public static class Helper {
		/** Name of the reference to the parent row. */
		public static final String PARENT_ID = "parent_id";

		/** Nullable key or reference column. */
		public static FieldDef getFieldDef(String name) {
			return getFieldDef(name, false);
		}

		public static FieldDef getFieldDef(String name, boolean notNull) {
			return FieldDef.createScalarField(name, FieldDef.ColumnType.LONG, notNull);
		}

		public static FieldDef getFieldDef(IName name) {
			return getFieldDef(name.getName());
		}

		public static FieldDef getFieldDef(IName name, boolean notNull) {
			return getFieldDef(name.getName(), notNull);
		}

		/** The parent_id column. */
		public static FieldDef getParentRef(boolean notNull) {
			return getFieldDef(PARENT_ID, notNull);
		}
	}
}
