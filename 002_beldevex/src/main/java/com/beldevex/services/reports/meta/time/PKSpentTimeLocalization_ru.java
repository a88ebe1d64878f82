/*
 * Holds the _ru texts for the spent-time dataset, using the same keys as PKSpentTimeLocalization
 * for each entry it defines. The constructor registers them all through put, and PKSpentTimePlugin
 * registers this class alongside the default one.
 */
package com.beldevex.services.reports.meta.time;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class PKSpentTimeLocalization_ru extends PKLocalization {

	protected PKSpentTimeLocalization_ru() {
		put("dataset.name", "Затраченное время");
		
		put("filter.name", "Spent Time");
		put("col.spentMinutes", "Затраченное время");
		put("col.date", "Дата");
		put("col.user_name", " Имя пользователя");

		put("col.initial_task_name", "Историч. имя объекта");
		put("col.initial_task_project_name", "Историч. имя проекта");
		put("col.initial_task_type_name", "Historical task type name");
		
		put("col.task_name", "Текущее имя объекта");
		put("col.task_project_name", "Текущее имя проекта");
		put("col.task_type_name", "Тип объекта");
		
		put("errors.NoParentId", "Параметр 'parentId' не задан");
	}

}
