/*
 * Builds a database object describing a file type. Each constructor queues a create command for
 * the type record. Later calls to addColumn, addTable, dropColumn, addTrigger, addIndex and the
 * flag setters queue further commands and keep a local table model in m_tables. Once setId builds
 * m_filetype, the id setters of queued commands register tables, fields and triggers on it. Any
 * command that reaches getFiletype() therefore depends on setId having run first.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.dbo.ExDBOATables;
import com.beldevex.dbo.IDBObject;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTFiletype.FTTableDef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeFactory;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeFactory.TabDefControl;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeHeadersFactory;
import com.beldevex.server.plugins.kernel.filesystem.dbo.IFileCommand.IId;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DBOFiletype extends DBOFile {

	/**
	 * Stays null until setId assigns the type record's id.
	 */
	Filetype m_filetype = null;
	
	/**
	 * Keyed by table name. Each TabDefControl wraps a DBOTBase and records the fields and indexes
	 * declared through this object; synthDBObjects reads it.
	 */
	HashMap<String, TabDefControl> m_tables = new HashMap<String, FiletypeFactory.TabDefControl>();
	
	//extensibility options
	Class m_extendee;
	ExtensionMode m_extensionMode;
	/**
	 * Written into the type record on creation. Bit 0x100 also controls whether synthDBObjects
	 * emits table definitions.
	 */
	private long m_flags;
	/**
	 * Set lazily by getDefaultTable, or directly by setDefaultTable.
	 */
	private String m_defaultTable;
	
	public DBOFiletype(long parentId, Class filetypeClass) {
		this(parentId, filetypeClass, null, IFiletype.ExtensionMode.NOT_EXTENDER, 0);
	}
	
	public DBOFiletype(Class filetypeClass) {
		this(filetypeClass, null, IFiletype.ExtensionMode.NOT_EXTENDER, 0);
	}	
	
	/**
	 * Delegates to the four-argument Class constructor with a null class, so the type name passed
	 * to the superclass is null.
	 */
	public DBOFiletype() {
		this(null, null, IFiletype.ExtensionMode.NOT_EXTENDER, 0);
	}
	
	/**
	 * The null extension mode passed here becomes NOT_EXTENDER in the main constructor.
	 */
	public DBOFiletype(long flags) {
		this(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), null, null, null, flags);
	}	
	
	public DBOFiletype(long parentId, Class filetypeClass, Class extendee, ExtensionMode extensionMode, long flags) {
		this(parentId, filetypeClass, extendee, extensionMode, flags, null);
	}	

	/**
	 * Every other constructor ends here. The create command is queued before any later column,
	 * table or trigger command, so the type record is created first. A non-null id is written into
	 * the record by CreateFT.
	 */
	public DBOFiletype(long parentId, String filetypeName, Class extendee, ExtensionMode extensionMode, long flags, Long id) {
		super(filetypeName, FTFiletype.class);
		m_flags  = flags;
		m_extendee = extendee;
		// Defaulting a null mode here lets ftFields call ordinal() without a null check.
		m_extensionMode = null != extensionMode? extensionMode: IFiletype.ExtensionMode.NOT_EXTENDER;
		m_id = id;
		addCommand(createFile(parentId));
	}

	/**
	 * Creates file type
	 * @param parentId
	 * @param filetypeClass
	 * @param extendee
	 * @param extensionMode
	 * @param flags
	 * @param filetypeId is null in normal cases
	 */
	public DBOFiletype(long parentId, Class filetypeClass, Class extendee,
					   ExtensionMode extensionMode, long flags, Long filetypeId) {
		this(parentId, filetypeClass != null ? filetypeClass.getName() : null, extendee, extensionMode, flags, filetypeId);
	}	
	
	public DBOFiletype(Class filetypeClass, Class extendee, ExtensionMode extensionMode, long flags) {
		this(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), filetypeClass, extendee, extensionMode, flags);
	}
	
	public DBOFiletype(Class extendee, ExtensionMode extensionMode, long flags) {
		this(null, extendee, extensionMode, flags);
	}

	/**
	 * Overridable hook that supplies the command creating the type record.
	 */
	protected IFileCommand.AddFile createFile(long parentId) {
		return new CreateFT(parentId, this);
	}

	public static class CreateFT extends IFileCommand.AddFile {

		public CreateFT(long parentId, final DBOFiletype dbo) {
			super(parentId, dbo, FTFiletype.class, ftFields(dbo));
			// When there is an extendee, its column is also passed to addIdField, next to the
			// value ftFields stores.
			if(null != dbo.m_extendee)
				addIdField(TFiletype.extendee_id.getName());
		}
		
		public CreateFT(DBOFiletype dbo) {
			this(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), dbo);
		}
		
		/**
		 * The record's name is derived from the key by IFiletype.Helper, and the extension mode is
		 * stored as its ordinal.
		 */
		private static Map<String, Object> ftFields(DBOFiletype dbo) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put(TFileKey.key.getName(), dbo.getKey());
			res.put(TFile.name.getName(), IFiletype.Helper.getNameFromKey(dbo.getKey()));
			res.put(TFiletype.flags.getName(), dbo.m_flags);
			res.put(TFiletype.extension_mode.getName(), dbo.m_extensionMode.ordinal());
			if(null != dbo.m_extendee)
				res.put(TFiletype.extendee_id.getName(), getDbo(dbo.m_extendee));
			if(null != dbo.m_id){
				res.put(TFile.id.getName(), dbo.m_id);
			}
			return res;
		}
	}
	
	/**
	 * Asserts that the name is new. It queues the table creation and registers a local
	 * TabDefControl, so later column and index calls find the table.
	 */
	protected void addTable(final String tname) {
		ApiAlgs.assertTrue(!m_tables.keySet().contains(tname), tname);
		addCommand(new CreateT(this, tname));
		m_tables.put(tname, new TabDefControl(new DBOTBase(tname)));
	}
	
	/**
	 * The local entry is removed at once. The deactivation command looks up the table's id from
	 * m_filetype only when it runs, and its init removes the table from m_filetype too.
	 */
	protected void dropTable(final String tname) {
		m_tables.remove(tname);
		addCommand(new IFileCommand.DeactivateFile(new IFileCommand.IId(){
			@Override
			public long getId() {
				return getFiletype().getTables().get(tname).getId();
			}
			
		}){

			@Override
			public void init(Object value) {
				getFiletype().getTables().remove(tname);
			}
			
		});
	}

	/**
	 * Creates a table definition under the file type. Once the id is assigned, the table is
	 * registered in the file type's model under that id.
	 */
	public static class CreateT extends IFileCommand.AddFile {

		public CreateT(final DBOFiletype ft, final String tname) {
			super(ft, new IFileCommand.IIdSetter() {
				
				@Override
				public void setId(long id) {
					ft.getFiletype().addTable(new FiletypeFactory.Table(id, new TBase(tname)));
				}
			}, FTTableDef.class, classifierFields(tname));
		}
		
		private static Map<String, Object> classifierFields(String key) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put(TFileKey.key.getName(), key);
			res.put(TFile.name.getName(), IFiletype.Helper.getNameFromKey(key));
			return res;
		}

	}	
	
	/**
	 * Uses the default table, which tdControl creates if it does not exist yet.
	 */
	public DBO_ACL addColumn(FTF_FIELD f) {
        String tname = getDefaultTable();
        return addColumn(tname, f);
    }


	public void addColumn(FTF_FIELD f, SrvApiConsts.Group principal, Consts.AccessType acc) {
		addColumn(f).addAccessEnd(principal, acc);
	}
	
	public void addColumnForEveryone(FTF_FIELD f) {
		addColumn(f).addAccessEnd(SrvApiConsts.Groups.Everyone, Consts.AccessType.READ);
	}
	
	public DBO_ACL addColumn(Class clsTab, FTF_FIELD f) {
		return addColumn(clsTab.getName(), f);
	}
	
	public void addColumn(Class clsTab, FTF_FIELD f, SrvApiConsts.Group principal, Consts.AccessType acc) {
		addColumn(clsTab.getName(), f).addAccessEnd(principal, acc);
	}

	/**
	 * Through tdControl, a CreateT may be queued before this CreateField, so the table exists
	 * before its field. The ACL reads the field id lazily, because CreateField sets it later; its
	 * key is "<type key>.<field name>".
	 */
	public DBO_ACL addColumn(String tname, final FTF_FIELD f) {
		TabDefControl t = tdControl(tname);
		addCommand(new CreateField(this, tname, f));
		t.addField(f);
		return new DBO_ACL(this, new IFileCommand.IId() {
			@Override
			public long getId() {
				return f.getId();
			}
		}, String.format("%s.%s", getKey(), f.getName()));
	}

	/**
	 * Returns the table's control, adding the table on first use.
	 */
	private TabDefControl tdControl(String tname) {
		TabDefControl res = m_tables.get(tname);
		if(null == res){
			addTable(tname);
			res = m_tables.get(tname);
		}
		return res;
	}
	
	String getDefaultTable() {
		if(null == m_defaultTable)
			m_defaultTable = generateDefaultTable();
		return m_defaultTable;
	}
	
	/**
	 * Example: "a.b.Outer$Inner" splits into "a.b" and "Outer$Inner". The part after '$' is kept,
	 * giving "a.b.TInner". A key with no dot, such as "Foo", gives ".TFoo". A '$' at position 0 is
	 * not stripped.
	 */
	public static String generateDefaultTable(String key) {
        String pkgName;
        String locName;

		int sep = key.lastIndexOf('.');
		if(sep < 0){
            pkgName = "";
            locName = key;
        } else {
            pkgName = key.substring(0, sep);
            locName = key.substring(sep+1);
        }
		
		sep = locName.lastIndexOf('$');
		if(sep > 0){
			locName = locName.substring(sep + 1);
		}
		return pkgName + ".T" + locName;
	}
	
	String generateDefaultTable() {
		return generateDefaultTable(getKey());
	}
	
	/**
	 * Table definition emitted by synthDBObjects. It has no dependencies, and its key is its
	 * entity name.
	 */
	public static class DBOTBase extends TBase implements IDBObject {

		public DBOTBase(String name) {
			super(name);
		}

		@Override
		public IDBObject[] getDependiencies() {
			return new IDBObject[0];
		}

		@Override
		public IDBObject[] synthDBObjects() {
			return new IDBObject[0];
		}

		@Override
		public Class getActualizerClass() {
			return ExDBOATables.class;
		}

		@Override
		public Object getKey() {
			return getEntityName();
		}	
		
	}
	
	/**
	 * Creates a field definition under its table. The parent id is looked up by table name from
	 * m_filetype when the command runs. The id setter stores the id on the field and adds the
	 * field to that table in the model.
	 */
	public static class CreateField extends IFileCommand.AddFile {

		public CreateField(final DBOFiletype dbo, final String tname, final FTF_FIELD f) {
			super(
					new IId() {
						@Override
						public long getId() {
							return dbo.getFiletype().getTables().get(tname).getId();
						}
					},
					new IFileCommand.IIdSetter() {
						@Override
						public void setId(long id) {
							f.setId(id);
							dbo.getFiletype().addField(tname, f);
						}
					},
					FTFiletype.FTTableDef.FTFieldDef.class, ftfFields(f));
		}
		
		private static Map<String, Object> ftfFields(FTF_FIELD f) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put(TFileKey.key.getName(), f.getName());
			res.put(TFile.name.getName(), f.getName());
			return res;
		}
	}

    public static class CreateTrigger extends IFileCommand.AddFile {

        /**
         * The trigger record is keyed and named by the trigger's class name.
         */
        public CreateTrigger(final DBOFiletype ft, final Filetype.Trigger trigger) {
            super(ft, new IFileCommand.IIdSetter() {
                @Override
                public void setId(long id) {
                    // The trigger is registered before it gets its id.
                    ft.getFiletype().addTrigger(trigger);
                    trigger.setId(id);
                }
            }, FTFiletype.FTTrigger.class, classifierFields(trigger.getClass().getName()));
        }

        private static Map<String, Object> classifierFields(String key) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put(TFileKey.key.getName(), key);
            res.put(TFile.name.getName(), IFiletype.Helper.getNameFromKey(key));
            return res;
        }

    }
	
	public Class getActualizerClass() {
		return ExDBOAFiletypes.class;
	}
	
	/**
	 * The extendee's object comes first when present, followed by the FTFile object.
	 */
	@Override
	public IDBObject[] getDependiencies() {
		ArrayList<IDBObject> deps = new ArrayList<IDBObject>();
		if(null != m_extendee){
			IDBObject extDbo = getDbo(m_extendee);
			deps.add(extDbo);
		}
		deps.add(getDbo(FTFile.class));		
		return deps.toArray(new IDBObject[deps.size()]);
	}
	
	/**
	 * Uses the PKEPDBObjects interface if it is present on ApiStack. Otherwise it asks the
	 * IBasicServer for that extension point's extension for cls.
	 */
	public static IDBObject getDbo(Class cls) {
		PKEPDBObjects res = ApiStack.queryInterface(PKEPDBObjects.class);
		if(null == res)
			return (IDBObject) ((IBasicServer)ApiStack.getInterface(IBasicServer.class))
			.getExtension(PKEPDBObjects.class, cls).getInstance();
		else
			return (IDBObject) ApiStack.<PKEPDBObjects>getInterface(PKEPDBObjects.class)
			.getExtension(cls).getInstance();
	}

	@Override
	public IDBObject[] synthDBObjects() {
		// Starts from the superclass's objects and appends one definition per table in m_tables.
		IDBObject[] res = super.synthDBObjects();
		// table definitions are synthesized unless flag 0x100 is set
		if(0 == (m_flags & 0x100L)){
			ArrayList<IDBObject> arr = new ArrayList<IDBObject>(Arrays.asList(res));
			for (TabDefControl t : m_tables.values()) {
				arr.add((IDBObject)t.getTableDef());
			}			
			res = arr.toArray(new IDBObject[arr.size()]);
		}
		return res;
	}

	/**
	 * The field's id is resolved by name only when the command runs. init drops the field found by
	 * the id that value supplies. The local table model drops the field immediately.
	 */
	public void dropColumn(final String fname) {
		addCommand(new IFileCommand.DeactivateFile(new IFileCommand.IId() {
			
			@Override
			public long getId() {
				return getFiletype().getField(fname).getId();
			}
		}) {

			@Override
			public void init(Object value) {
				getFiletype().dropField(getFiletype().getField(((IId)value).getId()));				
			}
			
		});
		TabDefControl t = getFieldTable(fname);
		t.dropField(fname);
	}

	/**
	 * Linear search that returns the first table whose definition contains the field, or null.
	 */
	private TabDefControl getFieldTable(final String fname) {
		for (TabDefControl t : m_tables.values()) {
			if(null != t.getTableDef().getFields().findElement(fname)){
				return t;
			}
		}
		return null;
	}

	public Filetype getFiletype() {
		return m_filetype;
	}
	
	/**
	 * Reads the extendee object's id and key, so the extendee's id must already be set when this
	 * runs.
	 */
	@Override
	public void setId(long id) {
		super.setId(id);
		Long extendeeId = null;
		String extendeeName = null;
		if(null != m_extendee){
			DBOFiletype extDbo = (DBOFiletype) getDbo(m_extendee) ;
			extendeeId = extDbo.getId();
			extendeeName = extDbo.getKey();
		}
		m_filetype = new Filetype(new FiletypeHeadersFactory.FiletypeHeaders.FileTypeHeader(
				id, getKey(), extendeeId, extendeeName, m_extensionMode, m_flags	));
	}

	/**
	 * The class name is used as the table name as it stands, without the "T" prefix that
	 * generateDefaultTable adds.
	 */
	public void setDefaultTable(Class cls) {
		m_defaultTable = cls.getName();
	}

    public void addTrigger(Filetype.Trigger tr) {
        addCommand(new CreateTrigger(this, tr));
    }

	/**
	 * Example: flags 0x101 with 0x100 removed gives 0x001. The new value is queued as an update to
	 * the flags field.
	 */
	public void removeFlags(long flags) {
		m_flags &= (~flags);
		addFieldUpdate(TFiletype.flags,  m_flags);		
	}

	public void addFlags(long flags) {
        orFlags(flags);
		addFieldUpdate(TFiletype.flags,  m_flags);		
	}

    /**
     * Changes only the in-memory value and queues no update. It still affects synthDBObjects and
     * the header built in setId.
     */
    public void orFlags(long flags) {
        m_flags |= flags;
    }

    /**
     * A null table name falls back to the default table, which is created if needed. The index is
     * recorded only in the local table model; no command is queued here.
     */
    public void addIndex(String tname, String idxName, String[] fields) {
		if(null == tname){
			tname = getDefaultTable();
		}
		TabDefControl t = tdControl(tname);
		t.addIndex(idxName, fields);
	}
	
}
