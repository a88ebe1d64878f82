/*
 * Defines the history operation table and the business logic that fills, reads, compresses and
 * deletes it. processRecord turns each qualifying row of a TransactionData into one operation row.
 * Before that insert, THistOpField.BL writes the row's changed-field records under the same new
 * id, and afterwards compressHistory runs for that file. compressHistory and histAsLLR both read
 * through selectFileOpAndFields, which left-joins operations to their field rows, so an operation
 * with several changed fields comes back as several result rows that share one op id.
 */
package com.evtanix.history;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.Stmt;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QTable;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.dbo.DBOTableDef;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.filesystem.DisplayValueGettersCache;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.IMiscIdGenerator;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class THistOp extends DBOTableDef {

	final static public TableDef.FieldDef f_id = IIdDef.Helper.getFieldDef("id");
	final static public TableDef.FieldDef f_user_id = IIdDef.Helper.getFieldDef("user_id", true);
	final static public TableDef.FieldDef f_file_id = IIdDef.Helper.getFieldDef("file_id", true);
	final static public TableDef.FieldDef f_ft_id = IIdDef.Helper.getFieldDef("ft_id", true);
	final static public TableDef.FieldDef f_op_datetime = TableDef.FieldDef.createScalarField("op_datetime", TableDef.FieldDef.ColumnType.LONG, true);
	/**
	 * Holds the ordinal of TransactionData.OP_TYPE, and histAsLLR maps it back with
	 * values()[ordinal], so reordering that enum would change the meaning of rows already stored.
	 */
	final static public TableDef.FieldDef f_op_type = TableDef.FieldDef.createScalarField("op_type", TableDef.FieldDef.ColumnType.INT, true);
	final static public TableDef.FieldDef f_op_func_id = IIdDef.Helper.getFieldDef("op_func_id", false);
	final static public TableDef.FieldDef f_comment_id = IIdDef.Helper.getFieldDef("comment_id", false);

	/**
	 * Table aliases used inside the generated queries; PREFIX_FIELD must match the alias used by
	 * the fieldIds filter in selectOpAndFields.
	 */
	final static public String PREFIX_OP = "o";
	final static public String PREFIX_FIELD = "f";
	final static public String PREFIX_TFILE = "tf";

	
	{
		addField(1, f_id);
		addField(2, f_user_id);
		addField(3, f_file_id);
		addField(4, f_ft_id);
		addField(5, f_op_datetime);
		addField(6, f_op_type);
		addField(7, f_op_func_id);
		addField(8, f_comment_id);
		
		addIndex(9, "idx_id", new String[]{f_id.getName()}, true, false);
		addIndex(10, "idx_file_id", new String[]{f_file_id.getName()}, false, true);
	}

	public static class BL extends BusinessLogic {
		public Class getTable() {
			return THistOp.class;
		}

		DisplayValueGettersCache m_dvgc = new DisplayValueGettersCache();

		/**
		 * Passing null leaves both delete maps without an id condition.
		 */
		@Deprecated
		public void deleteAll() {
			delete((Long)null);
		}

		/**
		 * Removes the operation's field rows (matched on their op reference) before the operation
		 * row itself; with a null id neither map gets a condition.
		 */
		public void delete(Long id) {
			Map<IName, Object> values = new HashMap<IName, Object>();
			if (null != id)
				 values.put(f_id, id);
			THistOpField.BL fbl = new THistOpField.BL();
			fbl.delete(id);
			delete(values);
		}
		
		/**
		 * Its class name is passed as the statement tag for the queries in this class.
		 */
		static public class selectFileOpAndFields_marker{}
		
		/**
		 * Maps each given file id to the id of its CREATE operation; files without such an
		 * operation are absent from the result.
		 */
		public Map<Long, Long> selectCreationOpIds(Collection<Long> ids){
			QTable o = new SrvTable(getTable(), PREFIX_OP);
			o.addCol(f_file_id);
			o.addCol(f_id);
			QSelect qs = new QSelect();
			qs.joinLast(o);
			
			WhereClause wc = new WhereClause();
			wc.and(new Expr.Compare(PREFIX_OP, f_op_type.getName(), "=", TransactionData.OP_TYPE.CREATE.ordinal()));
			wc.and(new Expr.In(PREFIX_OP, f_file_id.getName(), ids, true));
			qs.where(wc);
			
			String sql = qs.toString();
			Stmt stmt = this.getSt().getStatement();
			ResSet rs = stmt.executeQuery(sql, selectFileOpAndFields_marker.class.getName());
			Map<Long, Long> res = new HashMap<Long, Long>();
			while (rs.next()) {
				// Column 1 is file_id and column 2 is id, following the addCol order above; if a
				// file had several CREATE rows, the last one read wins.
				res.put(rs.getLong(1), rs.getLong(2));
			}
			return res;
		}
		
		public LongListResponse selectFileOpAndFields(Long fileId, IName[] op_fields, IName[] field_fields, Collection fieldIds, Expr.Column... orderByFields){
			return selectOpAndFields(f_file_id, fileId, op_fields, field_fields, null, fieldIds, orderByFields);
		}

		/**
		 * Builds a select over operations filtered on one operation column, optionally joined to
		 * field rows and to TFile, and returns the rows as a LongListResponse that callers read by
		 * field name.
		 */
		public LongListResponse selectOpAndFields(IName field, Long fieldValue, IName[] op_fields, IName[] op_field_fields, IName[] tfile_fields, Collection fieldIds, Expr.Column... orderByFields){
			QTable o = new SrvTable(getTable(), PREFIX_OP);
			for (int i = 0; i < op_fields.length; i++){
				o.addCol(op_fields[i]);
			}

			QTable f = null;
			if (null != op_field_fields){
				f = new SrvTable(THistOpField.class, PREFIX_FIELD);			
				for (IName ff : op_field_fields){
					f.addCol(ff);
				}
			}
			
			QTable tfile = null;
			if (null != tfile_fields){
				tfile = new SrvTable(TFile.class, PREFIX_TFILE);
				for (IName ff : tfile_fields)
					tfile.addCol(ff);
			}
			
			QSelect qs = new QSelect();		
			qs.setPrefixesInSelectList(false);
			qs.joinLast(o);
			
			// A left outer join keeps operations that have no field rows, with null field columns.
			if (null != f)
				qs.joinLast(QSelect.JoinType.LEFT_OUTER, f); 
			
			// Joins TFile on operation file_id = TFile.id, so the file's own columns come back
			// beside each operation.
			if (null != tfile)
				qs.joinByPrefix(QSelect.JoinType.LEFT_OUTER, PREFIX_OP, f_file_id.getName(), TFile.id.getName(), tfile); 
			
			WhereClause wc = new WhereClause();
			// The comparison is added only for a non-null fieldValue, matching the setObject(1,
			// ...) below; the two must change together.
			if (null != fieldValue)
				wc.andCompare(o.getPrefix(), field.getName(), "=");
			// This filter names the PREFIX_FIELD alias, which exists only when op_field_fields is
			// non-null; because it sits in the WHERE clause, operations without a matching field
			// row are dropped despite the outer join.
			if (null != fieldIds){
				Expr.In fieldIdsIn = new Expr.In(PREFIX_FIELD, THistOpField.f_field_def_id.getName(), fieldIds, true);
				wc.and(fieldIdsIn);
			}
			qs.where(wc);
			
			OrderByClause oc = new OrderByClause();
			for (int i = 0; i < orderByFields.length; i++){
				oc.add(orderByFields[i]);
			}
			
			qs.orderBy(oc);
			
			PrepStmt ps = this.getSt().prepareStatement(qs.toString(), selectFileOpAndFields_marker.class.getName());
			if (null != fieldValue)
				ps.setObject(1, fieldValue);
			return LongListResponse.createFromResSet(ps.executeQuery(), null);
		}
		
		/**
		 * Read view of one result row, so compressHistory can fetch cells by field name.
		 */
		static class RowGetter{
			private final int m_row;
			private final LongListResponse m_llr;
			
			RowGetter(LongListResponse llr, int row){
				m_llr = llr;
				m_row = row;
			}
			
			Long id(IName name){
				return m_llr.getIdCell(m_row, name);
			}
			
			Object cell(IName name){
				return m_llr.getCell(m_row, name);
			}
		}
		
		/**
		 * Takes a file id, not an operation id. It reads the file's whole history with one row per
		 * operation and changed field, ordered by date and then op id, and deletes each operation
		 * the compressor returns, together with its field rows.
		 */
		void compressHistory(Long id){
			LongListResponse llr = selectFileOpAndFields(id
					, new IName[]{f_id, f_user_id, f_file_id, f_ft_id, f_op_datetime, f_op_type, f_comment_id}
					, new IName[]{THistOpField.f_field_def_id}
					, null
					, new Expr.Column(PREFIX_OP, f_op_datetime)
					, new Expr.Column(PREFIX_OP, f_id));

			THistOpCompressor c = new THistOpCompressor();
			
			for (int row = 0; row < llr.getRowsNumber(); row++){
				RowGetter rg = new RowGetter(llr, row);
				Long idToDelete = 
					c.next(rg.id(f_id)
								, rg.id(f_user_id)
								, rg.id(f_file_id)
								, rg.id(f_ft_id)
								, rg.id(f_op_datetime)
								, (Integer)rg.cell(f_op_type)
								, rg.id(f_comment_id)
								, rg.id(THistOpField.f_field_def_id));
				
				if (null != idToDelete){
					ApiAlgs.getLog(this).trace("Compress history row with id = "+idToDelete);
					delete(idToDelete);
				}
			}
		}
		
		public void processRecord(TransactionData td, Long fileId){
			IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
			Long isActiveId = meta.getFieldId(FTFile.class.getName(), TFile.is_active.getName());
			Long ftMoveId = meta.getFiletype(FTMove.class).getId();
			
			THistOpField.BL fieldBl = new THistOpField.BL();
			IMiscIdGenerator mig =(IMiscIdGenerator) ApiStack.getInterface(IMiscIdGenerator.class);
			Map<IName, Object> values = new HashMap<IName, Object>();
			values.put(f_user_id, td.getAuthor());
			values.put(f_op_datetime, td.getStartedAt());
			// The values map is shared across rows: user and start time are set once, and every
			// other key is overwritten before each insert, so no value leaks from a skipped row.
			for(TransactionData.Row row:td.values()){
				// A non-null fileId limits recording to that one row of the transaction.
				if (null != fileId && !TFUtils.equals(row.getRowId(), fileId))
					continue;
				// A key is drawn before the op type and filetype checks, so skipped rows still
				// consume one.
				Long id = mig.getKey();
				values.put(f_id, id);
				TransactionData.OP_TYPE op_type = row.calcOpType(td, isActiveId, ftMoveId);
				if (null == op_type)
					continue;
				values.put(f_op_type, op_type.ordinal());
				values.put(f_ft_id, row.getFiletypeId());
				IFiletype ft = null;
				try{
					// A lookup failure is only traced; ft stays null and the row is skipped below.
					ft = meta.getFiletype(row.getFiletypeId());
				}catch (Throwable t) {
					ApiAlgs.getLog(this).trace(t);
				}
				
				// filetypes carrying this flag are not recorded in history
				if (null == ft || ft.containsFlag(IFiletype.FF_NO_HISTORY))
					continue;
				
				Long rowId = row.getRowId();
				values.put(f_file_id, rowId);
				values.put(f_op_func_id, td.getFuncIds().get(rowId));
				values.put(f_comment_id, td.getUpdateComments().get(rowId));
				
				// Field rows are inserted first, referencing the id that the operation row gets at
				// insert below.
				int fldCnt = fieldBl.processFields(op_type, td, row, ft, id);
				
				// An UPDATE with no changed field inserts nothing at all; CREATE, MOVE and other
				// types still get an operation row even with zero fields.
				if (TransactionData.OP_TYPE.UPDATE.equals(op_type) && fldCnt == 0)
					continue;
				
				insert(values);
				// Compression reruns over the file's full history after each inserted operation.
				compressHistory(rowId);
			}
		}
	}

	/**
	 * Returns a readable history for one file: one row per operation and changed field, ordered by
	 * op id, with the filetype, user and field ids resolved to names and op_type turned back into
	 * its enum.
	 */
	public static LongListResponse histAsLLR(Long fileId){
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		
		LongListResponse res = 
				new LongListResponse(
						new String[]{"file_id", "type", "op", "field", "op_id", "user", "f_op_datetime"});
		BL bl = new BL();
		LongListResponse llr = bl.selectFileOpAndFields(fileId
				, new IName[]{
						f_file_id,
						f_ft_id,
						f_op_type,
						f_id,
						f_user_id,
						f_op_datetime,
				}
				, new IName[]{THistOpField.f_field_def_id}
				, null
				, new Expr.Column(THistOp.PREFIX_OP, f_id));
		// With no history rows, the empty result with only its column names is returned.
		if (0 == llr.getRowsNumber())
			return res;
		
		for (int i = 0; i < llr.getRowsNumber(); i++) {
			IFiletype ft = meta.getFiletype((Long)llr.getIdCell(i, f_ft_id));
			Long fieldId = (Long) llr.getIdCell(i,  THistOpField.f_field_def_id);
			res.addRow(new Object[]{ 
								llr.getIdCell(i, f_file_id)
								,ft.getName()
								,TransactionData.OP_TYPE.values()[(Integer) llr.getCell(i, f_op_type)]
								,fieldId == null ? null : 
									ft.getField((Long)llr.getIdCell(i, THistOpField.f_field_def_id)).getName()
								, llr.getCell(i, f_id)
								, gen.getName((Long) llr.getCell(i, f_user_id))
								, llr.getCell(i, f_op_datetime)
							});
		}
		return res;
	}
}
