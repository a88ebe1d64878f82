/*
 * Registers the thread watcher as a service record. It creates an FTService file under the
 * reserved root service node, named "Thread Watcher" and given the reserved thread watcher id. The
 * fully qualified class name of the watcher implementation is stored as its key.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class Upg_ThreadWatcher extends DataPreparationProcedure {

	public Upg_ThreadWatcher() {
		super("thread Watcher Service Registration");
	}
	
	@Override
	public void run() throws Exception {
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// After the parent key and file type, the arguments come in column and value pairs: first
		// the name, then the id, then the key.
		gen.createFile(
				SrvApiConsts.ReservedKeys.SRV_ROOT_SERVICE.getKey()
				, FTService.class
				, TFile.name
				, "Thread Watcher"
				, TFile.id
				, SrvApiConsts.ReservedKeys.SRV_THREAD_WATCHER.getKey()
				, TFileKey.key
				, "com.beldevex.server.plugins.kernel.services.ThreadWatcher"
				);
		
	}

}
