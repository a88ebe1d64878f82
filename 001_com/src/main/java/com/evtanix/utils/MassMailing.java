/*
 * Sends a forum topic as a newsletter email to selected users and records that it was sent. send
 * checks the sent flag and builds the recipient list with getNewsletterUserIds. For each
 * recipient, prepareMessage builds a personal message and sendToUser puts it on the mailer queue.
 * The sent flag is stored on the topic and the LanguageSelector is read from the topic's parent,
 * both as properties under the system user key. A selector must therefore be stored on that parent
 * with setLanguageSelector before send, or ENoLanguageSelector is thrown.
 */
package com.evtanix.utils;

import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.props.PrpSubscribe;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MassMailing {
	//проперти признака, что massmailing разослан
	public static final String PROP_SENT = "com.evtanix.utils.MassMailing.PROP_SENT";
	
	/**
	 * Thrown by send when isSent reports the topic as already mailed.
	 */
	public static class EAlreadySent extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public EAlreadySent() {
			super("This topic is already sent as newsletter");
		}
	}

	//Устанавливает PROP_SENT. Нужно для того, чтобы нельзя было разослать несколько раз
	public void setIsSent(Long topicId, boolean value) {
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		// Stored as a single byte, 1 for true and 0 for false, which isSent decodes.
		up.setProp(
				SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
				topicId,
				PROP_SENT,
				new byte[]{value ? (byte) 1 : (byte) 0}
		);
	}
	
	//Формирует текст для отдельного получателя
	public Mailer.UTF8SimpleMessage prepareMessage(Long topicId, Long usrId) {
		Mailer.UTF8SimpleMessage msg = new Mailer.UTF8SimpleMessage();
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// Reads the recipient's name and email and the topic's name and description; the
		// description is converted from its versioned CLOB value to text.
		Object [] uFields = gen.getFileFields(usrId, new IName[]{TFile.name, TUser.email});
		String uName = (String)uFields[0];
		String uEmail = (String)uFields[1];
		String title = null;
		String descr = null;

		Object [] tFields = gen.getFileFields(topicId, new IName[]{TFile.name, TFile.descr});
		title = (String)tFields[0];
		descr = Filetype.Field.VersionedBLOB.clobValue2Text((CLOBValue) tFields[1], topicId);
		
		// Users without an email get no message, and the caller receives null.
		if (null == uEmail)
			return null;
		msg.to = new String[]{uEmail};
		IServerParameters isp = (IServerParameters)(ApiStack.getInterface(IServerParameters.class));
		// The sender is the server name and address, in the form "Name" <address>.
		msg.from = MessageFormat.format("\"{0}\" <{1}>", isp.getServerName(), isp.getServerEmailAddress()); 

		// The topic description serves as the MessageFormat pattern, so {0} in it becomes the
		// user's name and MessageFormat quoting rules apply to the rest of the text.
		msg.text = MessageFormat.format(descr, uName);
		msg.subject = title;
		
		return msg;
	}
	
	//Отправляет письмо отдельному пользователю
	public boolean sendToUser(Long topicId, Long usrId) {
		Mailer.UTF8SimpleMessage msg = prepareMessage(topicId, usrId);
		if (null == msg)
			return false;
		// true means only that the message was queued on the SRV_MAILER queue, not that it was
		// delivered.
		IDbQueueFactory.Helper.getQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey()).put(msg);
		return true;
	}
	
	//Отправляем письмо всем пользователям из getNewsletterUserIds.
	//Кидает EAlreadySent, если уже разослано
	//Также кидает ENoLanguageSelector 
	public void send(Long topicId) throws EAlreadySent {
		if (isSent(topicId))
			throw new EAlreadySent();
		// Recipients are selected before any mail is queued, so a missing selector aborts without
		// sending. The flag is set inside the loop after each queued message, so with no
		// recipients the topic is not marked as sent.
		Set<Long> usrIds = getNewsletterUserIds(topicId);
		for (Long usrId : usrIds) {
			sendToUser(topicId, usrId);
			setIsSent(topicId, true);
		}
	}

	//Определено ли, было ли это письмо уже разослано
	public boolean isSent(Long topicId) {
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		byte[] data = up.getProp(
				SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
				topicId,
				PROP_SENT
		);
		// A missing or empty property counts as not sent.
		if ((data != null)&&(data.length!=0))
			return data[0]==(byte)1;
		return false;
	}
	
	//Установка языка. Если, например, установить set = {"ru", "en"}, то письмо получат только русские и английские пользователи.
	//Если exclude = {"ru", "en"}, то все, кроме русских и английских
	public static class LanguageSelector implements Serializable {
		private static final long serialVersionUID = 1L;
		public Set<String> includeSet = new HashSet<String>();
		public Set<String> excludeSet = new HashSet<String>();
		
		/**
		 * The language is lowercased and null is treated as "", so set entries must be lowercase
		 * to match. An empty include set admits every language, and the exclude set is applied
		 * after it. Example: with include {"ru","en"}, lang "EN" matches, but lang null does not,
		 * since "" is not included.
		 */
		public boolean doesLangMatch(String lang) {
			if (null == lang)
				lang = "";
			lang = lang.toLowerCase();
			if ((includeSet.size()!=0) && (!includeSet.contains(lang)))
				return false;
			if (excludeSet.contains(lang))
				return false;
			return true;
		}
	}
	
	public static final String PROP_LANGUAGE_SELECTOR = "com.evtanix.utils.MassMailing.PROP_LANGUAGE_SELECTOR";
	
	//Запоминаем структуру LanguageSelector в проперти тopic'a
	public void setLanguageSelector(Long topicId, LanguageSelector ls) {
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		// The selector is stored with Java serialization, and serialization failures are passed to
		// ApiAlgs.rethrowException.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(ls);
			oos.close();
		}
		catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
		up.setProp(
				SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
				topicId,
				PROP_LANGUAGE_SELECTOR,
				bos.toByteArray()
		);
	}
	
	//Загружаем структуру LanguageSelector из проперти тopic'a
	public LanguageSelector getLanguageSelector(Long topicId) {
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		byte[] data = up.getProp(
				SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
				topicId,
				PROP_LANGUAGE_SELECTOR
		);
		// Returns null when no selector is stored for this id.
		if (null == data)
			return null;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			Object res = ois.readObject();
			ois.close();
			return (LanguageSelector) res;
		}
		catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
		return null;
	}
	
	public static class ENoLanguageSelector extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public ENoLanguageSelector() {
			super("Language selector is not specified");
		}
	}
	
	//Формируем список получателей рассылки для топика. LanguageSelector должен быть инициализирован для форума (родителя топика).
	//Получателями становятся пользователи, у которых want_site_news = 1, нет PrpSubscribe на форум, email заполнен и они подходят под langSelector
	//Кидает ENoLanguageSelector
	public Set<Long> getNewsletterUserIds(Long topicId) throws ENoLanguageSelector {
		IUserProperty up = (IUserProperty)(ApiStack.getInterface(IUserProperty.class));
		IFileApi.IGeneral gen = (IFileApi.IGeneral)(ApiStack.getInterface(IFileApi.IGeneral.class));

		Set<Long> res = new HashSet<Long>();
		Set<Long> subscribedUsers = null;
		
		LanguageSelector ls = null;
		
		{
			// The topic's parent is treated as the forum: its subscribers are collected once and
			// the selector is loaded from it.
			IFileApi.ParentsInfo pi = gen.getParentsInfo(topicId);

			Long forumId = pi.getParentFileId();
			subscribedUsers = up.getUserIds(forumId, PrpSubscribe.propName);
		
			ls = getLanguageSelector(forumId);
			if (null == ls)
				throw new ENoLanguageSelector();
		}
		
		
		IName[] cols = null;
		List usrList = null;
		// The user list is read as the system user, and popUser in finally restores the caller
		// even if view fails.
		ICurrentUser.Helper.pushSystem();
		try {
			cols = new IName[]{TFile.id, TUser.email, TUser.want_site_news, TUser.language};
			usrList = gen.view(null, FTUser.class, cols);
		}
		finally {
			ICurrentUser.Helper.popUser();
		}
		// view returns a flat list with one value per column, row after row. With four columns and
		// 3 users it holds 12 values, and user i's email sits at index i*4+1.
		int rowSize = cols.length;
		int rowCnt = usrList.size()/rowSize;
		
		for (int i=0; i<rowCnt; i++) {
			Long uId = (Long)usrList.get(i*rowSize);
			String uEmail = (String)usrList.get(i*rowSize+1);
			Integer uWantSiteNews = Utils.asInteger(usrList.get(i*rowSize+2));
			String uLang = (String)usrList.get(i*rowSize+3);
			// A user qualifies only when want_site_news equals 1, the user is not subscribed to
			// the forum, an email is present and the language matches.
			if (
					Utils.equals(1, uWantSiteNews)
					&&
					!subscribedUsers.contains(uId)
					&&
					(null != uEmail)
					&&
					ls.doesLangMatch(uLang)
			)
				res.add(uId);
		}
		
		return res;
	}
	
}
