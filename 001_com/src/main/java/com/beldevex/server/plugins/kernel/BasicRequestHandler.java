/*
 * Base handler that runs a request as one transaction. executeTransaction pushes the argument as
 * the current BasicRequest, switches the server into Running mode, registers the thread with the
 * watcher and opens a profiler item named after the subclass. It then calls execute and commits.
 * Cleanup runs in reverse order through nested finally blocks.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.soap.BasicRequest;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IServer;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IProfilerStack;

public class BasicRequestHandler {
	
	/**
	 * Overridden by subclasses to do the work; this version returns null.
	 */
	public Object execute(Object arg) {
		return null;
	}
	
	public Object executeTransaction(IServer srv, Object arg){
		Object res = null;
		
		ApiStack.pushInterface(BasicRequest.class,  arg);
		srv.enterMode(IBasicServer.Mode.Running);
		try{
			IThrdWatcherRegistrator twr = (IThrdWatcherRegistrator)ApiStack.getInterface(IThrdWatcherRegistrator.class);
			
			IProfilerStack.PSI psi = null;
			try{
				twr.registerThread(Thread.currentThread(), this.getClass().getName());
				psi = ApiAlgs.getProfItem(BasicRequestHandler.class.getName(), this.getClass().getSimpleName());
				
				res = execute(arg);
				
				ISrvSmartTran tr = (ISrvSmartTran) ApiStack.getApi().getIntfImplementor(ISrvSmartTran.class);
				// Commit is reached only when execute returns normally; an exception skips it
				// while cleanup still runs.
				tr.commit();
			}finally{
				ApiAlgs.closeProfItem(psi);
				twr.unregisterThread(Thread.currentThread());
			}
		}finally{
			srv.leaveMode();
			// Pops the single interface pushed at the start.
			ApiStack.popInterface(1);
		}
		return res;
	}

}
