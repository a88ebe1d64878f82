/*
 * Sends one queued e-mail per cycle. doCycle takes the current queue item as a UTF8SimpleMessage
 * and publishes a PKMsgBeforeMail event on the message bus. If no SMTP server is configured, it
 * logs and returns. Otherwise it registers the thread as a long-term operation, sends through
 * Simple Java Mail in send, and unregisters in a finally block. The static getters read the SMTP
 * settings from IServerParameters on every call. renderAsMimeMessage and createConnectedTransport
 * build the same kind of message and connection directly with javax.mail.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IMessageBus;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;
import com.beldevex.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.simplejavamail.email.Email;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.config.TransportStrategy;

public class Mailer  extends QueuedService {

	/**
	 * Binds this service to the queue identified by the reserved SRV_MAILER key.
	 */
	public Mailer() {
		super(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
	}

	/**
	 * Mail payload whose public fields are filled by the caller; renderAsMimeMessage uses from as
	 * the Reply-To address, and send ignores it.
	 */
	public static class UTF8SimpleMessage implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String from;
		public String subject;
		public String[] to;
		public String[] cc;
		public String[] bcc;
		public String text;

		public InternetAddress[] renderAddresses(String[] src) 
		{
			List<InternetAddress> res = new ArrayList<InternetAddress>();
			if (null!=src)
				for (String s : src)
					if (null != s)
						try {
							res.add(new InternetAddress(s));
						} catch (AddressException e) {
							ApiAlgs.getLog(this).warn("Problem with address",e);
						}
			return res.toArray(new InternetAddress[0]);
		}
		
		/**
		 * The sender is always the server address, and from becomes Reply-To only when it is
		 * non-empty. Subject and body are encoded as UTF-8, and the sent date is the moment of
		 * rendering. Any failure goes to ApiAlgs.rethrowException, so the null return is reached
		 * only if that call returns.
		 */
		MimeMessage renderAsMimeMessage(Session session)
		{
			try 
			{
				MimeMessage msg = new MimeMessage(session);
				IServerParameters isp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
				msg.setFrom(new InternetAddress(
						isp.getServerEmailAddress()));
				if (!TFUtils.isEmptyString(from))
					msg.setReplyTo(new Address[]{new InternetAddress(from)});
				msg.setRecipients(Message.RecipientType.TO, renderAddresses(to));
				msg.setRecipients(Message.RecipientType.CC, renderAddresses(cc));
				msg.setRecipients(Message.RecipientType.BCC, renderAddresses(bcc));
				msg.setSubject(subject, "utf-8");
				msg.setSentDate(new Date());
				msg.setText(text, "utf-8");
				return msg;
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
				return null;
			}
		}

		/**
		 * Leaves out the body, cc and bcc, which keeps log lines short; toStringFull adds the
		 * body.
		 */
		@Override
		public String toString() {
			return "SUBJECT:"+subject+"\n"+
					"TO: "+Arrays.toString(to)+"\n";
		}

		public String toStringFull() 
		{
			return toString() + "DESCR:\n"+text+"\n";
		}
	}
    
    /**
     * Each of these getters looks up IServerParameters anew instead of caching the value.
     */
    static public String getExternalParamSmtpServer()
    {
    	return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).getSMTPServer();
    }
    
    static public String getExternalParamServerUrl()
    {
    	return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).getServerUrl();
    }
	
	static public String getServerEmailAddress()
	{
		return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).getServerEmailAddress();
	}

	static public String getExternalParamSmtpUser()
	{
		return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).getSMTPUser();
	}
	
	static public int getExternalParamSmtpPort()
	{
		return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).getSMTPPort();
	}

	static public String getExternalParamSmtpPwd()
	{
		return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).getSMTPPassword();
	}

	static public boolean getExternalParamSmtpTlsRequired()
	{
		return ((IServerParameters)ApiStack.getInterface(IServerParameters.class)).isTLSRequired();
	}
	
	
	/**
	 * 4*60*1000 = 240000 ms, or four minutes, used for both the connection and read timeouts.
	 * OUTER_TIMEOUT is four times that, 960000 ms.
	 */
	final static public Integer INNER_TIMEOUT = 4*60*1000;
	final static public Integer OUTER_TIMEOUT = INNER_TIMEOUT*4;
    
    /**
     * Returns an already connected transport that the caller owns and should close. The protocol
     * is smtps when TLS is required and smtp otherwise. Credentials are sent only when the user is
     * non-empty; with an empty user, both values are null even if a password is set.
     */
    static public Transport createConnectedTransport()
    {
		Properties props = new Properties();
		// Timeouts are set under both the smtp and smtps prefixes, because javax.mail reads
		// mail.<protocol>.* for whichever protocol is chosen below.
		String strTimeout = INNER_TIMEOUT.toString();
		props.put("mail.smtp.connectiontimeout", strTimeout);
		props.put("mail.smtp.timeout", strTimeout);

		props.put("mail.smtps.connectiontimeout", strTimeout);
		props.put("mail.smtps.timeout", strTimeout);

		String smtpPwd = Mailer.getExternalParamSmtpPwd();
		String smtpUsr = Mailer.getExternalParamSmtpUser();

		Session session = Session.getInstance(props, null);
			try 
			{
				Transport transport;
				if (Mailer.getExternalParamSmtpTlsRequired())
					transport = session.getTransport("smtps");
				else
					transport = session.getTransport("smtp");
		
				transport.connect(Mailer.getExternalParamSmtpServer(),
					Mailer.getExternalParamSmtpPort(), 
					TFUtils.isEmptyString(smtpUsr)?null:smtpUsr, 
					TFUtils.isEmptyString(smtpUsr)?null:smtpPwd);
		
				 return transport;
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
				return null;
			}
    }
    
    /**
     * The server address is used as both the sender name and the sender address. Null recipient
     * arrays are skipped. A new Simple Java Mail mailer is built from the current settings on
     * every call, with TLS mapped to SMTP_TLS and everything else to SMTP_PLAIN.
     */
    void send(UTF8SimpleMessage msgSrc)
    {
        IServerParameters isp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);

    	Email email = null;
    	{
    		String from = isp.getServerEmailAddress();
    		EmailBuilder b = new EmailBuilder()
    	    .from(from, from)
    	    ;
    		
    		if (null !=msgSrc.to)
    			for (String addr : msgSrc.to)
    				b.to(addr);

    		if (null !=msgSrc.cc)
    			for (String addr : msgSrc.cc)
    				b.cc(addr);
    		
    		if (null !=msgSrc.bcc)
    			for (String addr : msgSrc.bcc)
    				b.bcc(addr);

    		b.subject(msgSrc.subject);
    		b.text(msgSrc.text);
    		
    		email = b.build();
    	}
    	
    	org.simplejavamail.mailer.Mailer mailer = new org.simplejavamail.mailer.Mailer(
    			getExternalParamSmtpServer(), 
    			getExternalParamSmtpPort(), 
    			getExternalParamSmtpUser(), 
    			getExternalParamSmtpPwd(), 
    			getExternalParamSmtpTlsRequired()?TransportStrategy.SMTP_TLS:TransportStrategy.SMTP_PLAIN
    		);
    	
    	mailer.sendMail(email);
    	
    }
    
	public void doCycle() throws Throwable 
	{
		UTF8SimpleMessage msgSrc = (UTF8SimpleMessage) m_item;
		IMessageBus mbus = (IMessageBus) ApiStack.getInterface(IMessageBus.class);
		// The event is published before the SMTP check, so listeners see every message, including
		// ones that are then skipped.
		mbus.publish(new PKMsgBeforeMail(msgSrc));
		String smtpServer = getExternalParamSmtpServer();
		if (Utils.isEmptyString(smtpServer))
		{
			ApiAlgs.getLog(this).warn("SMTP server is not configured, message is skipped: "+msgSrc.toString());
			// A skipped message returns normally and throws nothing.
			return;
		}

        IThrdWatcherRegistrator twr = (IThrdWatcherRegistrator) ApiStack.getInterface(IThrdWatcherRegistrator.class);
        // The finally block below pairs this registration with its removal even when sending
        // throws.
        twr.registerLongTermOp(Thread.currentThread());
        try
        {
			ApiAlgs.getLog(this).trace("Sending email:"+msgSrc.toString());
			try 
			{
				send(msgSrc);
				ApiAlgs.getLog(this).trace("Mail sent");
			} catch (Exception e) {
				// Rethrow the first javax.mail exception in the cause chain, if any
				Exception cause = e;
				// The search starts at e's cause, so e itself never matches. For example, wrapper
				// → SendFailedException → IOException throws the SendFailedException. If nothing
				// matches, e is thrown unchanged.
				Throwable o = e.getCause();
				while (null != o) {
					if (o instanceof Exception && o.getClass().getPackage().getName().startsWith("javax.mail"))
					{
						cause = (Exception) o;
						break;
					}
					o = o.getCause();
				}
				throw cause;
			}
		}finally
		{
            twr.unregisterLongTermOp(Thread.currentThread());
        }
		
	}

}
