/*
 * Lets subclasses transform field values using a context that knows the field's filetype. init
 * wraps a dataset field context and stores it, and exec passes that context with each value to
 * getSoapValue, which returns null unless overridden. init must run before exec, or getSoapValue
 * receives a null context.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

/**
 * Function allows transform value. For implementing Please extends this class.
 *
 */
public class FieldFunction extends com.beldevex.dbo.datasets.FieldFunction{
	private IFieldFunctionCtx m_ctx;
	
	public  Object getSoapValue(IFieldFunctionCtx ctx, Object value){
		return null;
	}

	/**
	 * Wraps the dataset field context into a filetype-aware context.
	 * @param ctx field context
	 */
	public void init(com.beldevex.dbo.datasets.FieldFunction.IFieldFunctionCtx ctx) throws RuntimeException {
		final com.beldevex.dbo.datasets.FieldFunction.IFieldFunctionCtx ctx0 = ctx;
		init(new IFieldFunctionCtx() {
			// The filetype is resolved once, when the wrapper is built, through the meta API on
			// the stack and the dataset context's target, while getField looks the field up again
			// on every call.
			private IFiletype ft = ((IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class)).getFiletype(ctx0.getTarget());

			@Override
			public IField getField() {
				return ft.getField(ctx0.getField());
			}

			@Override
			public IFiletype getFiletype() {
				return ft;
			}
		});
	}
	
	public void init(IFieldFunctionCtx ctx) throws RuntimeException {
		m_ctx = ctx;
	}

	public Object exec(Object value) {
		return getSoapValue(m_ctx, value);
	}

	public static interface IFieldFunctionCtx {
		IField getField();
		IFiletype getFiletype();
	}	
}
