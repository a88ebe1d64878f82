/*
 * Marks whether a field's value repeats the value seen on the previous call, returning 1 for a
 * repeat and 0 otherwise, including on the first call.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Map;

public class SameAsPrevious extends FTFieldFunction {
	/**
	 * Keyed by the field name set in init, so the stored value carries over from one call to the
	 * next.
	 */
	Map<String, Object> m_prevs = new HashMap<String, Object>();

	String m_fieldName;
	
	@Override
	public void init(FieldFunction.IFieldFunctionCtx ctx) throws RuntimeException {
		super.init(ctx);
		m_fieldName = ctx.getField();
	}
	
	@Override
	public Object getSoapValue(IFTFieldFunctionCtx ctx, Object databaseValue) {
		if (m_prevs.containsKey(m_fieldName))
		{
			Object prevValue = m_prevs.get(m_fieldName);
			if (TFUtils.equals(prevValue, databaseValue))
				return 1;
		}
		
		// Storing only on change is enough, because after a repeat the stored value already equals
		// the current one.
		m_prevs.put(m_fieldName,databaseValue);
		return 0;
	}

}
