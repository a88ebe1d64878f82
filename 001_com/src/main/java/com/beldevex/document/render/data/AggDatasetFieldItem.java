/*
 * Calculated field item that also carries the AggregateFieldDef set through setDefinition.
 */
package com.beldevex.document.render.data;

import com.beldevex.document.elements.AggregateFieldDef;

public class AggDatasetFieldItem extends CalcFieldItem {

	private AggregateFieldDef m_definition;

	public AggregateFieldDef getDefinition() {
		return m_definition;
	}

	public void setDefinition(AggregateFieldDef definition) {
		m_definition = definition;
	}
	
	
}
