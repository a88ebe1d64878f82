/*
 * Defines the "Deleted Items" grid preset record. The constructor passes field-name/value pairs to
 * DBOFileInRoot under FTGridPresets, then queues a "data" update computed by
 * FTGridPresets.loadDefaultSettings from the built object. The JSON lists the standard 25 columns.
 * It has no date-range filter. Its filters are an "eq" filter on the hidden active column with
 * value "0" and the can_be_assigned "eq" filter on "1". It shows modified and sorts on that
 * column.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTGridPresets_DATA_03_01_Deleted extends DBOFileInRoot {
	/**
	 * The field is static so the constructor can pass it to super(...) before the instance exists.
	 * The active column has zero width and is hidden, yet its filter still carries one value, "0",
	 * with the text "0". A hidden column can therefore still narrow the grid through its filter
	 * settings. The modified column is visible but has empty filter lists.
	 */
	static String data= "{\"ver\":3, \"profile\":\"Deleted Items\", \"id\":\"deleted_items\", \"columns\":[{\"name\":\"wf_status_icon\", \"width\":\"20px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"priority_and_importance\", \"width\":\"60px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"name\", \"width\":\"\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_progress\", \"width\":\"75px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"path\", \"width\":\"180px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"assignee\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"responsible\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"filetype\", \"width\":\"24px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issuetype\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"startDate\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"dueDate\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"created\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"modified\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"wf_status_name\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"ordno\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"closed\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"milestone\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_datetime\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_result\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"active\", \"width\":\"0px\", \"visible\":false, \"filterVals\":[\"0\"], \"filterTxts\":[\"0\"], \"filterOp\":\"eq\"}, {\"name\":\"is_topmost_task\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"can_be_assigned\", \"width\":\"40px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"1\"], \"filterOp\":\"eq\"}, {\"name\":\"ord\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_importance\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}], \"orderby\":[{\"name\":\"modified\", \"mode\":2}]}";

	public FTGridPresets_DATA_03_01_Deleted() {
		// Name/value pairs for DBOFileInRoot: f_id gets GRID_PRESETS_DELETED, TFileKey.key gets
		// this class's fully qualified name, f_name gets "Deleted Items" and f_data gets the JSON.
		super(FTGridPresets.class, FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.GRID_PRESETS_DELETED.getKey(),
				TFileKey.key.getName(), FTGridPresets_DATA_03_01_Deleted.class.getName(),
				FTFile.f_name.getName(), "Deleted Items",
				FTFile.f_data.getName(), data);
		// Placed after super(...), so loadDefaultSettings is given an object whose fields are
		// already set. The result is registered under the literal field name "data".
		addFieldUpdate("data", FTGridPresets.loadDefaultSettings(this));
	}
	

}
