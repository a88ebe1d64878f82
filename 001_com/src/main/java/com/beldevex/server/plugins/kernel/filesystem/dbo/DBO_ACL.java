/*
 * Collects access-control entries for one resource as a queue of file commands that an actualizer
 * later runs. Each addAccess call stores the principal and access type under an extid and queues
 * an AddFile command that creates an FTIACL record with an ALLOW grant under the location id.
 * fileId builds an id that finds that record again only when it is resolved, so changeGroup and
 * drop can queue an UpdateFile or DeactivateFile for an entry before the entry exists. end
 * registers the object with its synthetic container, and commands() exposes the queue.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.dbo.IDBObject;
import com.beldevex.extensions.PKExtensionClass;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBO_ACL extends PKExtensionClass implements IDBObject{

	public DBO_ACL(DBOFile synthContainer, IFileCommand.IId rsId, String extid)
	{
		// Uses the acl name "acl" and the ROOT reserved key as location, so an extid of "x" gives
		// the key "x.acl".
		this(synthContainer, rsId, extid, "acl", SrvApiConsts.ReservedKeys.ROOT.getKey());
	}
	
	public DBO_ACL(DBOFile synthContainer, IFileCommand.IId rsId, String extid, String aclName, long locationId)
	{
		this.m_synthContainer = synthContainer;
		m_key = String.format("%s.%s", extid, aclName);
		this.m_cmds = new ArrayList<IFileCommand>();
		this.m_rsId = rsId;
		m_locId = locationId;
	}
	
	/**
	 * Has no container, and the key is the acl name exactly as given.
	 */
	public DBO_ACL(long rsId, String aclName) {
		m_synthContainer = null;
		m_key = aclName;
		this.m_cmds = new ArrayList<IFileCommand>();
		this.m_rsId = DBOFile.iid(rsId);
		m_locId = SrvApiConsts.ReservedKeys.ROOT.getKey();
	}

	static class ACLItem{
		private Object m_principal;
		private Consts.AccessType m_acc;
		
		public ACLItem(Object principal, Consts.AccessType acc) {
			super();
			m_principal = principal;
			m_acc = acc;
		}
	}
	
	/**
	 * Holds the latest item per extid; adding the same extid twice replaces the item but queues
	 * two AddFile commands.
	 */
	private Map<String ,ACLItem> m_items = new HashMap<String ,ACLItem>();
	private String m_key;
	private List<IFileCommand> m_cmds;
	private DBOFile m_synthContainer;
	private IFileCommand.IId m_rsId;
	private long m_locId;
	
	/** add access for resource */ 
	public DBO_ACL addAccess(String extid, SrvApiConsts.Group group, Consts.AccessType acc)
	{
		return addAccess(extid, Long.valueOf(group.id), acc);
	}
	
	/** add access for resource and mark end of acl */
	public void addAccessEnd(SrvApiConsts.Group group, Consts.AccessType acc)
	{
		// Always uses the extid "item1", so only one entry added this way can be found later with
		// fileId or drop.
		addAccess("item1", Long.valueOf(group.id), acc).end();
	}

	/** add access for resource */ 
	public DBO_ACL addAccess(String extid, final DBOFiletype ft, final IName field, Consts.AccessType acc)
	{
		// The field id is looked up only when getId is called, so the filetype can still be
		// unresolved when this entry is added.
		return addAccess(extid, new IFileCommand.IId() {
			@Override
			public long getId() {
				return ft.getFiletype().getField(field.getName()).getId();
			}
		}, acc);
	}
	
	/** add access for resource, filetype resolved by class */ 
	public DBO_ACL addAccess(String extid, Class cls, IName field, Consts.AccessType acc)
	{
		return addAccess(extid, (DBOFiletype) DBOFiletype.getDbo(cls), field, acc);
	}
	
	public DBO_ACL addAccess(String extid, Object principal, Consts.AccessType acc)
	{
		m_items.put(extid, new ACLItem(principal, acc));
		HashMap<String, Object> mp = new HashMap<String, Object>();
		mp.put(TIACL.resource_id.getName(), m_rsId);
		mp.put(TIACL.principal_id.getName(), principal);
		// Access and grant types are stored as enum ordinals, so reordering either enum changes
		// what is written.
		mp.put(TIACL.access_type.getName(), acc.ordinal());
		mp.put(TIACL.grant_type.getName(), Consts.GrantType.ALLOW.ordinal());
		IFileCommand.AddFile cmd = new IFileCommand.AddFile(DBOFile.iid(m_locId), null, FTIACL.class, mp);
		// resource_id is always flagged because m_rsId is an IId; principal_id is flagged only for
		// IId principals, so Long group ids are written as they are.
		cmd.addIdField(TIACL.resource_id.getName());
		if(principal instanceof IFileCommand.IId)
			cmd.addIdField(TIACL.principal_id.getName());
		m_cmds.add(cmd);
		return this;
	}

	IFileCommand.IId fileId(final String extid)
	{
		// Precondition: the extid must already have an item when getId runs, because the lookup
		// reads the item at that moment.
		return new IFileCommand.IId() {
			@Override
			public long getId() {
				ACLItem item = m_items.get(extid);
				ApiAlgs.getLog(this).trace(String.format("Principal: %s, resource: %d, AccType: %s", 
						item.m_principal, m_rsId.getId(), item.m_acc.toString()));
				HashMap<String,Object> m = new HashMap<String, Object>();
				// Unwraps an IId principal to its numeric id so the lookup compares plain values.
				m.put(TIACL.principal_id.getName(), item.m_principal instanceof IFileCommand.IId
						? (Object) ((IFileCommand.IId) item.m_principal).getId() : item.m_principal);
				m.put(TIACL.resource_id.getName(), m_rsId.getId());
				m.put(TIACL.access_type.getName(), item.m_acc.ordinal());
				m.put(TFile.is_active.getName(), 2);
				IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
				// Searches FTIACL records under m_locId that match principal, resource, access
				// type and is_active.
				return ExDBOAFiletypes.getFileId(gen,m_locId,FTIACL.class,m);
			}
		};
	}
	
	public void changeGroup(String extid, SrvApiConsts.Group group)
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put(TIACL.principal_id.getName(), group.id);
		IFileCommand.UpdateFile cmd = new IFileCommand.UpdateFile(fileId(extid), m);
		m_cmds.add(cmd);
	}

	/** deactivate the acl entry added under extid */
	public DBO_ACL drop(String extid)
	{
		m_cmds.add(new IFileCommand.DeactivateFile(fileId(extid)));
		return this;
	}
	
	
	/**
	 * Returns the live list, so callers see commands queued later.
	 */
	public List<IFileCommand> commands(){
		return m_cmds;
	}
	
	public void end(){
		m_synthContainer.addSynthObject(this);
	}

	@Override
	public Class getActualizerClass() {
		return ExDBOAFiletypes.class;
	}

	@Override
	public IDBObject[] getDependiencies() {
		// Declares no dependencies, so ordering relies on the queued commands alone.
		return new IDBObject[0];
	}

	@Override
	public Object getKey() {
		return m_key;
	}

	@Override
	public IDBObject[] synthDBObjects() {
		return new IDBObject[0];
	}

	public ACLItem getItem(String extid) {
		return m_items.get(extid);
	}
}
