/*
 * Registers the reporting module's extensions with the plugin host: a web content publisher, the
 * field-link macro, and a base and a _ru localization class. Only the no-argument doRegistration
 * does any work, calling putExtension once for each pair of extension point class and implementing
 * class. The other lifecycle and API hooks have empty bodies, and the plugin declares no
 * dependencies.
 */
package com.evtanix.macros.reporting;

import com.evtanix.macros.PKEPMacros;
import com.evtanix.macros.reporting.fieldlink.FieldLinkLocalization;
import com.evtanix.macros.reporting.fieldlink.FieldLinkLocalization_ru;
import com.evtanix.macros.reporting.fieldlink.FieldLinkMacro;
import com.evtanix.webcontent.PKEPWebContentPublisher;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.ISORegistration;
import com.beldevex.utils.ApiStack;

public class ReportingPlugin extends PKPlugin implements IPlugin{

	/**
	 * This overload, which takes a registration object, has an empty body; the extensions are put
	 * in the no-argument doRegistration further down.
	 */
	@Override
	public void doRegistration(ISORegistration aReg) throws TableDef.EDBObjectException {

		}

	@Override
	public String getVersion() { return "1.0";}

	@Override
	public String[] getDependencies() { return new String[0]; }


	@Override
	public String getPluginName() {
		return "Project Kaiser Extended Reportings Macros";
	}

	@Override
	public String getProviderName() {
		return "Beldevex";
	}

	@Override
	public void popApi(IBasicServer.Mode aMode, ApiStack aFunctions) {

	}

	@Override
	public void prepareApi() {

	}

	@Override
	public void pushApi(IBasicServer.Mode aMode, ApiStack aStack) {

	}

	@Override
	public void finitApi() {

	}

	@Override
	public void finit() {

	}

	@Override
	public void init() {

	}

	@Override
	public void doRegistration() {
		// FieldLinkMacro names this web content class for its icon and script files, so the two
		// registrations belong together.
		putExtension(PKEPWebContentPublisher.class, ReportingWebContent.class);

		putExtension(PKEPMacros.class, FieldLinkMacro.class);
		
		// Both localization classes go to the same extension point, one putExtension call each.
		putExtension(PKEPLocalizations.class, FieldLinkLocalization.class);
		putExtension(PKEPLocalizations.class, FieldLinkLocalization_ru.class);
		
	}

	@Override
	public void doExtensionPointsRegistration() {
		
	}

}
