/*
 * Base for queue-driven services that exposes the current queue item. It pushes the system user
 * after the base init and pops it before the base finit, so the push and pop nest inside the base
 * lifecycle.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.auth.ICurrentUser;

public class QueuedService extends EP_QueuedService{

	public QueuedService(long queueId) {
		super(queueId);
	}

	public Object getItem() {
		return m_item;
	}	

	@Override
	public void init() {
		super.init();
		ICurrentUser.Helper.pushSystem(); 
	}

	@Override
	public void finit() {
		 ICurrentUser.Helper.popUser(); 
		super.finit();
	}
	
	
}
