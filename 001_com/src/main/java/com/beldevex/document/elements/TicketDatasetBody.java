/*
 * The container that a DatasetDef places inside its innermost grouping level.
 */
package com.beldevex.document.elements;

public class TicketDatasetBody extends TicketContainer {
	private static final long serialVersionUID = -6860987928049028710L;

}
