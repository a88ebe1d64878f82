/*
 * Seeds the Employee - Project (Pivot) time-tool preset file under its reserved key, holding a
 * JSON report definition over the spent-time dataset, with the presets file type as its only
 * dependency.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class DATATimeToolPreset_EmployeeProjectPivot extends DBOFile {

	public DATATimeToolPreset_EmployeeProjectPivot() {
		// Its key value is this class name, which the default preset's data refers to.
		super(DATATimeToolPreset_EmployeeProjectPivot.class.getName(),
				FTTimeToolPresets.class, FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.TIME_PRESET_USER_PROJECT_PIVOT.getKey(),
						TFileKey.key.getName(),
						DATATimeToolPreset_EmployeeProjectPivot.class.getName(),
				FTFile.f_name.getName(),	"Employee - Project (Pivot)",
				FTFile.f_data.getName(),	data_pivot);
		// Queues creation of the file with the root reserved key as argument.
		addCommand(createFile(SrvApiConsts.ReservedKeys.ROOT.getKey()));

	}
	
	/**
	 * Unlike the details preset, kind is 0, there is no plain-report order, task type names form
	 * the single column, and spent_minutes is summed in the result list rather than per column.
	 * The rows and the parent_id and spent_date filters keep the same shape.
	 */
	static final String data_pivot =
			"{" +
					"\"dataset\":\"com.beldevex.services.reports.meta.time.PKSpentTime\", " +
					"\"kind\":0, " +
					"\"groupFootersMode\":2, " +
					"\"showRowsGrandTotal\":true, " +
					"\"showColsGrandTotal\":true, " +
					"\"plainReportOrderBy\":\"\", " +
					"\"period\":\"this_week\", " +
					"\"reportName\":\"\", " +
					"\"cols\":" +
						"[" +
							"{" +
							"\"column\":\"initial_task_type_name\", " +
							"\"width\":\"\", " +
							"\"plainReportFunc\":\"\"" +
							"}" +
						"], " +
					"\"rows\":[\"spent_user_name\",\"task_project_name\"], " +
					"\"result\":[" +
							"{" +
								"\"field\":\"spent_minutes\", " +
								"\"agg\":\"sum\"" +
							"}" +
						"], " +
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
							"\"value\":\"20140310\"," +
							"\"value2\":\"20140316\"" +
							"}" +
						"]" +
			"}";

	@Override
	public IDBObject[] getDependiencies() {
		return new IDBObject[]{DBOFiletype.getDbo(FTTimeToolPresets.class)};
	}
}
