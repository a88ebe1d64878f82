/*
 * Builds the built-in preset row for overdue tasks: a JSON grid layout with a between filter on
 * dueDate, an in filter over three status values and an eq filter on can_be_assigned. The
 * constructor writes the id, key, name and data fields through the base class, then queues a
 * replacement for data that FTGridPresets.loadDefaultSettings derives from the constructed object.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

/**
 * Only the constructor and the static JSON are declared here, so all instances carry identical
 * field values.
 */
public class FTGridPresets_DATA_02_01_Overdue extends DBOFileInRoot {

	/**
	 * super has to run before loadDefaultSettings(this), since the language allows no use of this
	 * until the superclass constructor has finished.
	 */
	public FTGridPresets_DATA_02_01_Overdue() {
		// The arguments after FTGridPresets.class alternate field name and value: id is the
		// GRID_PRESETS_OVERDUE reserved key, key is this class's full name, name is the label
		// Overdue, and data is the literal JSON, so any added field must bring its value right
		// after it.
		super(FTGridPresets.class,
				FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.GRID_PRESETS_OVERDUE.getKey(),
				TFileKey.key.getName(), FTGridPresets_DATA_02_01_Overdue.class.getName(),
				FTFile.f_name.getName(), "Overdue",
				FTFile.f_data.getName(), data);
		// Queues a second value for data built from the finished object, so what is stored last
		// comes from FTGridPresets rather than straight from the literal.
		addFieldUpdate("data", FTGridPresets.loadDefaultSettings(this));
	}
	
	/**
	 * Being static, the string exists before any constructor runs, which lets the super call use
	 * it despite its position below. dueDate is one of seven visible columns and carries a between
	 * filter whose two bounds are written here as constants: the lower value 0 pairs with the text
	 * ..., the upper with its own text. The status filter pairs the values 0, 1 and -1 by position
	 * with three texts, and orderby lists three columns, each with a mode number.
	 */
	static String data = "{\"ver\":3, \"profile\":\"Overdue\", \"id\":\"overdue\", \"columns\":[{\"name\":\"wf_status_icon\", \"width\":\"20px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"priority_and_importance\", \"width\":\"60px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"name\", \"width\":\"\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_progress\", \"width\":\"75px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"path\", \"width\":\"180px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"assignee\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"responsible\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"filetype\", \"width\":\"24px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issuetype\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"startDate\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"dueDate\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[\"0\",\"1481213528158\"], \"filterTxts\":[\"...\",\"12/8/16\"], \"filterOp\":\"between\"}, {\"name\":\"created\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"modified\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[\"0\",\"1\",\"-1\"], \"filterTxts\":[\"In Progress\",\"Waiting on someone else\",\"Not Started\"], \"filterOp\":\"in\"}, {\"name\":\"wf_status_name\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"ordno\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"closed\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"milestone\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_datetime\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_result\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"active\", \"width\":\"0px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"is_topmost_task\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"can_be_assigned\", \"width\":\"40px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"1\"], \"filterOp\":\"eq\"}, {\"name\":\"ord\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_importance\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}], \"orderby\":[{\"name\":\"status_importance\", \"mode\":2}, {\"name\":\"priority_and_importance\", \"mode\":2}, {\"name\":\"status_datetime\", \"mode\":1}]}";
}
