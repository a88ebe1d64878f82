/*
 * Builds the tree-cache item that carries a file's raw data field as a string. getInstance reads
 * that field for the node's file while running as the system user and wraps it in Data, whose
 * getInterface yields null when nothing was stored, so callers see no item.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IDataFieldValue;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class DataFieldValueFactory implements ITreeCache.IItemFactory {

	class Data implements IDataFieldValue, ITreeCache.ITreeNodeItem {
		String m_data;
		public Data(String data) {
			m_data = data;
		}
		@Override
		public long getSize() {
			return null==m_data ? 0 : m_data.length();
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> T getInterface() {
			return null==m_data ? null : (T)this;
		}

		@Override
		public boolean isDelegated() {
			return false;
		}
		@Override
		public String getData() {
			return m_data;
		}
		
	}
	
	@Override
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, @SuppressWarnings("rawtypes") Class cls, Object key) throws ITreeCache.IItemFactory.EUnknownItemKey {
		// Both arguments are the SYSTEM reserved key; the finally block pops this entry so the
		// caller's user is restored even when the query throws.
		ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.SYSTEM.getKey(), SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		try {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			Object[] adata = gen.queryFileFields(node.getNodeId(), FTFile.f_data);
			if(null == adata || adata.length<1)
				return new Data(null);
			return new Data((String)adata[0]);
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

}
