/*
 * Base for field functions that read a value from a row of the file a column refers to. initFt
 * accepts file reference columns, the file id column and the id fields of UserList and
 * ProgressiveList, and throws EFieldDoesNotReferFile for any other column. Values are read through
 * the flat tree cache: the node for the id yields the row of the configured table, and the field
 * is taken from that row. A missing row or file gives null.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;

import java.text.MessageFormat;

public abstract class RefFileFieldValue extends FTFieldFunction{
	public static class EFieldDoesNotReferFile extends RuntimeException{

		private static final long serialVersionUID = -8523254380405551054L;

		public EFieldDoesNotReferFile(String fName) {
			// Doubled quotes are MessageFormat's escape for a literal quote, so the field name
			// appears in single quotes.
			super(MessageFormat.format("Field ''{0}'' does not refer file", fName));
		}
		
	}
	String m_tabName;
	String m_fieldName;
	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws EFieldDoesNotReferFile {
		// bSafe covers the ordinary cases; the checks below admit two list filetypes whose id
		// fields are not file references.
		boolean bSafe = ctx.getField() instanceof IFileTypeRef || TFile.id.getName().equals(ctx.getField().getName());
		
		if (!bSafe)
		{
			// special fields have nonfile reference
			IFiletype ft = ctx.getFiletype();
			if (ft.getName().equals(UserList.class.getName())
					&& ctx.getField().getName().equals(UserList.f_id.getName()))
				return;
			
			if (ft.getName().equals(ProgressiveList.class.getName())
					&& ctx.getField().getName().equals(ProgressiveList.f_id.getName()))
				return;			
			
			// The message names the field as filetype.field.
			throw new EFieldDoesNotReferFile(ctx.getFiletype().getName()+'.'+ctx.getField().getName());
		}
	}
	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx,
			Object databaseData) {
		Long id = (Long) databaseData;
		return readFieldValue(id);
	}
	
	protected Object readFieldValue(long id)
	{
		return readFieldValue(id, m_tabName, m_fieldName);
	}

	protected Object readFieldValue(long id, String tableName, String fieldName) {
		try{
		// A missing file throws EFileNotFound, which is caught below and turned into null.
		ITreeCache.ITreeNode node = SrvApiAlgs.getIFlatCache().getNode(id);
		ITreeCache.ITreeNodeItem item = node.getNodeItem(ITableRow.class, tableName);
		ITableRow row = (ITableRow) item.getInterface();
		if (null == row)
			return null;
		return row.getField(fieldName);
		}catch(EFiles.EFileNotFound e){
			return null;
		}
		
	}

	protected RefFileFieldValue() {
		super();
	}

	protected RefFileFieldValue(String tabName, String fieldName) {
		super();
		m_tabName = tabName;
		m_fieldName = fieldName;
	}
}
