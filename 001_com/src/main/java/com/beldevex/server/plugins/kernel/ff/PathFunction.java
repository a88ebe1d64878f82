/*
 * Base for path-valued field functions. A subclass supplies a PathCalculator through initPathCalc
 * during initialization. Each value is turned into the path of either the referenced file itself
 * or its parent, as m_includeMySelf selects.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

public abstract class PathFunction extends FTFieldFunction{
	private PathCalculator m_pc;
	boolean m_includeMySelf = false;
	
	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		super.initFt(ctx);
	}
	void initPathCalc(PathCalculator pc){
		m_pc = pc;
	}
	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx,
			Object databaseValue) {
		// A null database value gives null without touching the file API.
		if (null == databaseValue)
			return null;
		
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		// With m_includeMySelf false, the path starts at the parent, so the file's own entry is
		// left out.
		long toUse = m_includeMySelf? TFUtils.asLong(databaseValue): gen.getParentsInfo((Long) databaseValue).getParentFileId();
		return m_pc.getPath(toUse);
	}
}
