/*
 * Field type that, beyond IField, exposes its TableDef column definition.
 */
package com.beldevex.server.srvapi.filesystem.fields;

import com.beldevex.db.ddl.TableDef;

public interface ISimple extends IField {

	TableDef.FieldDef getFieldDef();
}
