/*
 * One table row holding its cells in insertion order, read by position through getCell or in full
 * through getElements.
 */
package com.beldevex.document.elements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TicketTableRow implements ITicketElementContainer, Serializable {
	
	private static final long serialVersionUID = 9123686256484040580L;
	private List<TicketTableCell> m_cells = new ArrayList<TicketTableCell>();

	public void addCell(TicketTableCell cell) {
		m_cells.add(cell);
	}

	public int getCellsCount() {
		return m_cells.size();
	}

	public TicketTableCell getCell(int cellNumber) {
		return (TicketTableCell) m_cells.get(cellNumber);
	}

	/**
	 * Returns the live list, so edits through it change the row.
	 */
	public List<TicketTableCell> getElements() {
		return m_cells;
	}
}
