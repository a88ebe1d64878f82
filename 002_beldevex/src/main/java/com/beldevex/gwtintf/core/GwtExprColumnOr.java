/*
 * A where-expression that holds a list of column expressions; the list starts empty, and
 * setColExprs swaps in the given list without copying it.
 */
package com.beldevex.gwtintf.core;

import java.util.ArrayList;
import java.util.List;

public class GwtExprColumnOr extends GwtWhereExpr{
	private List<GwtColumnExpr> m_colExprs = new ArrayList<GwtColumnExpr>();

	public List<GwtColumnExpr> getColExprs() {
		return m_colExprs;
	}

	public void setColExprs(List<GwtColumnExpr> colExprs) {
		m_colExprs = colExprs;
	}
	
}
