/*
 * Supplies the parent of a tree-cache node: GROUND is the top and has no parent, and every other
 * node's parent id comes from a TFile query.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;

public class StdParentGetter implements ITreeCache.IParentGetter {

	@Override
	public Long getParentId(long idNode) throws ITreeCache.ENodeIsOutOfTree {
		if (idNode == SrvApiConsts.ReservedKeys.GROUND.getKey()) 
			return null;
		return TFile.PQGetParentId.exec(idNode);
	}
}
