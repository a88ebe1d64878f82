/*
 * Seeds a data file of the default-presets file type under the deprecated default time preset
 * reserved key, whose data names the Employee - Project (Pivot) preset class.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class DATATimeToolPresetDefault extends DBOFile {

	public DATATimeToolPresetDefault() {
		// The data value is the pivot preset's class name, which the pivot preset stores as its
		// own key value.
		super(DATATimeToolPresetDefault.class.getName(),
				FTTimeToolPresetsDefaults.class, FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.TIME_PRESET_DEFAULT_DEPRECATED.getKey(),
						TFileKey.key.getName(),
						DATATimeToolPresetDefault.class.getName(),
				FTFile.f_name.getName(),	"Default value for FTTimeToolPreset",
				FTFile.f_data.getName(),	DATATimeToolPreset_EmployeeProjectPivot.class.getName()
				);
		
		addCommand(createFile(SrvApiConsts.ReservedKeys.ROOT.getKey()));

	}
	
	/**
	 * Both file types must exist first.
	 */
	@Override
	public IDBObject[] getDependiencies() {
		return new IDBObject[]{DBOFiletype.getDbo(FTTimeToolPresets.class), DBOFiletype.getDbo(FTTimeToolPresetsDefaults.class)};
	}
}
