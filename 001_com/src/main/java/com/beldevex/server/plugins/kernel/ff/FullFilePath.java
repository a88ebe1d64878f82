/*
 * Path function whose values only the admin and system users can read. initFt builds a
 * PathCalculator over a NodeCache that climbs parents through IFileApi and names nodes from the
 * flat cache. getSoapValue returns VUnknown for every other user before any path is computed.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.filesystem.path.INameGetter;
import com.beldevex.server.plugins.kernel.filesystem.path.NodeCache;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * returns Full file path
 *
 */
public class FullFilePath extends PathFunction {
    
    /**
     * Built once when the class loads from the reserved ADMIN and SYSTEM keys, and compared
     * against the current user's SID.
     */
    static final Set<Long> ALLOWED_USERS = new HashSet<Long>(Arrays.asList(
    new Long[]{SrvApiConsts.ReservedKeys.ADMIN.getKey(), 
    		SrvApiConsts.ReservedKeys.SYSTEM.getKey()}));
    
	@Override
	public void initFt(FTFieldFunction.IFTFieldFunctionCtx ctx) throws RuntimeException {
		super.initFt(ctx);
		initPathCalc(new PathCalculator(new NodeCache(new ITreeCache.IParentGetter() {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			@Override
			public Long getParentId(long idNode) throws ITreeCache.ENodeIsOutOfTree {
				IFileApi.ParentsInfo pi = gen.getParentsInfo(idNode);
				long res = pi.getParentFileId();
				// A parent of GROUND is reported as null, so path climbing stops below the ground
				// node instead of including it.
				return SrvApiConsts.ReservedKeys.GROUND.getKey() == res ? null : res;
			}
		}), new INameGetter() {
			IFlatCache fc = SrvApiAlgs.getIFlatCache();
			@Override
			public String getName(long id) {
				// Looks up the node's TFile row in the flat cache and takes its name column as the
				// path segment.
				ITableRow tabRow = (ITableRow) fc.getNode(id).getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
				return (String) tabRow.getField(TFile.name);
			}
			
		}));
	}
    
	@Override
	public Object getSoapValue(final FTFieldFunction.IFTFieldFunctionCtx ctx, Object databaseValue) {
		ICurrentUser cu = (ICurrentUser) ApiStack.getInterface(ICurrentUser.class);
		// The check runs on every call, so a cached calculator never exposes paths to other users.
		if(!ALLOWED_USERS.contains(cu.getCurrentUserSID())) return new VUnknown();
		
		return super.getSoapValue(ctx, databaseValue);
	}

}
