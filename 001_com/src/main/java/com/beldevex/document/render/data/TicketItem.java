/*
 * Root of the render data: a TicketDef, a string-keyed map of top-level calculated fields and a
 * list of DatasetItem objects. Both collections are created with the object and returned directly,
 * so callers add to them in place.
 */
package com.beldevex.document.render.data;

import com.beldevex.document.elements.TicketDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketItem {
	
	private HashMap<String, CalcFieldItem> m_topLevelFields = new HashMap<String, CalcFieldItem>();
	private List<DatasetItem> m_datasets = new ArrayList<DatasetItem>();
	
	private TicketDef m_definition;

	public List<DatasetItem> getDatasets() {
		return m_datasets;
	}

	public HashMap<String, CalcFieldItem> getTopLevelFields() {
		return m_topLevelFields;
	}

	public TicketDef getDefinition() {
		return m_definition;
	}

	public void setDefinition(TicketDef definition) {
		m_definition = definition;
	}
}
