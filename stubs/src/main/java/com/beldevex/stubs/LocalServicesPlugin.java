/*
 * Stand-in installer: puts the local replacements of outside services into a running server.
 * Registers LocalOAuth2Driver in PKEPOAuth2Drivers, pushes LocalGoogleTokenValidator in Running
 * mode above WebClntPlugin's CachedGoogleTokenValidator, and in init() gives CalendarManager a
 * MemoryCalendar in place of GApiCalendar; finit() stops the local SMTP server and OAuth provider
 * autoexec.bs started. For runs here only, never in the shipped configuration: added by the
 * run-only war/src/run/WEB-INF/conf/plugins.bs (server.addPlugin(...)) or by a test's
 * addPlugin.
 */
package com.beldevex.stubs;

import com.beldevex.server.TFPlugin;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.stubs.auth.LocalGoogleTokenValidator;
import com.beldevex.stubs.mail.LocalSmtp;
import com.beldevex.stubs.oauth.LocalOAuth2Driver;
import com.beldevex.stubs.oauth.LocalOAuthProvider;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.evtanix.auth.ICachedGoogleTokenValidator;
import com.evtanix.calendar.ICalendarManager;
import com.evtanix.calendar.MemoryCalendar;
import com.evtanix.oauthdriver.PKEPOAuth2Drivers;

public class LocalServicesPlugin extends TFPlugin {

	private final LocalGoogleTokenValidator m_googleTokens = new LocalGoogleTokenValidator();
	private final MemoryCalendar m_calendar;
	private Api m_runningApi;

	/**
	 * @param calendarIds the calendars that exist in the calendar stand-in
	 */
	public LocalServicesPlugin(String[] calendarIds) {
		m_calendar = new MemoryCalendar(calendarIds);
	}

	public LocalGoogleTokenValidator getGoogleTokens() {
		return m_googleTokens;
	}

	public MemoryCalendar getCalendar() {
		return m_calendar;
	}

	/**
	 * After WebClntPlugin, which owns PKEPOAuth2Drivers and pushes the validator this one covers.
	 */
	@Override
	public String[] getDependencies() {
		return new String[]{CORE_PLUGIN_NAME, "Web Client Support"};
	}

	@Override
	public void doExtensionPointsRegistration() {
	}

	@Override
	public void doRegistration() {
		putExtension(PKEPOAuth2Drivers.class, LocalOAuth2Driver.class);
	}

	@Override
	public void prepareApi() {
		m_runningApi = new Api();
		m_runningApi.setIntfImplementor(ICachedGoogleTokenValidator.class, m_googleTokens);
	}

	@Override
	public void pushApi(IBasicServer.Mode mode, ApiStack apiStack) {
		if (IBasicServer.Mode.Running.equals(mode))
			apiStack.pushApiIntoStack(m_runningApi);
	}

	/**
	 * Runs in Running mode, where CalendarManager is on the stack.
	 */
	@Override
	public void init() {
		ApiStack.getInterface(ICalendarManager.class).setCalendarApi(m_calendar);
	}

	/**
	 * Stops the local SMTP server and OAuth provider that the run-only autoexec.bs started, with
	 * the server.
	 */
	@Override
	public void finit() {
		LocalSmtp.stop();
		LocalOAuthProvider.stopRunning();
	}
}
