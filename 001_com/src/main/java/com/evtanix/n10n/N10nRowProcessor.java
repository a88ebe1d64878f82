/*
 * Turns one changed row of a transaction into mail messages for the users who should hear about
 * it. PKEPNotifications builds it, may resolve the lazy row context, then calls init, which keeps
 * the notifications that accept the row. init must run before buildMessagesList, which reads
 * m_nList. Recipients are the implicit users of the accepted notifications plus the subscribers,
 * each kept only if that user can read the row, minus the author and the system user. For each
 * recipient, the notifications are tried under that user's locale.
 */
package com.evtanix.n10n;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.server.plugins.kernel.files.FTAssistant;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.props.PrpSubscribe;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class N10nRowProcessor {

	/**
	 * Null parts become empty strings, so ("de", null, null) gives locale "de" with no country or
	 * variant. Non-null parts must be Strings, or the cast throws.
	 */
	public static Locale createLocale(Object language, Object country, Object variant) {
		if(null == variant)
			variant = "";
		if(null == country)
			country = "";
		if(null == language)
			language = "";
		return new Locale((String)language,(String)country,(String)variant);
	}

	/**
	 * Returns null when the file has no parents info, no fields, or a description that comes back
	 * as VUnknown. A null here makes buildRowContext return null.
	 */
	public static N10nFileInfo buildFileInfo(Long id) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.ParentsInfo pi = gen.queryParentsInfo(id);
		if(null == pi)
			return null;
		Object[] fields = gen.getFileFields(id,TFile.name, TFile.descr);
		if(0 == fields.length)
			return null;
		String name = (String)fields[0];
		Object descrRaw = fields[1];
		if(descrRaw instanceof VUnknown)
			return null;
		String descr;
		if(null == descrRaw)
			descr = null;
		else
			descr = Filetype.Field.VersionedBLOB.clobValue2Text((CLOBValue)descrRaw, id);
		
		IFiletype ft = meta.getFiletype(pi.getCollectionType());
		String fileType = ft.getName();
		IServerParameters isp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		final String URL;
		// Attachments are linked by their name and their parent file's id, not by their own file
		// id.
		if(fileType.equals(FTAttachment.class.getName())){
			URL = isp.getAttachmentUrl(name, Long.toString(pi.getParentFileId()));
		}else{
			URL = isp.getFileUrl(id);
		}
		return new N10nFileInfo(ft, gen.getName(ft.getId()), URL, id, name, descr);
	}
	
	/**
	 * Defaults to an empty name and email and an English locale. The name comes from the node's
	 * file row, and the email and locale from its user row. An unknown node returns null, and so
	 * does either row when it is present but has no interface.
	 */
	public static N10nUserInfo buildUserInfo(Long userId){
		ITreeCache.ITreeNode node = SrvApiAlgs.getIFlatCache().getNode(userId);
    	if(null == node)
    		return null;
    	String userName = "";
    	String userEMail = "";
    	Locale loc = new Locale("en");
    	if(null != node){
	    	ITreeCache.ITreeNodeItem item = node.getNodeItem(ITableRow.class, TFile.class.getName());
	    	if(null != item){
	    		ITableRow ftTable = (ITableRow) item.getInterface();
	    		if(null == ftTable)
	    			return null;
	    		userName = (String) ftTable.getField(TFile.name);
	    	}
	    	ITreeCache.ITreeNodeItem userItem = node.getNodeItem(ITableRow.class, TUser.class.getName());
	    	if(null != userItem){
	    		ITableRow ftTable = (ITableRow) userItem.getInterface();
	    		if(null == ftTable)
	    			return null;
	    		loc = createLocale(ftTable.getField(TUser.language), ftTable.getField(TUser.country), ftTable.getField(TUser.variant));
	    		userEMail = (String) ftTable.getField(TUser.email);
	    	}
    	}
    	return new N10nUserInfo(userId, userName, userEMail, loc);
	}

	protected N10nRowContext buildRowContext() {
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		N10nFileInfo subscriptionFile = buildFileInfo(getSubscrId());

		N10nFileInfo causeFileRaw = buildFileInfo(getRow().getRowId());
		final N10nFileInfo causeFile,extendeeFile;
		// An assistant row is reported as a change to the subscribed file, and the assistant
		// itself is kept as extendeeFile.
		if(causeFileRaw != null && causeFileRaw.fileType.getName().equals(FTAssistant.class.getName())){
			causeFile = subscriptionFile;
			extendeeFile = causeFileRaw;
		}else{
			causeFile = causeFileRaw;
			extendeeFile = null;
		}
		N10nUserInfo author = buildUserInfo(m_td.getAuthor());
		IServerBundleCache sbc = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);

		String updateComment = null;
		// A comment attached to this update supplies the update text through its description.
		Long opCommentId = getTd().getUpdateComments().get(getRow().getRowId());
		if(null != opCommentId){
			N10nFileInfo commentFile = buildFileInfo(opCommentId);
			if(null != commentFile)
				updateComment = commentFile.descr;
		}

		// All lookups run before these checks. A missing subscription file, cause file or author
		// makes the whole context null, and buildMessagesList then returns no messages.
		if(null == subscriptionFile)
			return null;
		if(null == causeFile)
			return null;
		if(null == author)
			return null;
		N10nRowContext res = new N10nRowContext(sbc, sp, gen, meta, subscriptionFile, causeFile, updateComment, author, extendeeFile);
		ApiAlgs.getLog(this).trace("isNew=" + getRow().isNew() + " " + res);
		return res;
	}

	protected N10nRowProcessor(PKEPNotifications nns, TransactionData td, TransactionData.Row row) {
		m_nns = nns;
		m_td = td;
		m_row = row;
		// A new row is announced on its parent, so the parent's subscribers are targeted; an
		// existing row is its own subscription target.
		if(row.isNew())
			m_subscrId = row.getParentId();
		else
			m_subscrId = row.getRowId();
	}

	/**
	 * Accepted notifications in extension order; null until init runs.
	 */
	List<PKEPNotification> m_nList;
	
	protected void init(){
		List<PKEPNotification> notifs = new ArrayList<PKEPNotification>();
		for(IPKExtension ex : getNns().getExtensions().values()){
			PKEPNotification n = (PKEPNotification)ex.getInstance();
			if(n.init(this))
				notifs.add(n);
		}
		m_nList = Collections.unmodifiableList(notifs);
	}
	
	public TransactionData getTd() {
		return m_td;
	}

	public TransactionData.Row getRow() {
		return m_row;
	}

	public List<Mailer.UTF8SimpleMessage> buildMessagesList() {		
		IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		List<Mailer.UTF8SimpleMessage> res = new ArrayList<Mailer.UTF8SimpleMessage>();
		Set<Long> users = buildWillBeNotifiedList();
		// Users are gathered before the context check, so their access queries run even when no
		// message is built.
		List<PKEPNotification> revnList = new ArrayList<PKEPNotification>(m_nList);
		Collections.reverse(revnList);
		if(null == getRowContext())
			return res;
		for(Long userId :users){
			N10nUserInfo ui = buildUserInfo(userId);
			if(null == ui)
				continue;
			// Pushing an Api whose Locale is the recipient's locale lets message builders format
			// text for that user. Popping it in finally keeps the stack balanced if a builder
			// throws.
			Api api = new Api();
			api.setIntfImplementor(Locale.class, ui.loc);
			ApiStack.pushApi(api);
			try {
				// the last registered notification that produces a message wins
				for(PKEPNotification n : revnList){
					N10nMessage nm = n.buildN10nMessage(this, ui);
					if(null == nm)
						continue;
					Mailer.UTF8SimpleMessage sm = new Mailer.UTF8SimpleMessage(); 
					// The message's own sender is used when set; otherwise the server address is
					// used.
					sm.to = new String[]{ui.email};
					if(null != nm.getFrom())
						sm.from = nm.getFrom();
					else
						sm.from = sp.getServerEmailAddress();
					sm.subject = nm.getTitle();
					sm.text = nm.getBody();
					res.add(sm);
					break;
				}
				
			} finally{
				ApiStack.popApi();
			}
		}
		return res;
	}
	
	/**
	 * Implicit users come first, and the LinkedHashSet keeps that order. Subscribers are already
	 * filtered by access in buildCanBeNotifiedList. The author and the system key are removed
	 * last, so neither gets mail even when subscribed.
	 */
	protected Set<Long> buildWillBeNotifiedList() {
		Set<Long> result = new LinkedHashSet<Long>();
		for(PKEPNotification n :m_nList)
			result.addAll(n.getImplicitUsers());
		result = filterUsersByAccess(result);		
		result.addAll(buildCanBeNotifiedList());
		result.remove(getTd().getAuthor());
		result.remove(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		return result;
	}
	
	protected Set<Long> filterUsersByAccess(Set<Long> inputSet) {
		Set<Long> outputSet = new LinkedHashSet<Long>();
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		for(Long userId : inputSet){
			// Each query runs as the user, so a null or empty result, or a VUnknown name, means
			// the user cannot see the row. A continue still runs finally, so every push is popped.
			ICurrentUser.Helper.pushUser(userId,userId);
			try {
				Object[] rh = gen.queryFileFields(getRow().getRowId(), TFile.name);
				if(null == rh)
					continue;
				if(rh.length == 0)
					continue;
				if(rh[0] != null && rh[0].getClass().equals(VUnknown.class))
					continue;
				outputSet.add(userId);
			}finally{
				ICurrentUser.Helper.popUser();
			}
		}
		return outputSet;
	}
	
	protected Set<Long> buildCanBeNotifiedList(){
		IUserProperty up = (IUserProperty)ApiStack.getInterface(IUserProperty.class);
		Set<Long> subscrUsers = up.getUserIds(getSubscrId(), PrpSubscribe.class.getName());
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// When the subscribed file's always_notify default equals 1, every subscriber is kept
		// whatever their subscription status; otherwise only ACTIVE subscriptions count.
		boolean alwaysNotify = Utils.equals(1,gen.getFileFields(getSubscrId().longValue(),TFileDefaults.always_notify)[0]);
		Set<Long> wantToBeNotified = new HashSet<Long>();
		for(Long su :subscrUsers){
			if(!alwaysNotify && !PrpSubscribe.SubscrStatus.ACTIVE.equals(PrpSubscribe.get(su, getSubscrId()))){
				continue;
			}
			wantToBeNotified.add(su);
		}
		Set<Long> receivers = filterUsersByAccess(wantToBeNotified);
		return receivers;
	}
	
	public Long getSubscrId() {
		return m_subscrId;
	}

	public PKEPNotifications getNns() {
		return m_nns;
	}

	private final TransactionData m_td;
	private final TransactionData.Row m_row;
	private final Long m_subscrId;
	private final PKEPNotifications m_nns;
	/**
	 * The flag also caches a null result, so a failed context is built only once.
	 */
	private boolean m_wasRcBuilt = false;
	private N10nRowContext m_rowContext;

	public N10nRowContext getRowContext() {
		if(!m_wasRcBuilt){
			m_rowContext = buildRowContext();
			m_wasRcBuilt = true;
		}
		return m_rowContext;
	}
}
