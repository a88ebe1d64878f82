/*
 * Seeds a time-tool preset file named Employee - Project (Details) under a reserved key, whose
 * data is a JSON report definition over the spent-time dataset. Creating it requires the presets
 * file type, declared as its only dependency.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class DATATimeToolPreset_EmployeeProjectDetails extends DBOFile {

	public DATATimeToolPreset_EmployeeProjectDetails() {

		// After the name and file type, the arguments pair each field name with its value: id, key
		// (this class name), display name and the JSON data.
		super(DATATimeToolPreset_EmployeeProjectDetails.class.getName(),
				FTTimeToolPresets.class, FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.TIME_PRESET_USER_PROJECT_DETAILS.getKey(),
				TFileKey.key.getName(), DATATimeToolPreset_EmployeeProjectDetails.class.getName(),
				FTFile.f_name.getName(), "Employee - Project (Details)",
				FTFile.f_data.getName(), data_details);
		
		// Queues creation of the file with the root reserved key as argument.
		addCommand(createFile(SrvApiConsts.ReservedKeys.ROOT.getKey()));

	}

	/**
	 * Lists time entries with kind 1, ordered by spent_date_client and grouped by user then
	 * project. Of its four columns only spent_minutes is summed, and the params filter by
	 * parent_id equality and a spent_date range.
	 */
	static final String data_details =
			"{" +
					"\"dataset\":\"com.beldevex.services.reports.meta.time.PKSpentTime\", " +
					"\"kind\":1, " +
					"\"groupFootersMode\":2, " +
					"\"showRowsGrandTotal\":true, " +
					"\"showColsGrandTotal\":true, " +
					"\"plainReportOrderBy\":\"spent_date_client\", " +
					"\"period\":\"this_week\", " +
					"\"reportName\":\"\", " +
					"\"cols\":" +
						"[" +
							"{" +
							"\"column\":\"initial_task_name\", " +
							"\"width\":\"\", " +
							"\"plainReportFunc\":\"\"" +
							"}," +
							"{" +
							"\"column\":\"initial_task_type_name\", " +
							"\"width\":\"\", " +
							"\"plainReportFunc\":\"\"" +
							"}," +
							"{" +
							"\"column\":\"spent_date_client\", " +
							"\"width\":\"\", " +
							"\"plainReportFunc\":\"\"" +
							"}," +
							"{" +
							"\"column\":\"spent_minutes\", " +
							"\"width\":\"\", " +
							"\"plainReportFunc\":\"sum\"" +
							"}" +
						"], " +
					"\"rows\":[\"spent_user_name\",\"task_project_name\"], " +
					"\"result\":[], " +
					"\"params\":" +
						"[" +
							"{" +
							"\"name\":\"parent_id\"," +
							"\"cond\":\"eq\"," +
							"\"value\":\"11724\"," +
							"\"value2\":\"\"" +
							"}," +
							"{" +
							"\"name\":\"spent_date\"," +
							"\"cond\":\"between\"," +
							"\"value\":\"20140317\"," +
							"\"value2\":\"20140323\"" +
							"}" +
						"]" +
			"}";

	@Override
	public IDBObject[] getDependiencies() {
		return new IDBObject[]{DBOFiletype.getDbo(FTTimeToolPresets.class)};
	}
}
