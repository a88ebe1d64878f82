/*
 * Plain-output path to the first project that includes the referenced file itself.
 */
package com.beldevex.server.plugins.kernel.ff;

public class PathToProjectAndName extends PathToProject{

	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		super.initFt(ctx);
		m_includeMySelf = true;
	}

}
