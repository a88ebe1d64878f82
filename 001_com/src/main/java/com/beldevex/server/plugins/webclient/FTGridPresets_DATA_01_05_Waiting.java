/*
 * Builds one built-in task-grid preset row, stored under a reserved key, whose data is a fixed
 * JSON layout with eq filters of 1 on the status and can_be_assigned columns. The constructor
 * passes the base class alternating field-name and value pairs, then queues a second update of the
 * data field, which FTGridPresets.loadDefaultSettings computes from the finished object. The JSON
 * in the static field is the value the first write uses.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

/**
 * The class has no instance fields, so every instance describes the same preset row through the
 * arguments it gives the base class.
 */
public class FTGridPresets_DATA_01_05_Waiting extends DBOFileInRoot {

	/**
	 * The steps must run in this order: the super call comes first, and only then can this be
	 * passed to loadDefaultSettings, because Java forbids referring to this inside the arguments
	 * of super.
	 */
	public FTGridPresets_DATA_01_05_Waiting() {
		// After the owning class FTGridPresets, the arguments come in name, value pairs: id gets
		// the reserved GRID_PRESETS_WAITING key, key gets this class's fully qualified name, name
		// gets the preset's label, and data gets the JSON below, so new fields must be added as
		// pairs.
		super(FTGridPresets.class,
				FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.GRID_PRESETS_WAITING.getKey(),
				TFileKey.key.getName(), FTGridPresets_DATA_01_05_Waiting.class.getName(),
				FTFile.f_name.getName(), "Waiting on Someone Else",
				FTFile.f_data.getName(), data);
		// The update is built from this object after construction, so the data finally written can
		// differ from the literal given to super, depending on what FTGridPresets returns.
		addFieldUpdate("data", FTGridPresets.loadDefaultSettings(this));
	}
	
	/**
	 * Static, so it is assigned when the class initializes, before any constructor runs; that is
	 * why super can read it although it is declared below. There are 25 columns, each with a
	 * width, a visible flag and three filter fields, and seven are visible. filterVals and
	 * filterTxts line up by position: in status, the value 1 pairs with the text Waiting on
	 * someone else. The two orderby entries each give a column and a mode number.
	 */
	static String data = "{\"ver\":3, \"profile\":\"Waiting on Someone Else\", \"id\":\"suspended\", \"columns\":[{\"name\":\"wf_status_icon\", \"width\":\"20px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"priority_and_importance\", \"width\":\"60px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"name\", \"width\":\"\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_progress\", \"width\":\"75px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"path\", \"width\":\"180px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"assignee\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"responsible\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"filetype\", \"width\":\"24px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issuetype\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"startDate\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"dueDate\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"created\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"modified\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"Waiting on someone else\"], \"filterOp\":\"eq\"}, {\"name\":\"wf_status_name\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"ordno\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"closed\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"milestone\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_datetime\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_result\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"active\", \"width\":\"0px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"is_topmost_task\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"can_be_assigned\", \"width\":\"40px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"1\"], \"filterOp\":\"eq\"}, {\"name\":\"ord\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_importance\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}], \"orderby\":[{\"name\":\"priority_and_importance\", \"mode\":2}, {\"name\":\"status_datetime\", \"mode\":1}]}";
}
