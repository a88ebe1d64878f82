/*
 * Describes a file in the database as an object that queues IFileCommands, such as add, update and
 * deactivate, for ExDBOAFiletypes to carry out, along with synthetic ACL objects. The file's
 * numeric id is unknown until AddFile's init callback or setId stores it. getId unboxes m_id, so
 * it must only run after that. Commands that need the id hold an IId and read it when they run,
 * not when they are queued.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.fileapi.General;
import com.beldevex.server.srvapi.SrvApiConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBOFile implements IDBObject, IFileCommand.IId, IFileCommand.IIdSetter{

	private List<IFileCommand> m_commands = new ArrayList<IFileCommand>();
	private String m_key;
	ArrayList<IDBObject> m_synthObjects = new ArrayList<IDBObject>();
	private Map<String, Object> m_fieldValues;
	Long m_id;
	private Class m_ft;

	/**
	 * The varargs are turned into the field-value map by General.seqToMap.
	 */
	public DBOFile(Class ftCls, Object ... vals) {
		this(null, ftCls, valuesAsMap(vals));
	}

	public DBOFile(String key, Class ftCls, Object ... vals) {
		this(key, ftCls, valuesAsMap(vals));
	}

	private static Map<String, Object> valuesAsMap(Object[] vals) {
		return General.seqToMap(vals); 
	}

	public DBOFile(String key, Class ftCls, Map<String, Object> fieldValues) {
		m_key = key;
		m_fieldValues = fieldValues;
		m_ft = ftCls;
	}


	protected void createFileInRoot() {
		// Uses the id of the reserved ROOT key as the parent id.
		addCommand(createFile(SrvApiConsts.ReservedKeys.ROOT.getKey()));

	}

	protected IFileCommand.AddFile createFile(long parentId) {
		// The anonymous subclass stores the id passed to init in m_id. Commands queued later that
		// read this object's id then see it.
		return new IFileCommand.AddFile(iid(parentId) , this , m_ft, m_fieldValues){
			@Override
			public void init(Object id) {
				DBOFile.this.m_id = (Long)id;
			}
		};
	}

	@Override
	public Class getActualizerClass() {
		return ExDBOAFiletypes.class;
	}

	@Override
	public IDBObject[] getDependiencies() {
		// Reports the database object of this file's filetype as its dependency.
		return new IDBObject[]{DBOFiletype.getDbo(m_ft)};
	}

	@Override
	public String getKey() {
		// A null key, as given by DBOFileInRoot, defaults to the runtime class name and is cached.
		if(m_key == null)
			m_key = getClass().getName();
		return m_key;
	}

	@Override
	public IDBObject[] synthDBObjects() {
		return m_synthObjects.toArray(new IDBObject[m_synthObjects.size()]);
	}

	protected void addCommand(IFileCommand cmd) {
		m_commands.add( cmd );
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<IFileCommand> getCommands() {
		return m_commands;
	}

	/**
	 * Each call builds a new DBO_ACL for this file.
	 */
	public DBO_ACL acl() {
		return new DBO_ACL(this , this , getKey());
	}


	public DBO_ACL acl(long nodeId , String aclKey) {
		return new DBO_ACL(this , this , getKey() , aclKey , nodeId);
	}

	public void deactivate() {
		// getId is read when the command runs, so deactivate can be queued before the file's id is
		// known.
		addCommand(new IFileCommand.DeactivateFile(new IFileCommand.IId() {
			
			@Override
			public long getId() {
				return DBOFile.this.getId();
			}
		}));
	}

	@Override
	public long getId() {
		return m_id;
	}
	
	public String toString(){
		return getKey();
	}

	@Override
	public void setId(long id) {
		m_id = id;
	}
	
	/**
	 * Wraps a fixed id, such as a parent id that is already known.
	 */
	public static IFileCommand.IId iid(final long key){
		return new IFileCommand.IId() {
			
			@Override
			public long getId() {
				return key;
			}
			
		};
	}

	protected void addSynthObject(DBO_ACL dboACL) {
		m_synthObjects.add(dboACL);
	}

	public void addFieldUpdate(Object ... namedVals) {
		addCommand(new IFileCommand.UpdateFile(this, General.seqToMap(namedVals)));
	}
}
