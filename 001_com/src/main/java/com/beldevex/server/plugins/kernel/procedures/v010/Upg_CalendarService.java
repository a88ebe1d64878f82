/*
 * Creates the calendar service record. It is an FTService file under the reserved root service
 * node, named "Calendar Service", with the reserved calendar service id as its id.
 */
package com.beldevex.server.plugins.kernel.procedures.v010;

import com.evtanix.calendar.CalendarService;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * No constructor is declared, so the superclass's no-argument constructor is used.
 */
public class Upg_CalendarService extends DataPreparationProcedure  {

	@Override
	public void run() throws Exception {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		gen.createFile(
				SrvApiConsts.ReservedKeys.SRV_ROOT_SERVICE.getKey()
				, FTService.class
				, TFile.name
				, "Calendar Service"
				, TFile.id
				, SrvApiConsts.ReservedKeys.SRV_CALENDAR_SERVICE.getKey()
				, TFileKey.key
				, CalendarService.class.getName()
				);
		
	}

}
