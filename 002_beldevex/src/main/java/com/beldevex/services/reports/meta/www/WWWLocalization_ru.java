/*
 * Provides _ru captions under the same filter.* keys as WWWLocalization for the entries it
 * defines, all set through put in the constructor.
 */
package com.beldevex.services.reports.meta.www;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class WWWLocalization_ru extends PKLocalization {

	protected WWWLocalization_ru() {
		put("filter.value.btnAdd", "Добавить параметр");

		put("filter.sel.value.all", "все объекты, кроме завершенных");
		put("filter.sel.value.waiting", "активные и запланированные");
		put("filter.sel.value.inprog", "только активные");
		
		put("filter.sel.title", "Какие объекты показывать");
	}

}
