/*
 * The header of a grouping. It starts with an empty element collection unless one is passed in.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class HeaderDef extends TicketDatasetGroupingSummaryDef  implements Serializable {
	private static final long serialVersionUID = 9144731908803173642L;

	public HeaderDef() {
		this(new TicketElementCollection());
	}
	
	public HeaderDef(TicketElementCollection collection){
		setElementCollection(collection);
	}

}
