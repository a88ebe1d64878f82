/*
 * Field function that turns an IDs-typed field's stored value into its display form for SOAP
 * output.
 */
package com.evtanix.tags;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_IDS;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class TagsData extends FTFieldFunction {

	boolean m_fieldTypeOK;
	IFileApi.IGeneral m_gen;

	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		// Checked once at init, so for any other field type getNotNullSoapValue returns null.
		m_fieldTypeOK = ctx.getField() instanceof FTF_IDS;
		m_gen = ApiStack.getInterface(IFileApi.IGeneral.class);
	}

	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx, Object databaseValue) {
		if (!m_fieldTypeOK) return null;
		return FTF_IDS.calcDisplayValue(m_gen, databaseValue);
	}

}
