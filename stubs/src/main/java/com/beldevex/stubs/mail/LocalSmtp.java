/*
 * Stand-in: replaces the outside SMTP server the mailer (service 602) sends to. Runs GreenMail
 * (com.icegreen:greenmail) on the host and port of the smtpServer/smtpPort settings, plus IMAP
 * on smtpPort+118 for reading what arrived (login and password: the recipient address).
 * Started from the run-only war/src/run/WEB-INF/conf/autoexec.bs, never by the shipped
 * configuration; tests start GreenMail themselves.
 */
package com.beldevex.stubs.mail;

import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.utils.ApiStack;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalSmtp {

	static final int IMAP_PORT_OFFSET = 118;

	private static GreenMail s_greenMail;

	/**
	 * Starts GreenMail where the settings point the mailer. The SMTP host must be an address of
	 * this machine; TLS is not offered, so smtpUseTls must be off.
	 */
	public static synchronized GreenMail startFromSettings() throws UnknownHostException {
		IServerParameters isp = ApiStack.getInterface(IServerParameters.class);
		String host = isp.getSMTPServer();
		if (null == host || host.trim().length() == 0)
			throw new IllegalStateException("smtpServer is not set");
		InetAddress addr = InetAddress.getByName(host.trim());
		if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress())
			throw new IllegalStateException("smtpServer " + host + " is not this machine");
		if (isp.isTLSRequired())
			throw new IllegalStateException("smtpUseTls is on; the local SMTP server speaks plain SMTP");
		return start(addr.getHostAddress(), isp.getSMTPPort());
	}

	/**
	 * Starts (or restarts) GreenMail with SMTP on the given port and IMAP beside it.
	 */
	public static synchronized GreenMail start(String bindAddress, int smtpPort) {
		stop();
		s_greenMail = new GreenMail(new ServerSetup[]{
				new ServerSetup(smtpPort, bindAddress, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(smtpPort + IMAP_PORT_OFFSET, bindAddress, ServerSetup.PROTOCOL_IMAP)});
		s_greenMail.start();
		return s_greenMail;
	}

	public static synchronized void stop() {
		if (null != s_greenMail) {
			s_greenMail.stop();
			s_greenMail = null;
		}
	}
}
