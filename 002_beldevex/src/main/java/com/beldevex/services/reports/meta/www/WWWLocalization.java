/*
 * Provides default captions for a filter's add button and for its choice of which objects to show.
 * Every text is set through put in the constructor under a filter.* key.
 */
package com.beldevex.services.reports.meta.www;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class WWWLocalization extends PKLocalization {

	protected WWWLocalization() {
		put("filter.value.btnAdd", "Add");
		
		put("filter.sel.value.all", "show all objects, but the final");
		put("filter.sel.value.incomplete", "show unfinished and active objects");
		put("filter.sel.value.waiting", "show active and waiting objects");
		put("filter.sel.value.inprog", "show active objects");
		
		put("filter.sel.title", "Type of showing objects");
	}

}
