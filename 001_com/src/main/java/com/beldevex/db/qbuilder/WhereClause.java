package com.beldevex.db.qbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Terms joined with AND in call order; an empty clause renders nothing.
 */
public class WhereClause {
	private final List<Expr> m_terms = new ArrayList<Expr>();

	public WhereClause and(Expr e) {
		m_terms.add(e);
		return this;
	}

	/** <code>P.C op ?</code> */
	public WhereClause andCompare(String prefix, String col, String op) {
		return and(new Expr.Compare(prefix, col, op, null, null));
	}

	/** <code>P.C op P2.C2</code> */
	public WhereClause andCompare(String prefix, String col, String op, String prefix2, String col2) {
		return and(new Expr.Compare(new Expr.Column(prefix, col), op, new Expr.Column(prefix2, col2)));
	}

	void addAll(WhereClause wc) {
		m_terms.addAll(wc.m_terms);
	}

	public boolean isEmpty() {
		return m_terms.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Expr e : m_terms) {
			if (sb.length() > 0)
				sb.append(" AND ");
			sb.append(e.toString());
		}
		return sb.toString();
	}
}
