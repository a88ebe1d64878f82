/*
 * Pairs an existing trigger with a location and filetype filter fixed at construction, so one
 * trigger body can be registered under different locations or filters. fire() forwards its
 * arguments unchanged, while getLoc and getFilter return the stored values, not the wrapped
 * trigger's own.
 */
package com.beldevex.server.plugins.kernel.ep.trg;

import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFTFilter;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFileTrigger;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.Loc;

public class ProxyTrigger implements IFileTrigger
{
	private final IFileTrigger m_trigger;
	private final Loc m_loc;
	private final IFTFilter m_ftFilter;
	
	public ProxyTrigger(IFileTrigger trigger, Loc loc, IFTFilter ftFilter) {
		m_trigger = trigger;
		m_loc = loc;
		m_ftFilter = ftFilter;
	}

	@Override
	public void fire(Loc loc, IFileData fileData, boolean isAfter) {
		this.m_trigger.fire(loc, fileData, isAfter);
	}

	@Override
	public IFTFilter getFilter() {
		return this.m_ftFilter;
	}

	@Override
	public Loc getLoc() {
		return this.m_loc;
	}

}
