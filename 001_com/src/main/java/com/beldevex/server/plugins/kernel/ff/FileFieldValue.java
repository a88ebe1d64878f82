/*
 * Treats a field's value as a node id and returns one field from a table row attached to that
 * node. init rejects fields that do not refer to a file, except the id fields of UserList and
 * ProgressiveList; getSoapValue then resolves the id through the flat cache, using the table and
 * field names fixed at construction.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.server.plugins.kernel.FieldFunction;
import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;

import java.text.MessageFormat;

public class FileFieldValue extends FieldFunction {
		String m_tabName;
		String m_fieldName;

		public static class EFieldDoesNotReferFile extends RuntimeException{
			private static final long serialVersionUID = -8523254380405551054L;

			public EFieldDoesNotReferFile(String name) {
				super(MessageFormat.format("Field ''{0}'' does not refer file", name));
			}
		}
		
		/**
		 * Runs a check only: it accepts file references and the two id-field exceptions, and
		 * throws for anything else.
		 */
		public void init(IFieldFunctionCtx ctx) throws EFieldDoesNotReferFile {
			if(!(ctx.getField() instanceof IFileTypeRef)){
				IFiletype ft = ctx.getFiletype();
				if(ft.getName().equals(UserList.class.getName()) && ctx.getField().getName().equals(UserList.f_id.getName()))
					return;
				if(ft.getName().equals(ProgressiveList.class.getName()) && ctx.getField().getName().equals(ProgressiveList.f_id.getName()))
					return;
				throw new EFieldDoesNotReferFile(ctx.getFiletype().getName() + '.' + ctx.getField().getName());
			}
		}
		
		@Override
		public Object getSoapValue(IFieldFunctionCtx ctx, Object value) {
			if(null==value)
				return null;
			// An unknown value is answered with a fresh VUnknown and is not looked up.
			if (value instanceof VUnknown) {
				VUnknown vu = new VUnknown();
				return vu;
				}
			// Any other non-null value must be a Long, or the cast throws.
			long nodeId = (Long)value;
			return readFieldValue(nodeId);
		}
		
		protected Object readFieldValue(long nodeId) {
			return readFieldValue(nodeId, m_tabName, m_fieldName);
		}
		
		protected Object readFieldValue(long nodeId, String tabName, String fieldName) {
			IFlatCache fc = SrvApiAlgs.getIFlatCache();
			try {
				ITableRow tr = (ITableRow) fc.getNode(nodeId).getNodeItem(ITableRow.class, tabName).getInterface();
				// A node without an item for this table yields null.
				if(null==tr)
					return null;
				return tr.getField(fieldName);
			} catch (EFiles.EFileNotFound e) {
				return null;
			}
		}
		
		protected FileFieldValue(String tabName, String fieldName) {
			m_tabName = tabName;
			m_fieldName = fieldName;
		}

	}
