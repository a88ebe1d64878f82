/*
 * Seeds the preset file named "WWW" of type FTWwwPresets under the WWW_PRESETS_WWW key and creates
 * it under the root. Its data is read from a JSON resource beside this class, and the
 * default-value file refers to it by class name.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.TFUtils;

public class FTWwwPresets_DATA_WWW extends DBOFile {

	/**
	 * This is read once, when the class loads, and every instance shares it.
	 */
	static String data = TFUtils.readResource(FTWwwPresets_DATA_WWW.class, "FTWwwPresets_DATA_WWW.json");
	
	public FTWwwPresets_DATA_WWW() {
		super(FTWwwPresets_DATA_WWW.class.getName(), FTWwwPresets.class, 
				FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.WWW_PRESETS_WWW.getKey(), 
				TFileKey.key.getName(),
				FTWwwPresets_DATA_WWW.class.getName(), 
				FTFile.f_name.getName(), "WWW",
				FTFile.f_data.getName(), data);
			addCommand(createFile(SrvApiConsts.ReservedKeys.ROOT.getKey()));
	}

}
