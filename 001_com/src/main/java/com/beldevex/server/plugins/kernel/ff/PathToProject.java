/*
 * Path function for file reference columns or the file id column, computing the path up to the
 * first project. initEx checks the column, then installs a calculator with optional extra id and
 * type terminators and a JSON flag. getNotNullSoapValue replaces a file that has neither name nor
 * key with its parent before handing the id to PathFunction.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.Collection;

public class PathToProject extends PathFunction{
	boolean  m_includeOwnName;

	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		initEx(ctx, null,null, false);
	}

	public void initEx(IFTFieldFunctionCtx ctx,
			Collection<Long> extraIdTerminators,
			Collection<String> extraTypeTerminators, boolean useJSON)
			throws RuntimeException {
		// Any other column is rejected when the function is initialized, before any value is
		// computed.
		if (!(ctx.getField() instanceof IFileTypeRef) && !TFile.id.getName().equals(ctx.getField().getName()))
			throw new IllegalArgumentException("Not a reference column: "+ctx.getField().getName());

		super.initFt(ctx);
		initPathCalc(PathCalculator.pathToFirstProjectCalcJSON(extraIdTerminators, extraTypeTerminators, useJSON));
	}

	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx,
			Object databaseValue) {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		long id = TFUtils.asLong(databaseValue);
		// Parents info is fetched first because it supplies the replacement id when both name and
		// key are empty.
		IFileApi.ParentsInfo pi = gen.getParentsInfo(id);
		//if the file has empty name and empty fkey then the path is computed from its parent
		boolean emptyNameOrKey = TFUtils.isEmptyString(gen.getName(id)) && TFUtils.isEmptyString(gen.getKey(id));
		if (emptyNameOrKey){
			//take path from owner 
			id = pi.getParentFileId();
		}
		// PathFunction still applies m_includeMySelf to the possibly replaced id.
		return (String)super.getNotNullSoapValue(ctx, id);
	}
}
