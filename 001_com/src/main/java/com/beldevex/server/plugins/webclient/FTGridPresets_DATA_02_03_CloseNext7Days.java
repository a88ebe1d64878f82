/*
 * Builds the built-in Close Next 7 Days preset row, whose JSON grid layout has a between filter on
 * dueDate, an in filter over three status values, an eq filter on can_be_assigned and a single
 * sort column. The constructor gives the base class name, value pairs for id, key, name and data,
 * then queues a data update produced by FTGridPresets.loadDefaultSettings from the constructed
 * object.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

/**
 * The class declares no instance state, so each instance yields the same preset row as any other.
 */
public class FTGridPresets_DATA_02_03_CloseNext7Days extends DBOFileInRoot {

	/**
	 * The order of the two statements is fixed by Java: this is not usable inside the super
	 * arguments, so loadDefaultSettings(this) can only run on the following line.
	 */
	public FTGridPresets_DATA_02_03_CloseNext7Days() {
		// Although wrapped differently from the sibling presets, the arguments still alternate
		// name and value after FTGridPresets.class: id takes the GRID_PRESETS_CLOSE_NEXT_7_DAYS
		// key, key the fully qualified class name, name the label Close Next 7 Days, and data the
		// JSON, and new fields must follow the same pairing.
		super(FTGridPresets.class, FTFile.f_id.getName(),
				SrvApiConsts.ReservedKeys.GRID_PRESETS_CLOSE_NEXT_7_DAYS.getKey(), TFileKey.key.getName(),
				FTGridPresets_DATA_02_03_CloseNext7Days.class.getName(), FTFile.f_name.getName(), "Close Next 7 Days",
				FTFile.f_data.getName(), data);
		// Since the update is computed from this finished object, the data that is stored last
		// comes from FTGridPresets and may not match the literal.
		addFieldUpdate("data", FTGridPresets.loadDefaultSettings(this));
	}

	/**
	 * As a static field it is initialized with the class, before the constructor reads it in the
	 * super call. dueDate is visible and filtered with between, using two bounds written here as
	 * constants, each paired by position with a text; modified is hidden, leaving seven visible
	 * columns. status uses in with -1, 0 and 1. Unlike the other presets here, orderby holds one
	 * entry, dueDate with mode 1.
	 */
	static String data = "{\"ver\":3, \"profile\":\"Close Next 7 Days\", \"id\":\"end_next7days\", \"columns\":[{\"name\":\"wf_status_icon\", \"width\":\"20px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"priority_and_importance\", \"width\":\"60px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"name\", \"width\":\"\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_progress\", \"width\":\"75px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"path\", \"width\":\"180px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"assignee\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"responsible\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"filetype\", \"width\":\"24px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issuetype\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"startDate\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"dueDate\", \"width\":\"90px\", \"visible\":true, \"filterVals\":[\"1481144400000\",\"1481749200000\"], \"filterTxts\":[\"12/8/16\",\"12/15/16\"], \"filterOp\":\"between\"}, {\"name\":\"created\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"modified\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[\"-1\",\"0\",\"1\"], \"filterTxts\":[\"Not Started\",\"In Progress\",\"Waiting on someone else\"], \"filterOp\":\"in\"}, {\"name\":\"wf_status_name\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"ordno\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"closed\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"milestone\", \"width\":\"100px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_datetime\", \"width\":\"120px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"issue_result\", \"width\":\"90px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"active\", \"width\":\"0px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"is_topmost_task\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"can_be_assigned\", \"width\":\"40px\", \"visible\":false, \"filterVals\":[\"1\"], \"filterTxts\":[\"1\"], \"filterOp\":\"eq\"}, {\"name\":\"ord\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}, {\"name\":\"status_importance\", \"width\":\"30px\", \"visible\":false, \"filterVals\":[], \"filterTxts\":[], \"filterOp\":\"\"}], \"orderby\":[{\"name\":\"dueDate\", \"mode\":1}]}";
}
