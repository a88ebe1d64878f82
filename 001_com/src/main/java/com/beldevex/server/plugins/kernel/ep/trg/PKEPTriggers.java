/*
 * Holds file triggers as single shared instances and dispatches them. addProxyTrigger registers a
 * trigger under an id, wrapped with its own location and filetype filter. fireTriggers runs every
 * registered trigger whose location equals the given one and whose filter accepts the filetype.
 */
package com.beldevex.server.plugins.kernel.ep.trg;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFTFilter;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFileTrigger;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.Loc;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Utils;

public class PKEPTriggers extends PKExtensionPoint
{
	public PKEPTriggers() {
		setExtensionClass(IFileTriggers.IFileTrigger.class);
		setSingleExtensionInstances(true);
	}

	public void addProxyTrigger( String id, IFileTrigger trigger, Loc loc, IFTFilter ftFilter )
	{
		ProxyTrigger tp = new ProxyTrigger( trigger , loc ,ftFilter);
		putExtension( id, tp);
	}

	public void fireTriggers(IFiletype ft, Loc loc, IFileData data, boolean isInsert)
	{
		for( IPKExtension e : getExtensions().values())
		{
			IFileTrigger ftrig = (IFileTrigger) e.getInstance();
			// Both tests must pass; isInsert is passed through unchanged as the trigger's third
			// argument.
			if( Utils.equals(loc, ftrig.getLoc()) && ftrig.getFilter().matches(ft))
			{
				ftrig.fire(loc, data, isInsert);
			}
		}
	}

}
