package com.evtanix.custom_fields.defs;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOMGenerator;
import com.beldevex.dom.IUserGroupValidator;
import com.beldevex.server.WikiDOMSerializer;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.wiki.WikiParser;

import java.sql.Timestamp;
import java.util.Set;

/**
 * Wiki text custom field (default description). Like the file field FTF_CLOBWIKI it keeps the
 * XML form of the parsed wiki in a CLOBValue, so readers convert it back with
 * CDSettings.doConvertCLOBS. A wiki CLOBValue or a plain string is converted on write.
 */
public class CF_CLOBWIKI extends FTF_FIELD {

	public static final String WIKI_MIME_TYPE = "text/tfwiki";
	public static final String STORAGE_MIME_TYPE = "text/xml";

	public CF_CLOBWIKI() {
	}

	public Object getDbValue(IWorkingFields data) {
		Object v = data.getFieldData(getName());
		String wiki = null;
		if (v instanceof String)
			wiki = (String) v;
		else if (v instanceof CLOBValue && WIKI_MIME_TYPE.equals(((CLOBValue) v).getMimeType()))
			wiki = ((CLOBValue) v).getValue();
		if (null == wiki)
			return v;
		ICurrentUser user = ApiStack.getInterface(ICurrentUser.class);
		String xml = toXml(data.getNotNullParentId(), user.getCurrentUserSID(), wiki);
		return new CLOBValue(STORAGE_MIME_TYPE, xml, new Timestamp(System.currentTimeMillis()), null, user.getCurrentUserSID());
	}

	/**
	 * Parses wiki text into its canonical XML; group checks in the wiki follow the user's
	 * memberships at the node.
	 */
	static String toXml(long nodeId, long userSid, String wiki) {
		IFileApi.IAccessControl acl = ApiStack.getInterface(IFileApi.IAccessControl.class);
		final Set<Long> memberships = acl.getExpandedUserMembership(nodeId, userSid);
		final boolean isAdmins = memberships.contains(SrvApiConsts.ReservedKeys.ADMINISTRATORS.getKey());
		try {
			WikiParser parser = new WikiParser();
			DOMGenerator domGen = new DOMGenerator();
			domGen.setUserGroupValidator(new IUserGroupValidator() {
				public boolean isUserBelongsToGroup(Long groupId) {
					return isAdmins || memberships.contains(groupId);
				}
			});
			parser.registerListener(domGen);
			parser.parse(wiki);
			TicketDef td = domGen.getTicket();
			return new WikiDOMSerializer().serialize(td);
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}
}
