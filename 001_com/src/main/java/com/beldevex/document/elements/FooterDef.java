/*
 * The footer of a grouping. It starts with an empty element collection unless one is passed in.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class FooterDef extends TicketDatasetGroupingSummaryDef implements Serializable {
	private static final long serialVersionUID = 3064457630317475593L;
	
	public FooterDef() {
		this(new TicketElementCollection());
	}
	
	public FooterDef(TicketElementCollection collection){
		setElementCollection(collection);
	}

}
