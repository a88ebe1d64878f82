/*
 * Looks up strings for a named bundle, using the text before the name's last dot as the package.
 * Reads go through whatever IServerBundleCache the ApiStack offers at call time. A missing key or
 * missing cache yields the key wrapped in exclamation marks, such as "!title!".
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.utils.ApiStack;

public class ServerBundleProxy {
	final String m_bundleName;
	final String m_package;

	public ServerBundleProxy(String bundleName) {
		// Example: "com.x.Messages" gives package "com.x". A name with no dot makes substring
		// throw.
		m_package = bundleName.substring(0, bundleName.lastIndexOf("."));
		m_bundleName=bundleName;
	}
	
	public String getString(String key){
		IServerBundleCache c = ApiStack.queryInterface(IServerBundleCache.class);
		if(null!=c){
			String res = c.getString(m_package,key,null);
			if(null == res)
				res= '!'+key+'!';
			return res;
		}
		return '!'+key+'!';
	};
	
	public String getBundleName(){
		return m_bundleName;
	}
	
	public String getPackage(){
		return m_package;
	}
}
