package com.beldevex.dbo;

import com.beldevex.db.ddl.TableDef;

/**
 * A table put as a database object; created and upgraded by ExDBOATables. The entity name is the
 * class name.
 */
public class DBOTableDef extends TableDef implements IDBObject {

	public DBOTableDef() {
	}

	public DBOTableDef(String entityName) {
		super(entityName);
	}

	public Object getKey() {
		return getEntityName();
	}

	public Class getActualizerClass() {
		return ExDBOATables.class;
	}

	/** None: the table actualizer creates foreign keys after all its tables. */
	public IDBObject[] getDependiencies() {
		return new IDBObject[0];
	}

	public IDBObject[] synthDBObjects() {
		return new IDBObject[0];
	}
}
