/*
 * Like err_messages, but reports messages_ru.l10n, with a different extension, as its resource
 * name.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class err_messages_ru extends PKLocalization
{

	@Override
	public String getResourceName()
	{
		return "messages_ru.l10n";
	}

}
