/*
 * Extends PKLocalization and reports messages.properties as its resource name.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class err_messages extends PKLocalization
{

	@Override
	public String getResourceName()
	{
		return "messages.properties";
	}

}
