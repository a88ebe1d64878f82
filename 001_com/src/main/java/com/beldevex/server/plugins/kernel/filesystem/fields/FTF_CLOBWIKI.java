/*
 * Stores wiki text as a versioned blob after rewriting it into a canonical XML form.
 * createBinaryStream accepts only the wiki MIME type, passes the text through getConversion and
 * hands the resulting XML to the versioned-blob superclass, which matches the text/xml storage
 * MIME type. getConversion parses the text with group checks based on the user's memberships at
 * the parent file.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOMGenerator;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.IUserGroupValidator;
import com.beldevex.server.WikiDOMSerializer;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.wiki.EWikiParserError;
import com.beldevex.wiki.WikiParser;

import java.io.InputStream;
import java.util.Set;

public class FTF_CLOBWIKI extends FTF_VERSIONEDBLOB {

    public static String MIME_TYPE = "text/tfwiki";

	public FTF_CLOBWIKI() {}
	public FTF_CLOBWIKI(String name) {setName(name);}
	
	
	@Override
	protected InputStream createBinaryStream(IWorkingFields ifd, IVersionedBlob.BlobHeadRec headRec, String fieldValue, String mimeType, IFiletype iFiletype) {
		// Any other MIME type is rejected before parsing; the exception names the filetype, the
		// field and the rejected type.
		if (!MIME_TYPE.equals(mimeType)) {
			throw new EFiles.EFieldDoesNotSupportMimeType(iFiletype.getName(), getName(), mimeType);
		}
		try {
			fieldValue = getConversion(ifd, fieldValue); // get cannonical form of DOM 
		} catch (EWikiParserError e1) {
			ApiAlgs.rethrowException(e1);
		}catch (EWikiError e2){
			ApiAlgs.rethrowException(e2);
		}		
		return super.createBinaryStream(ifd, headRec, fieldValue, mimeType, iFiletype);
	}
	String getConversion(IWorkingFields ifd, String fieldValue) throws EWikiParserError, EWikiError{

		ICurrentUser user = (ICurrentUser)ApiStack.getInterface(ICurrentUser.class);
		// the current user is taken off the user stack while the document is parsed
		ICurrentUser.UserStackItem userItem = user.getUserStack().popUser();
		try {
			// a new document has no file yet, so the memberships are calculated for its parent file
			IFileData parent = ifd instanceof IFileData ? ((IFileData)ifd).getParent() : null;
			// Falls back to the ROOT key when ifd is not an IFileData, when there is no parent, or
			// when the parent has no id yet.
			Long fileId = parent != null?(Long)parent.getFieldData(TFile.id):null;
			if (null == fileId)
				fileId = SrvApiConsts.ReservedKeys.ROOT.getKey();
			
			IFileApi.IAccessControl acl = (IFileApi.IAccessControl)ApiStack.getInterface(IFileApi.IAccessControl.class);
			long userSid = user.getCurrentUserSID();
			final Set<Long> memberships = acl.getExpandedUserMembership(fileId, userSid);
			// Membership in the ADMINISTRATORS group makes the validator answer true for every
			// group id.
			final boolean isAdmins = memberships.contains(SrvApiConsts.ReservedKeys.ADMINISTRATORS.getKey());
			IUserGroupValidator validator = new IUserGroupValidator() {
				public boolean isUserBelongsToGroup(Long groupId) {
					return isAdmins || memberships.contains(groupId);
				}
			};
			WikiParser parser = new WikiParser();
			DOMGenerator domGen = new DOMGenerator();
			domGen.setUserGroupValidator(validator );
			// The DOM generator listens to the parser, so after parse it holds the ticket built
			// from the text, and that ticket is what gets serialized.
			parser.registerListener(domGen);
			parser.parse(fieldValue);
			
			TicketDef td = domGen.getTicket();
			WikiDOMSerializer ser = new WikiDOMSerializer();
			// convert back to xml
			String ret = ser.serialize(td);
			return ret;
		} finally {
			// Restores the popped user item even when parsing or serialization throws, so the user
			// stack is left as it was found.
			user.getUserStack().pushUser(userItem);
		}
	}
	@Override
	protected String getDefaultMimeType() {return Filetype.Field.CLOBWiki.MIME_TYPE;}
	@Override
	protected String getStorageMimeType() {return "text/xml";}

}
