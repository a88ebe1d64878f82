/*
 * Holds per-file data for one access-check batch: the file's tree-cache node, its parent's node,
 * its creator and owner values, and per-filetype results. Each getter fetches on first use and
 * returns the held value afterwards.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Map;

public class AccessControlCache {
	
	private long m_fileId;
	IFileApi.IGeneral m_gen;
	ITreeCache.ITreeNode m_fileNode;
	ITreeCache.ITreeNode m_parentFileNode;
	Object[] m_fileRefPrincipalIds;
	
	public AccessControlCache(long fileId) {
		m_fileId = fileId;
		m_gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
	}

	ITreeCache.ITreeNode getFileNode() {
		if (null == m_fileNode)
			m_fileNode = SrvApiAlgs.getITreeCache().getNode(m_fileId);
		return m_fileNode;
	}

	ITreeCache.ITreeNode getParentFileNode() {
		if (null == m_parentFileNode) {
			// The parent node is found through the file's parents info, which is asserted to be
			// non-null.
			IFileApi.ParentsInfo pi = m_gen.queryParentsInfo(m_fileId);
			TFUtils.assertNotNull(pi, "ParentsInfo for "+ m_fileId);
			m_parentFileNode = SrvApiAlgs.getITreeCache().getNode(pi.getParentFileId());
		}
		return m_parentFileNode;
	}

	public Object[] queryFileRefPrincipalIds() {
		// A null query result is not kept, so the query repeats on the next call.
		if (null == m_fileRefPrincipalIds) {
			m_fileRefPrincipalIds = m_gen.queryTableFields(m_fileId, TFile.class.getName(), TFile.creator.getName(), TFile.owner.getName());
		}
		return m_fileRefPrincipalIds;
	}

	/**
	 * Keyed by filetype id; getCachedFiletypeAccess returns null for an id never stored.
	 */
	Map<Long, Boolean> m_cachedFileTypeAccess = new HashMap<Long, Boolean>();
	
	public Boolean getCachedFiletypeAccess(long ftId) {
		return m_cachedFileTypeAccess.get(ftId);
	}

	public void putCachedFiletypeAccess(long ftId, boolean value) {
		m_cachedFileTypeAccess.put(ftId, value);
	}
	

}
