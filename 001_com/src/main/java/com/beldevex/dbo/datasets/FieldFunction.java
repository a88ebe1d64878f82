package com.beldevex.dbo.datasets;

import java.util.Map;

/**
 * Computes a result column from a field's value, row by row. An instance serves one pass over a
 * request's rows.
 */
public abstract class FieldFunction {

	/** What a function is applied to. */
	public interface IFieldFunctionCtx {
		String getTarget();

		String getField();

		Long getParentId();

		Map<String, Object> getParams();
	}

	/** Called once before the rows; functions that need no context keep this. */
	public void init(IFieldFunctionCtx ctx) {
	}

	public abstract Object exec(Object value);
}
