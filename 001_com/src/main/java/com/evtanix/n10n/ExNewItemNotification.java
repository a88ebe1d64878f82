/*
 * Notification that fires only for newly created items whose type is in subscrNewTypes, and builds
 * their mail from localized templates. init accepts a row only if it is new and its cause file's
 * type name is in the set. buildN10nMessage then fills one argument array and formats the title,
 * header, body and footer templates with it.
 */
package com.evtanix.n10n;

import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.services.Messages;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public class ExNewItemNotification extends PKEPNotification {

	@Override
	public boolean init(N10nRowProcessor rp) {
		N10nRowContext rc = rp.getRowContext();
		if (! rp.getRow().isNew())
			return false;
		if (! subscrNewTypes.contains(rc.causeFile.fileType.getName()))
			return false;
		return true;
	}
    /**
     * Holds filetype class names that are compared with the cause file's type name; the static
     * block fills it when the class loads.
     */
    public static Set<String> subscrNewTypes = new HashSet<String>();
    
    static{
    	subscrNewTypes.add(FTTopic.class.getName());
        subscrNewTypes.add(FTComment.class.getName());
    	subscrNewTypes.add(FTIssue.class.getName());
        subscrNewTypes.add(FTRequirement.class.getName());
        subscrNewTypes.add(FTWiki.class.getName());
        subscrNewTypes.add(FTAttachment.class.getName());
    }
	@Override
	public N10nMessage buildN10nMessage(N10nRowProcessor rp, N10nUserInfo ui) {
		N10nRowContext rc = rp.getRowContext();
		IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		// Template placeholders {0} to {9} take these entries in order, e.g. {4} is the cause file
		// name and {9} the recipient's name. A null description becomes "", so templates do not
		// print "null".
		Object[] args = {
				sp.getServerName(), 
				sp.getServerUrl(),       
				rc.subscriptionFile.name, 
				rc.subscriptionFile.URL, 
				rc.causeFile.name, 
				rc.causeFile.URL,
				rc.causeFile.descr != null ? rc.causeFile.descr : "",
				rc.causeFile.fileTypeShortName,
				rc.author.name,
				ui.name
		};	

		// New comments get their own templates. For example, ntype "NEW" gives the key
		// "SubscrNotification.NEW.Title".
		String ntype = FTComment.class.getName().equals(rc.causeFile.fileType.getName()) ? "NEW_COMMENT" : "NEW";
		String titleName = MessageFormat.format("SubscrNotification.{0}.Title", ntype);
		String bodyName = MessageFormat.format("SubscrNotification.{0}.Body", ntype);
		String headerName = "SubscrNotification.Header";
		String footerName = "SubscrNotification.Footer";
		
		String pkg = Messages.class.getPackage().getName();
		IServerBundleCache sbc = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);
		// Each key is looked up in the bundle for Messages' package with an empty default, so a
		// missing key adds an empty string.
		String title = MessageFormat.format(sbc.getString(pkg, titleName, ""), args);
		String body = 
			MessageFormat.format(sbc.getString(pkg, headerName, ""), args) +
			MessageFormat.format(sbc.getString(pkg, bodyName, ""), args) +
			MessageFormat.format(sbc.getString(pkg, footerName, ""), args);

		N10nMessage res = new N10nMessage();
		res.setTitle(title);
		res.setBody(body);
		return res;

	}

}
