/*
 * Queues messages: each row holds an id, a recipient email and the id of a blob with the message
 * text. Inserting writes the text to blob storage first and then the row. PQGet reads the email
 * and blob id for a message id; PQDelete removes the row with that id.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.qbuilder.QDelete;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.filesystem.BlobData;
import com.beldevex.server.srvapi.SrvApiAlgs;

import java.io.ByteArrayInputStream;

public class TMessageQueue extends TableDef {
	public static final FieldDef id = FieldDef.createScalarField("id", FieldDef.ColumnType.LONG, true);
	public static final FieldDef email = FieldDef.createStringField("email", FieldDef.ColumnType.NVARCHAR, 255, true, "");
	public static final FieldDef message = FieldDef.createScalarField("message", FieldDef.ColumnType.LONG, true);
	
	public static class PQInsert extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TMessageQueue.class)
					.addCol(id)
					.addCol(email)
					.addCol(message)
					);
		}
		
		/**
		 * writeData runs before the statement container is opened, so the blob id exists before
		 * the row refers to it through fk_blob.
		 */
		public static void exec(long id, String email, String msg) {
			// message body is stored as a blob, the row keeps its id
			ByteArrayInputStream is = new ByteArrayInputStream(msg.getBytes());
			long blob_id = SrvApiAlgs.getIBlobData().getInternalRW().writeData(is);
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				ps.setLong(1, id);
				ps.setObject(2, email);
				ps.setLong(3, blob_id);
				ps.execute();
			} finally {
				sc.close();
			}
		}
	}

	public static class PQGet extends PrepSql {
		@Override
		public QStatement buildSql() {
			// Binds one parameter, the message id. Column 1 is the email and column 2 is the blob
			// id; the text itself must be read from blob storage with that id.
			return new QSelect()
			.joinLast(new SrvTable(TMessageQueue.class)
			.addCol(email)
			.addCol(message))
			.where(new WhereClause()
			.andCompare("", id.getName(), "="));
		}
		
	}
	
	public static class PQDelete extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QDelete(new SrvTable(TMessageQueue.class))
			.where(new WhereClause()
			.andCompare("", id.getName(), "="));
		}
		
		/**
		 * Removes the row matching id; calling it again for the same id matches no row and changes
		 * nothing.
		 */
		public static void exec(long id) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQDelete.class);
				ps.setLong(1, id);
				ps.execute();
			} finally {
				sc.close();
			}
		}
	}
	
	public TMessageQueue() {
		// Steps follow on from getVersion(): three fields, a primary key on id, then a foreign key
		// from message to the BlobData key.
		int v = getVersion();
		addField(++v, id);
		addField(++v, email);
		addField(++v, message);
		
		addPrimaryKey(++v, "pk", new String[]{id.getName()});
		addForeignKey(++v, "fk_blob", new String[]{message.getName()}, BlobData.class.getName(), "pk", false);
	}
}
