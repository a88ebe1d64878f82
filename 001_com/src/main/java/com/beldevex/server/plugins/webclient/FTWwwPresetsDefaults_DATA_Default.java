/*
 * Seeds a file of type FTWwwPresetsDefaults, created under the root, whose id is the deprecated
 * default reserved key. Its data holds the class name of FTWwwPresets_DATA_WWW, which points the
 * default at the WWW preset, and getDependiencies names the file type it is built on.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;

public class FTWwwPresetsDefaults_DATA_Default extends DBOFile {

	public FTWwwPresetsDefaults_DATA_Default() {
		// After the object name and file type, the arguments come as field-name and value pairs:
		// id, key, name and then data.
		super(FTWwwPresetsDefaults_DATA_Default.class.getName(), 
				FTWwwPresetsDefaults.class, 
				FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.WWW_PRESETS_DEFAULT_DEPRECATED.getKey(), 
				TFileKey.key.getName(),
				FTWwwPresetsDefaults_DATA_Default.class.getName(), 
				FTFile.f_name.getName(), "Default value for FTWwwPresetsDefaults",
				FTFile.f_data.getName(), FTWwwPresets_DATA_WWW.class.getName());

		addCommand(createFile(SrvApiConsts.ReservedKeys.ROOT.getKey()));
	}

	@Override
	public IDBObject[] getDependiencies() {
		return new IDBObject[]{DBOFiletype.getDbo(FTWwwPresetsDefaults.class)};
	}
	
}
