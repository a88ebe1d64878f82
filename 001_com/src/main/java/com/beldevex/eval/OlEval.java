package com.beldevex.eval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An in-memory row filter: a row matches when every evaluator accepts it.
 */
public class OlEval {

	/**
	 * One condition on a row; the row starts at offset in the values.
	 */
	public interface IEvaluator {
		boolean eval(List<Object> row, int offset);
	}

	private final List<IEvaluator> m_evaluators = new ArrayList<IEvaluator>();

	public OlEval() {
	}

	public void addEvaluator(IEvaluator e) {
		m_evaluators.add(e);
	}

	public List<IEvaluator> getEvaluators() {
		return m_evaluators;
	}

	public boolean evalList(List<Object> values, int offset) {
		for(IEvaluator e : m_evaluators)
			if(!e.eval(values, offset))
				return false;
		return true;
	}

	public boolean evalArray(Object[] row, int offset) {
		return evalList(Arrays.asList(row), offset);
	}
}
