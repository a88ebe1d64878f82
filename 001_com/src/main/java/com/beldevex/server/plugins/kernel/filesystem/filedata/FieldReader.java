package com.beldevex.server.plugins.kernel.filesystem.filedata;

import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldReader;

/**
 * Reads the stored fields of one file from the rows of its filetype's tables (through the
 * flat cache, one row per table).
 */
public class FieldReader implements IFieldReader {
	private final long m_fileId;
	private final IFiletype m_filetype;

	public FieldReader(long fileId, IFiletype ft) {
		m_fileId = fileId;
		m_filetype = ft;
	}

	/**
	 * @return the column value in its app form (see IField.getDbAppValue); null when the file has
	 * no row in the field's table
	 */
	@Override
	public Object read(String fieldName) throws EFiles.EFieldNotFound {
		IField field = getField(fieldName);
		String table = m_filetype.getFieldTable(field).getName();
		ITableRow row = (ITableRow) SrvApiAlgs.getIFlatCache().getNode(m_fileId)
				.getNodeItem(ITableRow.class, table).getInterface();
		if (null == row) {
			return null;
		}
		return field.getDbAppValue(row.getField(fieldName));
	}

	@Override
	public IField getField(String fieldName) throws EFiles.EFieldNotFound {
		return m_filetype.getField(fieldName);
	}

	@Override
	public void flush() {
	}
}
