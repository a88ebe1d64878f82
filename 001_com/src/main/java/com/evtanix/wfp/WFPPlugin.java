/*
 * Registers the workflow plugin with the server. It builds one Api holding the workflow API and
 * cache implementations and pushes that same Api onto the server's stack. It also registers
 * triggers, database objects, notifications, server events and default-value calculators as
 * extensions. Two triggers are registered in init and the rest in doRegistration, while the
 * extension-point hook is empty.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.PKEPDefaultValuesCalculators;
import com.evtanix.n10n.PKEPNotifications;
import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPApi;
import com.evtanix.wfp.api.WFPCache;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.server.TFPlugin;
import com.beldevex.server.plugins.kernel.ep.srv_ev.PKEPServerEvents;
import com.beldevex.server.plugins.kernel.ep.trg.PKEPTriggers;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

public class WFPPlugin extends TFPlugin {

	/**
	 * This field is created in prepareApi and pushed in pushApi, so prepareApi has to run first or
	 * the field is still null when pushed.
	 */
	Api m_runningApi;
	
	@Override
	public String getPluginName() {
		return "Workflow";
	}

	@Override
	public void prepareApi() {
		m_runningApi = new Api();
		// Each interface gets a single instance, which is shared by everything that resolves it
		// through this Api.
		m_runningApi.setIntfImplementor(IWFPApi.class, new WFPApi());
		m_runningApi.setIntfImplementor(IWFPCache.class, new WFPCache());
	}

	@Override
	public void pushApi(IBasicServer.Mode mode, ApiStack apiStack) {
		// The mode argument is ignored, so the same Api instance goes onto the stack in every
		// mode.
		apiStack.pushApiIntoStack(m_runningApi);
	}

	@Override
	public void init() {
		// Only the constraint and my-issues-entries triggers are registered during init; every
		// other extension is added in doRegistration.
		putExtension(PKEPTriggers.class, TrgWFPConstraints.class);
		putExtension(PKEPTriggers.class, TrgWFPMyIssuesEntries.class);
	}
	@Override
	public void doRegistration() {
		putExtension(PKEPNotifications.class, ExWFPNotification.class);
		// The database objects include the custom data sources, three of which are created by the
		// upgrade procedures, plus the my-issues entries table and the default settings.
		putExtension(PKEPDBObjects.class, CDWfpAvailableWorkflows.class);
		putExtension(PKEPDBObjects.class, CDWfpGenerateLocalizationTemplate.class);
		putExtension(PKEPDBObjects.class, CDWfpWorkflowContextInfo.class);
		putExtension(PKEPDBObjects.class, CDWfpTransition.class);
		putExtension(PKEPDBObjects.class, TMyIssuesEntries.class);
		putExtension(PKEPDBObjects.class, CDWfpAddIcon.class);
		putExtension(PKEPDBObjects.class, SettingDefaultAssignee.class);
		putExtension(PKEPDBObjects.class, SettingDefaultDelegate.class);
		putExtension(PKEPDBObjects.class, SettingDefaultIssueSubtype.class);
		putExtension(PKEPDBObjects.class, SettingDefaultResponsible.class);
		putExtension(PKEPDBObjects.class, SettingDefaultState.class);
		putExtension(PKEPDBObjects.class, SettingDefaultSubtaskWorkflow.class);
		putExtension(PKEPDBObjects.class, SettingDefaultWorkflow.class);
		putExtension(PKEPDBObjects.class, SettingUseDefaultsForSubtasks.class);
		putExtension(PKEPDBObjects.class, SettingDefaultDescr.class);
		putExtension(PKEPTriggers.class, TrgWFPFieldDefaults.class);
		putExtension(PKEPTriggers.class, TrgWFPLinkage.class);
		putExtension(PKEPTriggers.class, TrgWFPStateUpdate.class);
		putExtension(PKEPTriggers.class, TrgWFPActorStateHandling.class);
		putExtension(PKEPTriggers.class, TrgWFPAutoClose.class);
		putExtension(PKEPTriggers.class, TrgWfpActorsMustBeFromTheTeam.class);
		putExtension(PKEPTriggers.class, TrgWFPCacheUpdate.class);
		putExtension(PKEPTriggers.class, TrgWFPRefreshServerBundle.class);
		putExtension(PKEPServerEvents.class, ExWFPLocalizationLoading.class);
		// Each default-value calculator is registered through its nested Factory class rather than
		// through the calculator class itself.
		putExtension(PKEPDefaultValuesCalculators.class, DVCAssignee.Factory.class);
		putExtension(PKEPDefaultValuesCalculators.class, DVCResponsible.Factory.class);
		putExtension(PKEPDefaultValuesCalculators.class, DVCIssueSubtype.Factory.class);
		putExtension(PKEPDefaultValuesCalculators.class, DVCDelegate.Factory.class);
		putExtension(PKEPDefaultValuesCalculators.class, DVCState.Factory.class);
		putExtension(PKEPDefaultValuesCalculators.class, DVCWorkflow.Factory.class);
		putExtension(PKEPDefaultValuesCalculators.class, DVCDescr.Factory.class);
		
	}

	@Override
	public void doExtensionPointsRegistration() {
	}

}
