/*
 * Seeds a root-level FTGridPresets record holding the "Non Closed" grid preset, keyed by the
 * reserved GRID_PRESETS_NON_CLOSED key. The super call receives id, key, name and file-data pairs,
 * with the JSON literal below as the file data. Afterwards the constructor registers a "data"
 * field update computed by FTGridPresets.loadDefaultSettings from this object.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresets_DATA_01_02_NonClosed extends DBOFileInRoot {

	/**
	 * Version 3 preset JSON with id "in_progress"; the 25 columns, their widths and visibility
	 * match the "All Issues" preset. Besides can_be_assigned eq "1", it filters status with op
	 * "in" over the values "-1", "0" and "1". Their labels, "Not Started", "In Progress" and
	 * "Waiting on someone else", sit in filterTxts at the same positions, so both arrays must be
	 * edited together. Rows are ordered by status_importance and priority_and_importance with mode
	 * 2, then status_datetime with mode 1.
	 */
	static String data = "{\"ver\":3, \"profile\":\"Non Closed\", \"id\":\"in_progress\", \"columns\":[" +
			"{\"name\":\"wf_status_icon\", \"width\":\"20px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"priority_and_importance\", \"width\":\"60px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"name\", \"width\":\"\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"issue_progress\", \"width\":\"75px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"path\", \"width\":\"180px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"assignee\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"responsible\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"filetype\", \"width\":\"24px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"issuetype\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"startDate\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"dueDate\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"created\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"modified\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"status\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[\"-1\",\"0\",\"1\"], \"filterTxts\":[\"Not Started\",\"In Progress\",\"Waiting on someone else\"], \"filterOp\":\"in\"}, " +
			"{\"name\":\"wf_status_name\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"ordno\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"closed\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"milestone\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"status_datetime\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"issue_result\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"active\", \"width\":\"0px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"is_topmost_task\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"can_be_assigned\", \"width\":\"40px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"1\"], \"filterOp\":\"eq\"}, " +
			"{\"name\":\"ord\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, " +
			"{\"name\":\"status_importance\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}" +
			"], \"orderby\":[{\"name\":\"status_importance\", \"mode\":2}, {\"name\":\"priority_and_importance\", \"mode\":2}, {\"name\":\"status_datetime\", \"mode\":1}]}";

	/**
	 * Pairs after the class are field name then value: f_id takes the reserved key, TFileKey.key
	 * takes this class's fully qualified name, so a rename changes the stored key, f_name takes
	 * "Non Closed", matching the profile text in the JSON, and f_data takes the static data
	 * string.
	 */
	public FTGridPresets_DATA_01_02_NonClosed() 	{
		super(FTGridPresets.class, FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.GRID_PRESETS_NON_CLOSED.getKey(),
				TFileKey.key.getName(), FTGridPresets_DATA_01_02_NonClosed.class.getName(), FTFile.f_name.getName(),
				"Non Closed", FTFile.f_data.getName(), data);


		// Runs after the superclass has been built and passes this to
		// FTGridPresets.loadDefaultSettings, queuing its result as an update of the field named by
		// the literal "data".
		addFieldUpdate("data", FTGridPresets.loadDefaultSettings(this));
	}
}
