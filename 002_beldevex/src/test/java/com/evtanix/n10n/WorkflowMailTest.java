package com.evtanix.n10n;

import com.beldevex.db.test.ServerAssembledTest;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/**
 * A new task assigned to a team member sends the member a workflow mail, through the mailer
 * service, to the local SMTP server.
 */
public class WorkflowMailTest extends ServerAssembledTest {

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

	public void testAssigneeGetsMailForNewTask() throws Exception {
		long prj = createProject(getTestId(), "Mail project");
		long user = createUser("mailuser", "pwd", "mailuser@example.org");
		connectUserToProject(prj, user, SrvApiConsts.Groups.Executor);
		createIssue(prj, "Task for mail", TFileWorkflow.assignee_id.getName(), user);
		commitAndStartTran();
		waitForEmptyQueues();

		assertTrue("no mail", m_smtp.waitForIncomingEmail(10000, 1));
		MimeMessage got = m_smtp.getReceivedMessages()[0];
		assertEquals("mailuser@example.org", got.getAllRecipients()[0].toString());
		assertTrue(got.getSubject(), got.getSubject().contains("Task for mail"));
		// The task has no description: the body ends without a "null" in its place.
		String body = plainText(got).trim();
		assertFalse(body, body.endsWith("null"));
	}

	public void testCommentMailNamesItsTask() throws Exception {
		long prj = createProject(getTestId(), "Mail project");
		long user = createUser("commenter", "pwd", "commenter@example.org");
		connectUserToProject(prj, user, SrvApiConsts.Groups.Executor);
		long task = createIssue(prj, "Task for mail", TFileWorkflow.assignee_id.getName(), user);
		commitAndStartTran();
		waitForEmptyQueues();
		assertTrue("no mail", m_smtp.waitForIncomingEmail(10000, 1));
		createFileT(task, FTComment.class, new NamedVar[] {new NamedVar(TFile.descr.getName(), "A remark")});
		commitAndStartTran();
		waitForEmptyQueues();

		assertTrue("no comment mail", m_smtp.waitForIncomingEmail(10000, 2));
		String subject = m_smtp.getReceivedMessages()[1].getSubject();
		assertTrue(subject, subject.endsWith("Task for mail"));
	}

	static String plainText(Part p) throws Exception {
		if (p.isMimeType("text/plain"))
			return (String) p.getContent();
		if (p.isMimeType("multipart/*")) {
			Multipart m = (Multipart) p.getContent();
			for (int i = 0; i < m.getCount(); i++) {
				String t = plainText(m.getBodyPart(i));
				if (null != t)
					return t;
			}
		}
		return null;
	}
}
