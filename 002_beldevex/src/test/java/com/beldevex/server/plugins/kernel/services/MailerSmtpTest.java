package com.beldevex.server.plugins.kernel.services;

import com.beldevex.db.test.QuickServerTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

/**
 * The mailer service sends its queue item over SMTP to the server the settings name: here the
 * local GreenMail stand-in.
 */
public class MailerSmtpTest extends QuickServerTest {

	private GreenMail m_smtp;

	@Override
	protected void setUp() throws Exception {
		m_smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		m_smtp.start();
		System.setProperty("SMTPServer", "127.0.0.1");
		System.setProperty("SMTPPort", String.valueOf(m_smtp.getSmtp().getPort()));
		System.setProperty("ServerEmailAddress", "server@localhost");
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		try {
			super.tearDown();
		} finally {
			System.clearProperty("SMTPServer");
			System.clearProperty("SMTPPort");
			System.clearProperty("ServerEmailAddress");
			m_smtp.stop();
		}
	}

	public void testQueuedMailArrives() throws Throwable {
		Mailer.UTF8SimpleMessage msg = new Mailer.UTF8SimpleMessage();
		msg.to = new String[]{"user1@example.org"};
		msg.subject = "Issue changed \u2013 #1";
		msg.text = "The issue was moved to Done.";
		Mailer mailer = new Mailer();
		mailer.m_item = msg;
		mailer.doCycle();

		// GreenMail stores the mail before it accepts the data, so it is there once doCycle returns
		MimeMessage[] received = m_smtp.getReceivedMessages();
		assertEquals(1, received.length);
		MimeMessage got = received[0];
		assertEquals("Issue changed \u2013 #1", got.getSubject());
		assertEquals("user1@example.org", got.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(got).contains("moved to Done"));
	}
}
