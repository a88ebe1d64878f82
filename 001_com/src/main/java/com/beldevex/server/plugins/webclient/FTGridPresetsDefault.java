/*
 * Defines a setting that holds the default grid preset for a file type, backed by string fields
 * tied to the legacy default view fields of files. Legacy values are short filter names that the
 * nested Filter turns into preset class names. Subclasses pass their own type name and reserved
 * key.
 */
package com.beldevex.server.plugins.webclient;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_STRING;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;
import com.beldevex.server.srvapi.filesystem.fields.ILegacyValueFilter;
import com.beldevex.utils.StringSerializer;

import java.util.HashMap;
import java.util.Map;

public class FTGridPresetsDefault extends DBOSetting {

	public static class Filter implements ILegacyValueFilter{
		/**
		 * Shared by every Filter instance and filled once when the class loads.
		 */
		public static Map<String, String> filterKeys = new HashMap<String, String>();
		static{
			filterKeys.put("all", FTGridPresets_DATA_01_01_All.class.getName());
			filterKeys.put("in_progress", FTGridPresets_DATA_01_02_NonClosed.class.getName());
			filterKeys.put("completed", FTGridPresets_DATA_01_03_Completed.class.getName());
			filterKeys.put("not_started", FTGridPresets_DATA_01_04_NotStarted.class.getName());
			filterKeys.put("suspended", FTGridPresets_DATA_01_05_Waiting.class.getName());
			filterKeys.put("overdue", FTGridPresets_DATA_02_01_Overdue.class.getName());
			filterKeys.put("start_today", FTGridPresets_DATA_02_02_StartToday.class.getName());
			filterKeys.put("end_next7days", FTGridPresets_DATA_02_03_CloseNext7Days.class.getName());
			filterKeys.put("start_next7days", FTGridPresets_DATA_02_04_StartNext7Days.class.getName());
			filterKeys.put("closed_past7days", FTGridPresets_DATA_02_05_ClosedPast7Days.class.getName());
			filterKeys.put("modified_past7days", FTGridPresets_DATA_02_06_ModifiedPast7Days.class.getName());
			filterKeys.put("deleted_items", FTGridPresets_DATA_03_01_Deleted.class.getName());
		}
		@Override
		public Object filter(Object value) {
			// Maps a legacy name to a preset class name, for example overdue to the
			// FTGridPresets_DATA_02_01_Overdue class name; an unknown or null value yields null.
			return filterKeys.get(value);
		}
	}

	public FTGridPresetsDefault() {
		// The no-argument form describes itself as Default grid preset for type Issues.
		this("Issues", SrvApiConsts.ReservedKeys.GRID_PRESETS_DEFAULT.getKey());
	}
	public FTGridPresetsDefault(String typeName, long key) {
		super("Default grid preset for type " + typeName, key,
				new CF_STRING()
				.setDomain(FieldUsageDomain.SETTING)
				.setLegacyFiletypeField(FTFile.f_default_view.getName())
				.allowForGet(SrvApiConsts.Groups.ProjectReaders)
				.allowForSet(SrvApiConsts.Groups.Manager)
				.setLegacyValueFilter(new Filter()));
		
		// A second field, bound to the legacy default view name, is serialized to JSON and written
		// to the data field as an update.
		FTF_FIELD fd = new CF_STRING()
		.setDomain(FieldUsageDomain.SETTING)
		.setLegacyFiletypeField(FTFile.f_default_view_name.getName())
		.allowForGet(SrvApiConsts.Groups.ProjectReaders)
		.allowForSet(SrvApiConsts.Groups.Manager)
		.setLegacyValueFilter(new Filter());
		
		addFieldUpdate("data", StringSerializer.Object2JSON(fd));
	}

}
