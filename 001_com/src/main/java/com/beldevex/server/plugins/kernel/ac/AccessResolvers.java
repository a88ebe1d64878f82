/*
 * Keeps three registries of access resolvers, for viewing, inserting and modifying, as mutable
 * lists that callers fill through the getters. The static checks fetch the registered
 * IAccessResolvers instance from ApiStack rather than using any particular object, then combine
 * the answers. Reading and inserting are allowed as soon as one resolver agrees. An update is
 * allowed only when every changed property appears in the union of fields that the modification
 * resolvers permit.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.ac.IAccessResolvers;
import com.beldevex.server.srvapi.ac.IInsertAccessResolver;
import com.beldevex.server.srvapi.ac.IModificationAccessResolver;
import com.beldevex.server.srvapi.ac.IViewAccessResolver;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AccessResolvers implements IAccessResolvers
{
	private ArrayList<IModificationAccessResolver> m_modificationAccessResolvers = new ArrayList<IModificationAccessResolver>();

	private ArrayList<IViewAccessResolver> m_viewAccessResolvers = new ArrayList<IViewAccessResolver>();

	private ArrayList<IInsertAccessResolver> m_insertAccessResolvers = new ArrayList<IInsertAccessResolver>();

	@Override
	public List<IModificationAccessResolver> getModificationAccessResolvers()
	{
		// The live list is returned, so a caller registers a resolver by adding it to this list.
		return m_modificationAccessResolvers;
	}

	@Override
	public List<IViewAccessResolver> getViewAccessResolvers()
	{
		return m_viewAccessResolvers;
	}

	public static boolean canBeRead(CollectionViewRequest req)
	{
		IAccessResolvers accResolvers = (IAccessResolvers) ApiStack
				.getInterface(IAccessResolvers.class);
		// Returns on the first resolver that agrees; with no view resolvers registered the result
		// is false, and canBeInserted behaves the same way.
		for (IViewAccessResolver viewResolver : accResolvers
				.getViewAccessResolvers())
			if (viewResolver.canBeRead(req))
				return true;
		return false;
	}

	public static boolean canBeInserted(long parentId, IFiletype ft, long userSID, Operation op)
	{
		IAccessResolvers accResolvers = (IAccessResolvers) ApiStack
				.getInterface(IAccessResolvers.class);
		for (IInsertAccessResolver resolver: accResolvers.getInsertAccessResolvers())
			if (resolver.canBeInserted(parentId, ft, userSID, op))
				return true;
		return false;
	}

	public static boolean isAllowedForUpdate(long parentId, Operation op)
	{
		HashSet<String> allowedFields = new HashSet<String>();
		IAccessResolvers accResolvers = (IAccessResolvers) ApiStack
				.getInterface(IAccessResolvers.class);
		for (IModificationAccessResolver modResolver : accResolvers
				.getModificationAccessResolvers())
			allowedFields.addAll(modResolver.getAllowedForUpdateFields(
					parentId, op));

		// Fields are pooled across resolvers, so if one resolver allows name and another allows
		// size, an update of both passes. An operation with no props always passes, because
		// containsAll of an empty collection is true.
		return allowedFields.containsAll(op.getProps().keySet());
	}

	@Override
	public List<IInsertAccessResolver> getInsertAccessResolvers() {
		return m_insertAccessResolvers;
	}

}
