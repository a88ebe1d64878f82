/*
 * Base for periodic tasks that run as the system user: init pushes it, and finit pops it once,
 * guarded by the flag.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.auth.ICurrentUser;

abstract public class ServerPeriodicalTask extends PeriodicalTasksExecutor.BasicPeriodicalTask {
	boolean b_userPushed = false;
	
	@Override
	public void init() {
		super.init();
		ICurrentUser.Helper.pushSystem();
		b_userPushed = true;
	}

	@Override
	public void finit() {
		if (b_userPushed)	{
			ICurrentUser.Helper.popUser();
			b_userPushed = false;
		}
		super.finit();
	}

}
