/*
 * Converts database values to SOAP values for one field of a filetype. init resolves the target
 * filetype and the field, falling back to a custom field definition under the parent id, and
 * stores that context; exec passes each value with this context to getSoapValue. getSoapValue
 * deals with null, VUnknown and VNone itself and hands every other value to getNotNullSoapValue,
 * which returns null here and is meant to be overridden.
 */
package com.beldevex.server.plugins.kernel;

import com.evtanix.custom_fields.CFInfo;
import com.evtanix.custom_fields.ICustomFields;
import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.Arrays;
import java.util.Map;

public class FTFieldFunction extends FieldFunction {

	public interface IFTFieldFunctionCtx{
		IFiletype getFiletype();

		IField getField();
	
		Long getParentId();

		Map<String, Object> getParams();
	}
	
	private IFTFieldFunctionCtx m_ctx;

	public FTFieldFunction() {
	}

	/* (non-Javadoc)
	 * @see com.beldevex.dbo.datasets.FieldFunction#init(com.beldevex.dbo.datasets.FieldFunction.IFieldFunctionCtx)
	 */
	@Override
	public void init(IFieldFunctionCtx ctx) {
		
		initFt(new IFTFieldFunctionCtx() {
			// The filetype is looked up by the context's target and the field by name within it;
			// these initializers run when init is called.
			IFiletype ft = ((IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class)).getFiletype(ctx.getTarget());
			IField ftField = ft.queryField(ctx.getField());
			{
				// not a filetype field: resolve it as a custom field
				if (null == ftField) {
					ICustomFields icf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);
					
					Map<String, CFInfo> cfInfos = icf.queryFieldsInfo(ctx.getParentId(), Arrays.asList(ctx.getField()));
					CFInfo cfInfo = cfInfos.get(ctx.getField());
					// A name that is neither a filetype field nor a custom field fails here, with
					// the field name in the message.
					TFUtils.assertNotNull(cfInfo, "Custom field "+ctx.getField()+" does not exist");
					ftField = cfInfo.def;
				}
			}
			@Override
			public IField getField() {
				return ftField;
			}

			@Override
			public IFiletype getFiletype() {
				return ft;
			}

			@Override
			public Long getParentId() {
				return ctx.getParentId();
			}

			@Override
			public Map<String, Object> getParams() {
				return ctx.getParams();
			}});
	}

	/**
	 * Stores a ready context directly, skipping the lookups done in init.
	 */
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		m_ctx = ctx;
	}

	/**
	 * Converts database object to SOAP're object
	 * Called only if databaseObject is not null
	 * @param ctx
	 * @param databaseValue
	 * @return
	 */
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx, Object databaseValue) {
		return null;
	}
	
	public Object getSoapValue(IFTFieldFunctionCtx ctx, Object databaseValue) {
		if (null==databaseValue)
			return null;
		// VUnknown yields a new instance, while VNone maps to the shared VNone.none.
		if (databaseValue instanceof VUnknown)
			return new VUnknown();
		if (databaseValue instanceof VNone)
			return VNone.none;
		return getNotNullSoapValue(ctx, databaseValue);
	}

	/**
	 * Uses the context from init or initFt; m_ctx stays null if neither was called.
	 */
	@Override
	public Object exec(Object value) {
		return getSoapValue(m_ctx, value);
	}

}
