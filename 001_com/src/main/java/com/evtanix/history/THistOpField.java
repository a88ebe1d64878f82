/*
 * Defines the table of changed fields per history operation and the logic that writes them.
 * THistOp.BL.processRecord calls processFields with a fresh op id before inserting the operation
 * itself, and uses the returned count to skip updates that changed nothing. THistOp.BL.delete
 * calls delete(op_id) before removing the operation.
 */
package com.evtanix.history;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.dbo.DBOTableDef;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Map;

public class THistOpField extends DBOTableDef {

	/**
	 * Used as both the column width and the truncation limit in toSqlValue.
	 */
	public final static int MAX_VALUE_LENGTH = 255;
	
	final static public TableDef.FieldDef f_op_id = IIdDef.Helper.getParentRef(false);
	final static public TableDef.FieldDef f_field_type = TableDef.FieldDef.createScalarField("field_type", TableDef.FieldDef.ColumnType.INT, true);
	final static public TableDef.FieldDef f_field_def_id = IIdDef.Helper.getFieldDef("field_def_id");
	final static public TableDef.FieldDef f_old_value = TableDef.FieldDef.createStringField("old_value", TableDef.FieldDef.ColumnType.NVARCHAR, MAX_VALUE_LENGTH, false, null);
	final static public TableDef.FieldDef f_new_value = TableDef.FieldDef.createStringField("new_value", TableDef.FieldDef.ColumnType.NVARCHAR, MAX_VALUE_LENGTH, false, null);

	
	{
		addField(1, f_op_id);
		addField(2, f_field_type);
		addField(3, f_field_def_id);		
		addField(4, f_old_value);
		addIndex(5, "fk_op", new String[]{f_op_id.getName()}, false, true);
		addField(6, f_new_value);
	}

	public static class BL extends BusinessLogic {
		
		/**
		 * Caches the FTFile filetype, whose fields processFields skips on create and move.
		 */
		public BL() {
			IFileApi.IMeta m = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);			
			ftFile = m.getFiletype(FTFile.class);			
		}
		
		IFiletype ftFile;

		/**
		 * Deletes the field rows of one operation; a null op_id adds no condition.
		 */
		public void delete(Long op_id) {
			Map<IName, Object> values = new HashMap<IName, Object>();
			if (null != op_id)
				values.put(f_op_id, op_id);
			delete(values);
		}

		public Class getTable() {
			return THistOpField.class;
		}
		
		/**
		 * Turns a field value into its stored text. A VersionedField becomes "value:version", for
		 * example value 42 with version 3 gives "42:3"; other values use toString. Text over 255
		 * characters keeps only its first 255, and null stays null.
		 */
		String toSqlValue(Object value){
			String res = null;
			if (null != value){
				if (value instanceof TransactionData.VersionedField){
					TransactionData.VersionedField vf = (TransactionData.VersionedField) value;
					res = String.format("%d:%d", vf.m_value, vf.m_version);
				}else
					res = value.toString();
				
				if (res.length() > MAX_VALUE_LENGTH)
					res = res.substring(0, MAX_VALUE_LENGTH);
			}
			return res;
		}

		
		/**
		 * Writes one row per recorded field change of the transaction row and returns how many
		 * rows it inserted.
		 */
		int processFields(TransactionData.OP_TYPE op_type
				,TransactionData td
				,TransactionData.Row row
				,IFiletype ft
				,Long op_id){
			
			boolean isCreate = TransactionData.OP_TYPE.CREATE.equals(op_type);
			boolean isCreateOrMove = isCreate || TransactionData.OP_TYPE.MOVE.equals(op_type);
			int res = 0;
			
			for (Long fieldId:row.keySet()){
				// On create or move, fields that FTFile defines are not recorded.
				if (isCreateOrMove && null != (ftFile.queryField(fieldId)))
					continue;
					
				IField iField = ft.getField(fieldId);
				// On create, only fields marked keepInHistOnCreate are kept; write-denied fields
				// are never recorded.
				if (  (isCreate && !iField.keepInHistOnCreate())
					||iField.isWriteDenied()
					)
					continue;
				
				TransactionData.Field f = row.get(fieldId);
				
				Map values = new HashMap();
				values.put(f_op_id, op_id);
				values.put(f_field_type, HistConsts.FIELD_TYPE.NORMAL.ordinal());
				values.put(f_field_def_id, fieldId);	
				
				String old_value = toSqlValue(f.getOld());
				String new_value = toSqlValue(f.getNew());
				// Compared after conversion and truncation, so values that differ only beyond 255
				// characters count as unchanged and are not recorded.
				if (TFUtils.equals(old_value, new_value)){
					continue;
				}
				values.put(f_old_value, old_value);
				values.put(f_new_value, new_value);
				
				insert(values);
				++res;
			}
			return res;
		}
	}
}
