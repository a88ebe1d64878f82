/*
 * Builds an LDAP authenticator for a tree cache node from the file behind that node. The file's
 * key field becomes the default domain, and its data field is read as Java properties text for the
 * authenticator's settings. The authenticator is wrapped as a cache item and returned.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.auth.LDAPAuthenticator;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.auth.IAuthenticator;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class AuthenticatorFactory implements ITreeCache.IItemFactory {

	@Override
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key)
			throws ITreeCache.IItemFactory.EUnknownItemKey {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		String defaultDomain;
		String vData;
		
		// Both fields are read as the system user, and the identity is popped in finally even if
		// the read fails.
		ICurrentUser.Helper.pushSystem();
		try {
			Object[] fields = gen.getFileFields(node.getNodeId(), TFileKey.key, TFileData.data);
			defaultDomain = (String) fields[0];
			vData = (String) fields[1];
		} finally {
			ICurrentUser.Helper.popUser();
		}
		
		Properties props = new Properties();
		try {
			// The properties text is read as characters from memory, so the settings
			// for the authenticator come entirely from the file's data field.
			props.load(new StringReader(vData));
		} catch (IOException e) {
			// A read error is passed on through ApiAlgs instead of being dropped.
			ApiAlgs.rethrowException(e);
		}
		
		IAuthenticator auth = new LDAPAuthenticator(defaultDomain, props);
		return new TCFactoryHelper.TCItem<IAuthenticator>(auth, 0L, false);
	}
}
