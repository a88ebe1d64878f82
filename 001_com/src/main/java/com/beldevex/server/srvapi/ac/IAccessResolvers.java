/*
 * Exposes the view, insert and modification access resolvers as three separate lists.
 */
package com.beldevex.server.srvapi.ac;

import java.util.List;

public interface IAccessResolvers {
	public List<IViewAccessResolver> getViewAccessResolvers();
	public List<IInsertAccessResolver> getInsertAccessResolvers();
	public List<IModificationAccessResolver> getModificationAccessResolvers();
}
