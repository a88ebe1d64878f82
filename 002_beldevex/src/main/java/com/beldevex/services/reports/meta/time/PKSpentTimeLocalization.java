/*
 * Supplies the default texts for the spent-time dataset: the dataset name, column captions keyed
 * as in PKSpentTime.getMetadata, and the missing-parent-id error message. The constructor fills
 * everything through put, so a key added in the metadata needs a matching entry here.
 */
package com.beldevex.services.reports.meta.time;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class PKSpentTimeLocalization extends PKLocalization {

	protected PKSpentTimeLocalization() {
		put("dataset.name", "Spent Time");
		
		put("filter.name", "Spent Time");
		put("col.spentMinutes", "Spent time");
		put("col.year", "Year");
		put("col.month", "Month");
		put("col.day", "Day");
		put("col.date", "Date");
		put("col.user_name", "User name");

		put("col.initial_task_name", "Initial task name");
		put("col.initial_task_project_name", "Initial task project name");
		put("col.initial_task_type_name", "Initial task type name");
		
		put("col.task_name", "Task name");
		put("col.task_project_name", "Task project name");
		put("col.task_type_name", "Task type name");
		
		put("errors.NoParentId", "Parent object id is missed");
	}

}
