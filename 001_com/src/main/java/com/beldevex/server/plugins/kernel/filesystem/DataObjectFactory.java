/*
 * Builds the tree-cache item that holds a file's data parsed from JSON. getInstance takes the
 * file's data-table row from the same cache node and resolves the blob id in its data field to
 * text. DataObject then parses that text.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.filesystem.IDataObject;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.StringSerializer;

public class DataObjectFactory implements ITreeCache.IItemFactory {
	
	public static class DataObject implements IDataObject, ITreeCache.ITreeNodeItem {

		Object data;
		int size = 0;
		
		/**
		 * A null or non-string source leaves data null and size 0, and getInterface then returns
		 * null.
		 */
		public DataObject(Object srcData) {
			
			if(null == srcData) {
				this.data = null;
				return;
			}
			if(!(srcData instanceof String))
				return;
			
			String s = (String)srcData;
			
			// Size is the length of the JSON text and is kept even when parsing fails below.
			size = s.length();

			try {
				data = StringSerializer.JSON2Object(s);
			} catch (Exception e) {
				data = null;
			}
			
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public IDataObject getInterface() {
			return null==data ? null : this;
		}

		@Override
		public boolean isDelegated() {
			return false;
		}

		@Override
		public Object getDataObject() {
			return data;
		}
	}

	@Override
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, @SuppressWarnings("rawtypes") Class cls, Object key) throws EUnknownItemKey {
		// A null row or a null blob id both end in DataObject(null).
		ITableRow row = (ITableRow)node.getNodeItem(ITableRow.class, TFileData.class.getName()).getInterface();
		String data = null; 
		if(null != row) {
			Object blobId = row.getField(FTFile.f_data);
			if(null != blobId) {
				FTF_INTERNALBLOB f = new FTF_INTERNALBLOB();
				data = (String)f.getResponseValue(blobId);
			}
		}
		return new DataObject(data);
	}

}
