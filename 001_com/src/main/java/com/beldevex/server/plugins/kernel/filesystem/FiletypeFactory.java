/*
 * Builds IFiletype objects for the tree cache from a numeric type id, and reports an estimated
 * memory size for each one. loadGroundInterface finds the type's primary header, then loadFiletype
 * either returns a PKEPFiletypes extension instance or builds a Filetype whose tables and triggers
 * are read from the database. Stored table commands are replayed onto Table objects, and Table
 * forwards each field change through TabDefControl into a TBase schema definition. Unless the type
 * is the base file type or carries FF_CUSTOM_DATASET, the base file type is copied into it. Both
 * its own extenders and the base type's extenders are then applied.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.IPKExtensionPoint;
import com.beldevex.server.plugins.kernel.ep.ft.PKEPFiletypes;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_BINARYINTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_EXTERNALVERSIONEDBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD_ANY;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SIMPLE;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_VERSIONEDBLOB;
import com.beldevex.server.plugins.kernel.tables.BlobHead;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TTrigger;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.ICommand;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeader;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

public class FiletypeFactory extends TCFactoryHelper.GroundItemFactory<IFiletype>{

	/**
	 * Turns field-level changes into schema changes on one TBase, stamping each change with a
	 * version one above the definition's current version.
	 */
	public static class TabDefControl implements IFiletype.ITable.Control{

		private TBase m_def;

		public TabDefControl(TBase def) {
			m_def = def;
		}

		/**
		 * Field kinds map to columns as follows: simple fields use their own definition, blobs and
		 * date-times become LONG columns, and references become id columns. Adding a field whose
		 * column name already exists is a silent no-op, so replaying the same command twice leaves
		 * the schema unchanged.
		 */
		public void addField(IField field) {
			//test for existence
			if(null != m_def.getFields().findElement(field.getName()))
			{
				return;
			}

			if (field instanceof FTF_SIMPLE){
				FTF_SIMPLE simpleField = (FTF_SIMPLE)field;
				m_def.addField(m_def.getVersion()+1, simpleField.getFieldDef());
			} else if (field instanceof FTF_BINARYINTERNALBLOB){
				FTF_BINARYINTERNALBLOB inBlobField = (FTF_BINARYINTERNALBLOB)field;
				m_def.addField(m_def.getVersion()+1, TableDef.FieldDef.createScalarField(inBlobField.getName(), TableDef.FieldDef.ColumnType.LONG, false));
			} else if (field instanceof FTF_VERSIONEDBLOB){
				FTF_VERSIONEDBLOB vBlobField = (FTF_VERSIONEDBLOB)field;
				// A versioned blob gets an id column plus a foreign key to BlobHead's "pk"; for a
				// field "doc" the key is named "doc_fk_vblob".
				m_def.addField(m_def.getVersion()+1, IIdDef.Helper.getFieldDef(vBlobField.getName(), false));
				m_def.addForeignKey(m_def.getVersion()+1, String.format("%s_fk_vblob", vBlobField.getName()), 
						new String[]{vBlobField.getName()}, BlobHead.class.getName(), "pk", false);
			} else if (field instanceof FTF_FILETYPEREF) {
				FTF_FILETYPEREF fRef = (FTF_FILETYPEREF)field;
				m_def.addField(m_def.getVersion()+1, IIdDef.Helper.getFieldDef(fRef.getName(), false));
				// A file-type reference points its foreign key, named "<field>_fk_fref", at
				// TFile's "pk_id".
				m_def.addForeignKey(m_def.getVersion()+1, String.format("%s_fk_fref", fRef.getName()), 
						new String[]{fRef.getName()}, TFile.class.getName(), "pk_id", false);
			} else if (field instanceof FTF_NAMEDDBIDREF) {
				FTF_NAMEDDBIDREF fNamedIdRef = (FTF_NAMEDDBIDREF)field;
				// Unlike FTF_FILETYPEREF, this id column gets no foreign key.
				m_def.addField(m_def.getVersion()+1, IIdDef.Helper.getFieldDef(fNamedIdRef.getName(), false));
			} else if (field instanceof FTF_SYSTEMDATETIME){
				FTF_SYSTEMDATETIME fTime = (FTF_SYSTEMDATETIME)field;
				m_def.addScalarField(m_def.getVersion()+1, fTime.getName(), TableDef.FieldDef.ColumnType.LONG, false, null);
			} else if (field instanceof FTF_EXTERNALVERSIONEDBLOB){
				FTF_EXTERNALVERSIONEDBLOB vBlobField = (FTF_EXTERNALVERSIONEDBLOB)field;
				// Uses the same "_fk_vblob" key name and BlobHead target as FTF_VERSIONEDBLOB, but
				// the column is a plain LONG scalar rather than an id field.
				m_def.addScalarField(m_def.getVersion()+1, vBlobField.getName(), TableDef.FieldDef.ColumnType.LONG, false, null);
				m_def.addForeignKey(m_def.getVersion()+1, String.format("%s_fk_vblob", vBlobField.getName()), 
						new String[]{vBlobField.getName()}, BlobHead.class.getName(), "pk", false);
			} else if (field instanceof FTF_FIELD_ANY){
				// a computed dataset column of any type: it has no table column
			} else 
				ApiAlgs.assertTrue(false,"Unknown field type " + field.getClass());
		}

		/**
		 * Every index that lists the column is deleted before the column itself, and each deletion
		 * takes its own increasing version. Example: at version 5 with two such indexes, the
		 * indexes go at versions 6 and 7 and the column at 8.
		 */
		public void dropField(String fname) {
			int vers = m_def.getVersion();
			TableDef.Indices indieces = m_def.getIndices();
			for(int i = 0; i < indieces.size(); i++){
				TableDef.IndexDef index = indieces.getElement(i);
				if(index.getColumns().contains(fname)){
					m_def.deleteIndex(++vers, index.getName());
				}
			}
			m_def.deleteField(++vers, fname);
		}

		public TBase getTableDef() {
			return m_def;
		}

		public void setFieldRefId(String fname, long id) {
		}

		public IField getField(String fname) {
			return new Filetype.Field();
		}

		public void addIndex(String name, String[] fields) {
			m_def.addIndex(m_def.getVersion() + 1, name, fields, false, true);
		}

	}
	/**
	 * Keeps the in-memory list of field objects in step with the schema held by its TabDefControl,
	 * under the table's id and the entity name of its TBase.
	 */
	public static class Table extends Filetype.NamedId implements IFiletype.ITable, IFiletype.ITable.Control{

		private ArrayList<IField> m_fields;
		TabDefControl m_defControl;

		public Table(long id, TBase def) {
			this.setId(id);
			this.setName(def.getEntityName());
			m_fields = new ArrayList<IField>();
			m_defControl = new TabDefControl(def);
		}

		public TableDef getTableDef() {
			return m_defControl.getTableDef();
		}

		public Collection<IField> getFields() {
			return m_fields;
		}

		/**
		 * The schema is updated first, and the field object is listed only if no field of that
		 * name is already present, so the list never holds two fields with the same name.
		 */
		public void addField(IField field) {
			m_defControl.addField(field);
			if(null == getField(field.getName()))
				m_fields.add(field);
		}

		/**
		 * An unknown name throws EFieldNotFound before the schema is touched; otherwise the schema
		 * column and its indexes are dropped, then the list entry.
		 */
		public void dropField(String fname) {
			IField field = getField(fname);
			if(null == field)
				throw new EFiles.EFieldNotFound(getName(), fname);
			m_defControl.dropField(fname);
			m_fields.remove(field);
		}

		/**
		 * Linear search by exact name; returns null when nothing matches.
		 */
		public IField getField(String fname) {
			for (IField field : m_fields) {
				if(field.getName().equals(fname))
					return field;
			}
			return null;
		}


		@Deprecated
		public void setFieldRefId(String fname, long id) {
			IField f = getField(fname);
			if(null == f)
				throw new EFiles.EFieldNotFound(getName(), fname);
			// Throws ClassCastException if the named field is not a file-type reference.
			FTF_FILETYPEREF refF = (FTF_FILETYPEREF)f;
			refF.setFileTypeId(id);
		}

		public void addIndex(String name, String[] fields) {
			m_defControl.addIndex(name, fields);
		}

	}

	/**
	 * Reads the type's non-empty FILETYPE_TABLEDEF collection; when there is none, no tables are
	 * added. Each result row carries a table id (column 1), the table entity name (column 2) and
	 * the internal blob id of a serialized command (column 4).
	 */
	void loadTables(IFiletype.Control control, long id){
		ICollectionHeader colHeader = TCFactoryHelper.getNemptyCollectionHeader(id, SrvApiConsts.ReservedKeys.FILETYPE_TABLEDEF);
		if(null != colHeader){


			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(FTFiletype.PQGetCommandList.class);
				ps.setLong(1, colHeader.getId());
				ps.setLong(2, SrvApiConsts.ReservedKeys.FILETYPE_COMMANDS.getKey());
				ps.setLong(3, 1);
				ResSet rs = ps.executeQuery();

				IBlobData ibd = SrvApiAlgs.getIBlobData();
				Table t = null;
				while(rs.next()){
					long tabId = rs.getLong(1);
					// A new Table starts whenever the id changes and the finished one is handed to
					// control, so the rows for one table must arrive together or that table is
					// added twice.
					if(t == null || tabId != t.getId()){
						if(t != null)
							control.addTable(t);
						t = new Table(tabId, new TBase(rs.getString(2)));
					}
					// The blob is deserialized as a VObject into an ICommand and replayed onto the
					// current table; any failure is rethrown through ApiAlgs.
					InputStream data = ibd.getInternalRW().readData(rs.getLong(4));
					try{
						VObject vObj = VObject.loadFromStream(data);
						ICommand command = (ICommand)VObject.getObject(vObj);
						command.applyToTable(t);
					}catch(Exception e){
						ApiAlgs.rethrowException(e);
					}
				}
				// The loop only hands over a table when the next id appears, so the last one must
				// be added here.
				if(null != t)
					control.addTable(t);

			}finally{
				// The statement container is closed even when the query or a command fails.
				sc.close();
			}
		}
	}


	/**
	 * The key is the Long type id, and the headers come from the IFiletypeHeaders item stored
	 * under key 0 on the same node. Extenders of the type itself are applied before those of the
	 * base file type. Example: a type without FF_CUSTOM_DATASET first receives the base file
	 * type's copy, then its own extenders, then the base type's extenders.
	 */
	@Override
	protected IFiletype loadGroundInterface(ITreeCache.ITreeNode node, Class cls, Object key) {
		IFiletype filetype = null;
		boolean bInheritFTFile = false;
		long typeId = (Long)key;
		IFiletypeHeaders headers = (IFiletypeHeaders)node.getNodeItem(IFiletypeHeaders.class, 0L).getInterface();
		IFiletypeHeader primaryHeader = headers.getPrimaryHeader(typeId);
		bInheritFTFile = typeId != SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey();
		filetype = loadFiletype(primaryHeader);
		// The flag can only be checked once the type is loaded, so this check must follow
		// loadFiletype.
		bInheritFTFile &= !filetype.containsFlag(IFiletype.FF_CUSTOM_DATASET);
		if(bInheritFTFile){
			// The base file type is fetched through the same cache node, which loads it on first
			// use.
			IFiletype filetypeFile = (IFiletype)node.getNodeItem(IFiletype.class, SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey()).getInterface();
			filetypeFile.copy((IFiletype.Control)filetype);
		}
	      	
		IFiletype.Control control = (IFiletype.Control)filetype;
		for (IFiletypeHeader extender : headers.getTypeExtenders(typeId)){
			addExtender(control, extender);
		}
      	if(bInheritFTFile){
			for (IFiletypeHeader extender : headers.getTypeExtenders(SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey())){
				addExtender(control, extender);
			}
      	}
		return filetype;
	}
	/**
	 * INNER_TYPE headers are only recorded on the target. A TYPE_MODIFIER header is loaded as a
	 * file type of its own and copied into the target. Any other mode is ignored.
	 */
	private void addExtender(IFiletype.Control control, IFiletypeHeader header){
		if(header.getExtensionMode().equals(IFiletype.ExtensionMode.INNER_TYPE)){
			control.addInnerTypeHeader(header);
		}else if(header.getExtensionMode().equals(IFiletype.ExtensionMode.TYPE_MODIFIER)){
			IFiletype typeModifier = loadFiletype(header);
			typeModifier.copy(control);
		}
	}
	/**
	 * An extension registered under the header's name takes precedence and is returned as-is, with
	 * no tables or triggers read for it.
	 */
	IFiletype loadFiletype(IFiletypeHeader primaryHeader) {
		IFiletype res;
		IBasicServer bs = (IBasicServer)ApiStack.getInterface(IBasicServer.class);
		IPKExtensionPoint epFt = bs.getExtensionPoint(PKEPFiletypes.class);
		IPKExtension ep = epFt.getExtensions().get(primaryHeader.getName()); 
		if (null != ep){
			res = (IFiletype)ep.getInstance();
		}else {
			Filetype ft = new Filetype(primaryHeader);
			loadTables(ft, primaryHeader.getId());
			loadTriggers(ft, primaryHeader.getId());
			res = ft;
		}
		return res;
	}
	/**
	 * Adds each trigger row from the type's non-empty FILETYPE_TRIGGER collection; with no such
	 * collection nothing is added.
	 */
	private void loadTriggers(IFiletype.Control control, long id) {
		ICollectionHeader colHeader = TCFactoryHelper.getNemptyCollectionHeader(id, SrvApiConsts.ReservedKeys.FILETYPE_TRIGGER);
		if(null != colHeader){
			Filetype.Trigger[] trigs = TTrigger.PQGet.exec(colHeader.getId());
			for (Filetype.Trigger trigger : trigs) {
				control.addTrigger(trigger);
			}
		}
	}

	/**
	 * Example: 10 fields and 2 inner type headers give 3*10*8 + 8*2 + 40 = 296.
	 */
	@Override
	protected long getSize(IFiletype ft) {
		//3*fields + inner headers + fixed overhead
		return 3*ft.getFields().size()*8 + 8*ft.getInnerTypeHeaders().size() + 40;
	}

}
