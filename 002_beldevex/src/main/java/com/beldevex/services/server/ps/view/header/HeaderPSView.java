/*
 * Supplies the header page path to the inherited view handling and adds no controller logic.
 */
package com.beldevex.services.server.ps.view.header;

import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.server.ps.view.ViewComponent;

public class HeaderPSView extends ViewComponent {

	protected String getJspName(PSContext context){
		return "/WEB-INF/jsp/ps-header.jsp";
	}

}
