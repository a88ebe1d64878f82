/*
 * JSON variant of PathToProjectAndName: the path to the first project, including the referenced
 * file itself.
 */
package com.beldevex.server.plugins.kernel.ff;

public class PathToProjectAndNameJ extends PathToProject{

	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		super.initEx(ctx, null, null, true);
		m_includeMySelf = true;
	}

}
