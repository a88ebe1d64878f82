/*
 * Records per-row change history and reads it back. writeTransactionData turns a TransactionData
 * into one header record per changed row in TTransactionHistory and one detail record per changed
 * field in TTransactionHistoryRows, linked by a generated history id. readTransactionData rebuilds
 * TransactionData objects from those records for one author. Both paths create their two
 * business-logic objects from the same current server transaction, so header and detail writes
 * share it. A header must be written before its details, because the detail table's foreign key
 * points at the header's primary key.
 */
package com.beldevex.server.plugins.kernel.history;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiAlgs2;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryWriter {
	/**
	 * Header table with one record per changed row, keyed by its own generated history id rather
	 * than by the row id, so the same row can appear in many records.
	 */
	public static class TTransactionHistory extends TableDef{
		public final static TableDef.FieldDef author = IIdDef.Helper.getFieldDef("author");
		public final static TableDef.FieldDef stated_at = TableDef.FieldDef.createScalarField("started_at",TableDef.FieldDef.ColumnType.LONG,true);
		public final static TableDef.FieldDef row_id = IIdDef.Helper.getFieldDef("row_id");
		public final static TableDef.FieldDef row_history_id = IIdDef.Helper.getFieldDef("row_history_id");

		public TTransactionHistory() {
			this.addField(1, author);
			this.addField(2, stated_at);
			this.addField(3, row_id);
			this.addField(4, row_history_id);
			
			// Only the history id is unique; author and row id may repeat across records.
			this.addPrimaryKey(5, "pk", new String[]{row_history_id.getName()});
		}
		
		public static class BL extends BusinessLogic{

			@Override
			public Class getTable() {
				return TTransactionHistory.class;
			}

			/**
			 * Returns author, start time, row id and history id in that order, and
			 * readTransactionData reads columns 1 to 4 by that order.
			 */
			public ResSet read(long authorId) {
				return select(new IName[]{
						author, 
						stated_at, 
						row_id, 
						row_history_id}, 
						
						new IName[]{author}, 
						new Object[]{authorId});
			}

			public long write(Long vauthor, Long startedAt, Long rowId) {
				// Each call generates a fresh id, so writing the same row twice gives two headers;
				// the id is returned so the detail records can reference it.
				long rhId = SrvApiAlgs.generateId();
				insert(
						new IName[]{
								author, 
								stated_at, 
								row_id, 
								row_history_id},
						new Object[]{
								vauthor, 
								startedAt, 
								rowId,
								rhId});
				return rhId;
			}
		}
	}

	/**
	 * Detail table with one record per field change, holding the field id and the old and new
	 * values as text of at most VALUE_SZ characters, tied to a header through the foreign key on
	 * the history id.
	 */
	public static class TTransactionHistoryRows extends TableDef{
		public static final int VALUE_SZ = 8000;

		public final static TableDef.FieldDef row_history_id = IIdDef.Helper.getFieldDef("row__history_id");
		public final static TableDef.FieldDef field_id = IIdDef.Helper.getFieldDef("field_id");
		public final static TableDef.FieldDef old_value = TableDef.FieldDef.createStringField("old_value", TableDef.FieldDef.ColumnType.VARCHAR, VALUE_SZ, false, null);
		public final static TableDef.FieldDef new_value = TableDef.FieldDef.createStringField("new_value", TableDef.FieldDef.ColumnType.VARCHAR, VALUE_SZ, false, null);

		public TTransactionHistoryRows() {
			this.addField(1, row_history_id);
			this.addField(2, field_id);
			this.addField(3, old_value);
			this.addField(4, new_value);
			
			this.addForeignKey(5, "fk", new String[]{row_history_id.getName()}, TTransactionHistory.class.getName(), "pk", false);
		}
		
		public static class BL extends BusinessLogic{

			@Override
			public Class getTable() {
				return TTransactionHistoryRows.class;
			}

			protected ResSet select(long rhId) {
				return super.select(
						new IName[]{
								row_history_id, 
								field_id, 
								old_value, 
								new_value}, 
						
						new IName[]{row_history_id},
						new Object[]{rhId});
			}

			protected void insert(long rhId, TransactionData.Row row) {
				// Each entry maps a field id to its old/new pair; an empty row writes no detail
				// records and leaves its header standing alone.
				for (Map.Entry<Long, TransactionData.Field> entry : row.entrySet()) {
					super.insert(
							new IName[]{
									row_history_id, 
									field_id, 
									old_value, 
									new_value},
						
							new Object[]{
									rhId, 
									entry.getKey(),
									toSqlValue(entry.getValue().getOld()),
									toSqlValue(entry.getValue().getNew())});
				}
			}

			// Versioned values are stored as "value:version", others are truncated to the column size
			private Object toSqlValue(Object value) {
				// A 9000-character value keeps only its first 8000 characters; a null value stays
				// null, so the column gets no text.
				String res = null;
				if(null != value){
					if(value instanceof TransactionData.VersionedField){
						TransactionData.VersionedField vf = (TransactionData.VersionedField) value;
						res = String.format("%d:%d", vf.m_value, vf.m_version);
					}else{
						res = value.toString();
						if(res.length() > VALUE_SZ){
							res = res.substring(0, VALUE_SZ);
						}
					}
				}
				return res;
			}
			
		}		
	}
	
	public static void writeTransactionData(TransactionData data){
		ISrvSmartTran trn = SrvApiAlgs2.getIServerTran();
		TTransactionHistory.BL bl = trn.instantiateBL(TTransactionHistory.BL.class);
		TTransactionHistoryRows.BL rhBL = trn.instantiateBL(TTransactionHistoryRows.BL.class);

		// Keys are row ids; every row gets its own header carrying the transaction's author and
		// start time.
		for (Map.Entry<Long, TransactionData.Row> entry : data.entrySet()) {
			long rhId = bl.write(data.getAuthor(), data.getStartedAt(), entry.getKey());
			rhBL.insert(rhId, entry.getValue());
		}
	}

	public static List<TransactionData> readTransactionData(long authorId){
		ISrvSmartTran trn = SrvApiAlgs2.getIServerTran();
		TTransactionHistory.BL bl = trn.instantiateBL(TTransactionHistory.BL.class);
		TTransactionHistoryRows.BL rhBL = trn.instantiateBL(TTransactionHistoryRows.BL.class);

		ResSet rs = bl.read(authorId);
		List<TransactionData> res = new ArrayList<TransactionData>();
		// Each header becomes a separate TransactionData holding a single row, so a transaction
		// that touched three rows comes back as three objects.
		while(rs.next()){
			TransactionData td = new TransactionData();
			td.setAuthor(rs.getLong(1));
			// Sets the author back to null when the column held no value, instead of keeping the
			// number just read.
			if(rs.wasNull()){
				td.setAuthor(null);
			}
			td.setStartedAt(rs.getLong(2));
			
			TransactionData.Row row = new TransactionData.Row();
			// Column 4 is the history id, used to fetch this header's detail records.
			ResSet rs2 = rhBL.select(rs.getLong(4));
			long rowId = rs.getLong(3);
			while(rs2.next()){
				// Detail columns are 2 field id, 3 old value and 4 new value, passed here as
				// field, new, old in that order.
				row.put(rs2.getLong(2), rs2.getString(4), rs2.getString(3));
			}
			td.put(rowId, row);
			
			res.add(td);
		}
		
		return res;
	}
}
