/*
 * Hands out an opaque version string for nodes whose collection type is one of six structure
 * filetypes, so callers can tell whether a project's structure changed. Versions are random UUIDs,
 * created on first request and kept in a concurrent map. After each committed transaction, the
 * handler replaces the versions of every touched node and of its structure-typed ancestors, so the
 * next getVersion returns a new value.
 */
package com.beldevex.server.plugins.kernel.ext.api;

import com.beldevex.messagebus.MessageHandler;
import com.beldevex.server.plugins.kernel.ep.api.IPKEPAPI;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.srvapi.IProjectStructureVersions;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileApi.FileInfo;
import com.beldevex.server.srvapi.filesystem.IFileApi.ParentsInfo;
import com.beldevex.server.srvapi.filesystem.PKMsgPostTransaction;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectStructureVersions implements IPKEPAPI, IProjectStructureVersions {

	public static Class[] m_structureTypes = {
			FTProject.class,
			FTIssues.class,
			FTFolder.class,
			FTUserToProject.class,
			FTUserMembership.class,
			FTGroupMembership.class
	};
	
	/**
	 * The filetype ids are resolved once, on first use of IdsHolder rather than when this class
	 * loads, and keep the order of m_structureTypes.
	 */
	private static class IdsHolder {
		public static List<Long> m_structureTypesIds = new ArrayList<Long>();
		static {
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
			for(Class cls : m_structureTypes)
				m_structureTypesIds.add(meta.getFiletype(cls).getId());
		}
	}
	
	/**
	 * Maps node id to current version; this class only adds or replaces entries, never removes
	 * them.
	 */
	ConcurrentHashMap<Long, String> m_versions = new ConcurrentHashMap<Long, String>();

	@Override
	public Class getImplementedInterface() {
		return IProjectStructureVersions.class;
	}

	/**
	 * Each key of the transaction data is treated as a changed node id.
	 */
	@MessageHandler
	public void handler(PKMsgPostTransaction msg){
		for (Long id : msg.getTransactionData().keySet())
			invalidateNode(id);
	}
	
	@Override
	public String getVersion(long nodeId) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		ParentsInfo pi = gen.queryParentsInfo(nodeId);
		if(null == pi)
			return null;
		List<Long> ids = IdsHolder.m_structureTypesIds;
		// Nodes without parent info or outside the structure types get null.
		if(!ids.contains(pi.getCollectionType()))
			return null;
		String res = m_versions.get(nodeId);
		// A first request stores a fresh UUID, so later calls get the same string until
		// invalidation.
		if(null == res)
		{
			res = UUID.randomUUID().toString();
			m_versions.put(nodeId, res);
		}
		return res;
	}

	@Override
	public void invalidateNode(long nodeId) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		List<Long> typeIds = IdsHolder.m_structureTypesIds;
		// Stops at the first entry not of a structure type, so ancestors above it keep their
		// versions; each visited entry gets a new UUID even if none was stored.
		for (FileInfo fi : gen.parents(nodeId, true)) {
			if(!typeIds.contains(fi.getType()))
				break;
			m_versions.put(fi.getId(), UUID.randomUUID().toString());
		}
	}
	
}
