/*
 * A table element holding rows in insertion order; each TicketTableRow in turn holds its cells.
 */
package com.beldevex.document.elements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TicketTable extends TicketElement implements
		ITicketElementContainer,Serializable {

	private static final long serialVersionUID = -2437413050167456142L;
	private List<TicketTableRow> m_rows = new ArrayList<TicketTableRow>();

	public void addRow(TicketTableRow row) {
		m_rows.add(row);
	}

	public int getRowsCount() {
		return m_rows.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for numbers outside 0 to getRowsCount()-1.
	 */
	public TicketTableRow getRowByNumber(int row_number) {
		return (TicketTableRow) m_rows.get(row_number);
	}

	/**
	 * Returns the live row list, so changes through it alter the table.
	 */
	public List<TicketTableRow> getElements() {
		return m_rows;
	}
}
