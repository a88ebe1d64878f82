/*
 * Describes the web client plugin to the server. doExtensionPointsRegistration adds extension
 * points that code such as MacrosPluginUtils later reads. doRegistration adds the server event
 * handler, two localizations, a web content publisher and the database objects for the time tool,
 * WWW and grid presets. prepareApi builds an Api that holds a Google token validator, and pushApi
 * pushes that Api onto the stack only in Running mode, so prepareApi has to run before pushApi.
 */
package com.beldevex.server.plugins.webclient;

import com.evtanix.datasets.PKEPDatasets;
import com.evtanix.macros.PKEPMacroCategories;
import com.evtanix.macros.PKEPMacros;
import com.evtanix.oauthdriver.PKEPOAuth2Drivers;
import com.evtanix.projecttemplates.PKEPProjectTemplates;
import com.evtanix.treenodes.PKEPPersonalSectionTreeNodes;
import com.evtanix.webcontent.PKEPWebContentPublisher;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ServerCorePlugin;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.plugins.kernel.ep.srv_ev.PKEPServerEvents;
import com.beldevex.server.plugins.webclient.srv_ev.WebClntSrvEventHandler;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.evtanix.auth.CachedGoogleTokenValidator;
import com.evtanix.auth.ICachedGoogleTokenValidator;

public class WebClntPlugin extends PKPlugin implements IPlugin {

	@Override
	public String getVersion() {
		// The plugin reports the core server's version rather than keeping one of its own.
		return ServerCorePlugin.getServerVersion();
	}

	@Override
	public String[] getDependencies() {
		// An empty array declares that this plugin names no other plugins as dependencies.
		return new String[0];
	}

	@Override
	public String getPluginName() {
		return "Web Client Support";
	}

	@Override
	public String getProviderName() {
		return "Beldevex";
	}

	/**
	 * Neither finit nor init does any work for this plugin.
	 */
	@Override
	public void finit() {

	}

	@Override
	public void init() {

	}

	@Override
	public void doRegistration() {
		putExtension(PKEPServerEvents.class, WebClntSrvEventHandler.class);
		// Both localization classes go under the same extension point, one call each.
		putExtension(PKEPLocalizations.class, WebClntPluginLocalization.class);
		putExtension(PKEPLocalizations.class, WebClntPluginLocalization_ru.class);
		putExtension(PKEPWebContentPublisher.class, com.evtanix.webcontent.jquery.JQueryWebContent.class);
		// Each file type, setting and seed file is registered as a database object. The WWW preset
		// file types come before the FTWwwPresets_DATA_WWW and FTWwwPresetsDefaults_DATA_Default
		// files of those types.
		putExtension(PKEPDBObjects.class, FTTimeToolPresets.class);
		putExtension(PKEPDBObjects.class, FTTimeToolPresetsDefaults.class);
		putExtension(PKEPDBObjects.class, FTTimeToolPresetsDefault.class);
		putExtension(PKEPDBObjects.class, DATATimeToolPreset_EmployeeProjectPivot.class);
		putExtension(PKEPDBObjects.class, DATATimeToolPreset_EmployeeProjectDetails.class);
		putExtension(PKEPDBObjects.class, DATATimeToolPresetDefault.class);
		putExtension(PKEPDBObjects.class, CDMobileClient.class);
		putExtension(PKEPDBObjects.class, FTWwwPresets.class);
		putExtension(PKEPDBObjects.class, FTWwwPresetsDefaults.class);
		putExtension(PKEPDBObjects.class, FTWwwPresetsDefault.class);
		putExtension(PKEPDBObjects.class, FTWwwPresets_DATA_WWW.class);
		putExtension(PKEPDBObjects.class, FTWwwPresetsDefaults_DATA_Default.class);
		putExtension(PKEPDBObjects.class, FTGridPresets.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_01_01_All.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_01_02_NonClosed.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_01_03_Completed.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_01_04_NotStarted.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_01_05_Waiting.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_02_01_Overdue.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_02_02_StartToday.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_02_03_CloseNext7Days.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_02_04_StartNext7Days.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_02_05_ClosedPast7Days.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_02_06_ModifiedPast7Days.class);
		putExtension(PKEPDBObjects.class, FTGridPresets_DATA_03_01_Deleted.class);
		putExtension(PKEPDBObjects.class, FTGridPresetsDefault.class);
		putExtension(PKEPDBObjects.class, FTGridPresetsDefaultIssue.class);
		putExtension(PKEPDBObjects.class, FTGridPresetsDefaultMilestone.class);
		putExtension(PKEPDBObjects.class, FTGridPresetsDefaultMilestones.class);
		putExtension(PKEPDBObjects.class, FTGridPresetsDefaultPackage.class);
		putExtension(PKEPDBObjects.class, FTGridPresetsDefaultProject.class);
	}

	@Override
	public void doExtensionPointsRegistration() {
		// Each extension point is created here as a new instance. MacrosPluginUtils later looks up
		// three of them by class.
		putExtensionPoint(new PKEPMacros());
		putExtensionPoint(new PKEPMacroCategories());
		putExtensionPoint(new PKEPWebContentPublisher());
		putExtensionPoint(new PKEPDatasets());
		putExtensionPoint(new PKEPPersonalSectionTreeNodes());
		putExtensionPoint(new PKEPProjectTemplates());
		putExtensionPoint(new PKEPOAuth2Drivers());
	}

	/**
	 * Running mode gets the Google token validator of the mobile client's Google sign-in.
	 */
	Api m_runningApi;

	@Override
	public void finitApi() {
	}

	@Override
	public void prepareApi() {
		// Each call builds a new Api, so calling prepareApi again replaces the earlier one along
		// with its validator.
		m_runningApi = new Api();
		m_runningApi.setIntfImplementor(ICachedGoogleTokenValidator.class, new CachedGoogleTokenValidator());
	}

	@Override
	public void pushApi(IBasicServer.Mode mode, ApiStack apiStack) {
		// Only Running mode pushes the Api. Every other mode leaves the stack unchanged.
		if(IBasicServer.Mode.Running.equals(mode))
			apiStack.pushApiIntoStack(m_runningApi);
	}

	/**
	 * popApi and finitApi remove nothing, and m_runningApi keeps its value.
	 */
	@Override
	public void popApi(IBasicServer.Mode mode, ApiStack stk) {
	}

}
