/*
 * Defines one grid preset record. The constructor passes field-name/value pairs to DBOFileInRoot,
 * linking the record to FTGridPresets, a reserved id key, this class's name as its key, a display
 * name and a JSON grid layout. It then queues an update of the "data" field, using the value
 * FTGridPresets.loadDefaultSettings derives from the new object. The JSON lists 25 columns, each
 * with width, visibility and filter settings, followed by a sort order. This preset filters the
 * startDate column by a two-value range and the status column by a list.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresets_DATA_02_04_StartNext7Days extends DBOFileInRoot{
	/**
	 * The field is static so the constructor can pass it to super(...), where instance fields are
	 * not yet usable. In each column, filterVals and filterTxts are index-aligned: the status
	 * values "-1", "0" and "1" carry the texts "Not Started", "In Progress" and "Waiting on
	 * someone else". filterOp picks the comparison: "between" takes two bounds, "in" takes a list
	 * and "eq" takes one value. Columns whose filterOp is empty have empty lists.
	 */
	static String data = "{\"ver\":3, \"profile\":\"Start Next 7 Days\", \"id\":\"start_next7days\", \"columns\":[{\"name\":\"wf_status_icon\", \"width\":\"20px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"priority_and_importance\", \"width\":\"60px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"name\", \"width\":\"\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_progress\", \"width\":\"75px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"path\", \"width\":\"180px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"assignee\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"responsible\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"filetype\", \"width\":\"24px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issuetype\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"startDate\", \"width\":\"120px\", \"visible\":true, \"filterVals\":[\"1481144400000\",\"1481749200000\"], \"filterTxts\":[\"12/8/16\",\"12/15/16\"], \"filterOp\":\"between\"}, {\"name\":\"dueDate\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"created\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"modified\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[\"-1\",\"0\",\"1\"], \"filterTxts\":[\"Not Started\",\"In Progress\",\"Waiting on someone else\"], \"filterOp\":\"in\"}, {\"name\":\"wf_status_name\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"ordno\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"closed\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"milestone\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_datetime\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_result\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"active\", \"width\":\"0px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"is_topmost_task\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"can_be_assigned\", \"width\":\"40px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"1\"], \"filterOp\":\"eq\"}, {\"name\":\"ord\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_importance\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}], \"orderby\":[{\"name\":\"startDate\", \"mode\":1}]}";

	public FTGridPresets_DATA_02_04_StartNext7Days() {
		// The arguments alternate field name and value: the reserved
		// GRID_PRESETS_START_NEXT_7_DAYS key goes to f_id, the fully qualified class name goes to
		// TFileKey.key, then come the display name and the JSON. Renaming or moving this class
		// changes the stored key value.
		super(FTGridPresets.class, FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.GRID_PRESETS_START_NEXT_7_DAYS.getKey(),
				TFileKey.key.getName(), FTGridPresets_DATA_02_04_StartNext7Days.class.getName(),
				FTFile.f_name.getName(), "Start Next 7 Days",
				FTFile.f_data.getName(), data);
		// This line runs after super(...), so loadDefaultSettings receives an object whose id,
		// key, name and data are already set. Its result is registered as an update of the field
		// named by the literal "data", not by FTFile.f_data.
		addFieldUpdate("data", FTGridPresets.loadDefaultSettings(this));
	}

}
