/*
 * Defines the filetype describing filetypes, plus nested types for table definitions, field
 * definitions, commands and triggers, all under the GROUND key. A command file below a table
 * definition holds a serialized Command and a done flag; when that flag turns from 0 to 1,
 * OnCommandDone plays the command against the owning filetype, records field definitions, and
 * invalidates the GROUND cache. PQGetCommandList builds the query that lists such commands per
 * table definition. Inserting or updating a filetype row also invalidates the GROUND cache through
 * InsUpdTrigger, so field structures are reloaded after any change.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.plugins.kernel.tables.TTrigger;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;

public class FTFiletype extends DBOFiletype {
	
	
	/**
	 * A table definition is an INNER_TYPE of FTFiletype; field definitions and commands are in
	 * turn registered as inner types of it.
	 */
	public static class FTTableDef extends DBOFiletype {

		public FTTableDef() {
			super(ReservedKeys.GROUND.getKey(), FTTableDef.class, FTFiletype.class, ExtensionMode.INNER_TYPE, 4L, ReservedKeys.FILETYPE_TABLEDEF.getKey());
		}

		/**
		 * One file per field; OnCommandDone creates these on AddField and deactivates them on
		 * DropField, using the file name as the field name.
		 */
		public static class FTFieldDef extends DBOFiletype {
			public FTFieldDef() {
				super(ReservedKeys.GROUND.getKey(), FTFieldDef.class, FTTableDef.class, ExtensionMode.INNER_TYPE, 8L, ReservedKeys.FILETYPE_FIELDDEF.getKey());
			}
		}
		
		/**
		 * Each command row stores its payload in data_id and a done flag that defaults to 0 and
		 * must be set.
		 */
		public static class FTCommand extends DBOFiletype {
			public static final FTF_SMALLINT f_done = new FTF_SMALLINT("done", 0);
			public static final FTF_INTERNALBLOB f_data_id = new FTF_INTERNALBLOB("data_id");
			
			
			static{
				f_done.setDefaultValue(0);
				f_done.setMustHaveValue(true);
				
				f_data_id.setMustHaveValue(true);
			}
			public FTCommand() {
				super(ReservedKeys.GROUND.getKey(), FTCommand.class, FTTableDef.class, ExtensionMode.INNER_TYPE, 0, ReservedKeys.FILETYPE_COMMANDS.getKey());
				addColumn(TCommand.class, f_done);
				addColumn(TCommand.class, f_data_id);
				
				// OnCommandDone watches f_done, so setting done to 1 is what executes the stored
				// command.
				addTrigger(new OnCommandDone());											
			}						
		}
		
			
	}
	
	/**
	 * The statement joins each active file FT to its key (FTK), its collections (CC), the active
	 * files FC inside those collections, and their command rows (FCD). It selects FT.id, FTK.key,
	 * FC.name and FCD.data_id.
	 */
	public static class PQGetCommandList extends PrepSql{

		@Override
		public QStatement buildSql() {
			QStatement ret = new QSelect()

			.joinLast(new FTFile.ActiveFiles("FT").addCol(TFile.id))
			.joinByPrefix(QSelect.JoinType.INNER, "FT", TFile.id.getName(), TFileKey.id.getName(), new SrvTable(TFileKey.class, "FTK").addCol(TFileKey.key))

			.joinByPrefix(QSelect.JoinType.INNER, "FT", TFile.id.getName(), TCollection.parent_id.getName(), new SrvTable(TCollection.class, "CC"))
			.joinByPrefix(QSelect.JoinType.INNER, "CC", TCollection.id.getName(), TFile.parent_id.getName(), new FTFile.ActiveFiles("FC").addCol(TFile.name))

			.joinByPrefix(QSelect.JoinType.INNER, "FC", TFile.id.getName(), TBase.id.getName(), new SrvTable(TCommand.class, "FCD").addCol(TCommand.data_id))

			.where(new WhereClause()
			.andCompare("FT", TFile.parent_id.getName(), "=")
			.andCompare("CC", TCollection.type_id.getName(), "=")
			.andCompare("FCD", TCommand.done.getName(), "="))
			.orderBy(new OrderByClause()
			.addCol("FT", TFile.id.getName())
			.addCol("FC", TFile.id.getName())
			);
			return ret;
		}
		
	}
	
	/**
	 * Two single quotes are MessageFormat's escape for one literal quote, so file "orders" and
	 * field "qty" give: Create field 'orders.qty'.
	 */
	public static String fmtOfAddFieldCommand(String file, Filetype.Field field){
		return MessageFormat.format("Create field ''{0}.{1}''", file, field.getName());
	}
	
	/**
	 * Field trigger bound to FTCommand.f_done; getFieldName returns the matching TCommand column
	 * name.
	 */
	public static class OnCommandDone extends FileFieldTrigger {

		public OnCommandDone() {
			super(FTTableDef.FTCommand.class, FTTableDef.FTCommand.f_done);			
		}

		@Override
		public void execute(IFileData data, IField field) {
			
			// When the stored value was already 1, the command has run before: an attempt to reset
			// it to 0 is turned back into 1, and nothing is replayed.
			Number vNum = (Number) data.getOldFieldData(field);
			if( null != vNum && 1 == vNum.intValue() ) {
				//already done - keep the done flag set
				if( Integer.valueOf(0).equals(data.getFieldData(field)) )
					data.setFieldData(field, 1);
				return;
			}

			// The new value is cast to Integer; only exactly 1 triggers execution, while any other
			// value (0 or null) leaves the row untouched.
			Integer v = (Integer) data.getFieldData(field);
			
			if( Integer.valueOf(1).equals(v) ){
				// The command's parent is the table definition; its id and key identify which
				// table the command targets.
				IFileData tabDefData = data.getParent();
				IField fData = data.getFiletype().getField(TCommand.data_id.getName());
				Object cmdData = data.getFieldData(fData);
				VObject voCmd;
				// data_id may hold a Long internal-blob id, which is read and deserialized, or a
				// VObject set directly (as written back after AddField).
				if(cmdData instanceof Long){
					Long cmdValue = (Long) cmdData;
					voCmd = getVObjectFromInternalBlob(cmdValue);
				} else {
					voCmd = (VObject) cmdData;
				}
				Command cmd = (Command) VObject.getObject(voCmd);
				
				long tabDefId = (Long) (tabDefData.getFieldData(TFile.id.getName()));
				IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
				IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(tabDefId);
				
				// The first value returned for TFiletype.flags on the table definition's parent is
				// tested; only when bit 0x100 is clear is the command played through the filetype
				// manager. With flags 0x104 it is skipped, and with 0x004 it runs. Field
				// definitions are still recorded either way.
				long flags = (Long) gen.getFileFields(parentInfo.getParentFileId(), TFiletype.flags)[0];
				if(0 == (flags & 0x100L)){
					SrvApiAlgs.getIFiletypeManager().playCommand(parentInfo.getParentFileId(), (String) (tabDefData.getFieldData(TFileKey.key.getName())), cmd);
				}
				
				if( cmd instanceof Command.AddField ){
					Command.AddField addCmd = (Command.AddField) cmd;
					FTF_FIELD addedFld = (FTF_FIELD) addCmd.getField();
					
					// A FTFieldDef file named after the new field is created under the table
					// definition, and its id is copied into the field, so the command written back
					// to data_id carries that real id.
					long fieldId = Helper.createFile(tabDefId, FTTableDef.FTFieldDef.class, 
							new NamedVar(TFile.name.getName(), addedFld.getName())
							);
					
					addedFld.setId(fieldId);
					
					//save real field id
					data.setFieldData(fData, cmd.toVObject());
				} else if( cmd instanceof Command.DropField ){
					Command.DropField dropCmd = (Command.DropField) cmd;
				
					//turn the field definition off
					CollectionViewRequest req = new CollectionViewRequest();
					// The view lists field-definition files under this table definition whose name
					// equals the dropped field, returning their ids.
					req.setParentId(tabDefId);
					req.setTarget(FTTableDef.FTFieldDef.class.getName());
					req.getColumns().add(TFile.id.getName());
					req.getWhere().put(TFile.name.getName(), dropCmd.getField());
					
					LongListResponse resp = gen.view(req);
					
					// Exactly one matching definition is required; zero or several fail the
					// assertion, with the field name as the message.
					ApiAlgs.assertTrue(1 == resp.values().size(), dropCmd.getField());
					
					// The definition file is kept but marked inactive by setting is_active to 0.
					gen.updateFile((Long) resp.values().get(0), TFile.is_active, 0);
				}
				
				
				//ivalidate the ground - fields structure changed
				SrvApiAlgs.getIFDFactory().ivalidateCache(ReservedKeys.GROUND.getKey());
				
				// Reached after any executed command, once the GROUND cache has been invalidated.
				return;
			}

		}

		/**
		 * Reads the blob stream by id through the internal read/write blob store and deserializes
		 * it into a VObject.
		 */
		private VObject getVObjectFromInternalBlob(long id) {
			InputStream data = SrvApiAlgs.getIBlobData().getInternalRW().readData(id);
			return VObject.loadFromStream(data);
		}

		@Override
		public String getFieldName() {
			return TCommand.done.getName();
		}

	}
	
	/**
	 * Trigger definitions mirror FTCommand, with a required done flag defaulting to 0 and a
	 * required data_id blob, but no field trigger is attached here.
	 */
	public static class FTTrigger extends DBOFiletype {

		public static final FTF_SMALLINT f_done = new FTF_SMALLINT("done", 0);		
		public static final FTF_INTERNALBLOB f_data_id = new FTF_INTERNALBLOB("data_id");
		
		
		static{
			f_done.setDefaultValue(0);
			f_done.setMustHaveValue(true);
			
			f_data_id.setMustHaveValue(true);
		}

		public FTTrigger() {
			super(ReservedKeys.GROUND.getKey(), FTTrigger.class, FTFiletype.class, ExtensionMode.INNER_TYPE, 8L, ReservedKeys.FILETYPE_TRIGGER.getKey());
			addColumn(TTrigger.class, f_done);
			addColumn(TTrigger.class, f_data_id);

		}
		
	}
	
	/**
	 * After any insert or update of a filetype row, the GROUND cache is invalidated so that the
	 * changed structure is loaded again.
	 */
	public static class InsUpdTrigger extends Filetype.Trigger.RowTrigger {
		

		@Override
		public void execute(IFileData data, RowTriggerEventType ev) {
			SrvApiAlgs.getIFDFactory().ivalidateCache(ReservedKeys.GROUND.getKey());
		}

		@Override
		public Set<RowTriggerEventType> getEvents() {
			return EnumSet.of(RowTriggerEventType.AFTER_INSERT,RowTriggerEventType.AFTER_UPDATE);
		}

	}

	/**
	 * extendee_id refers to another FTFiletype row, the type this one extends; extension_mode
	 * defaults to 2 and flags to 0, and the static block makes both required.
	 */
	public static final FTF_FILETYPEREF f_extendee_id = new FTF_FILETYPEREF("extendee_id", FTFiletype.class.getName());
	public static final FTF_INT f_extension_mode = new FTF_INT("extension_mode",2);
	public static final FTF_LONG f_flags = new FTF_LONG("flags",Long.valueOf(0));
	
	static{
		f_extension_mode.setDefaultValue(2);
		f_extension_mode.setMustHaveValue(true);
		
		f_flags.setDefaultValue(0);
		f_flags.setMustHaveValue(true);
	}

	/**
	 * The root filetype is registered with a null extendee and mode under FILETYPE_FILETYPE, then
	 * given its three columns and the cache-invalidating trigger.
	 */
	public FTFiletype() {
		super(ReservedKeys.GROUND.getKey(), FTFiletype.class, null, null, 4L, ReservedKeys.FILETYPE_FILETYPE.getKey());
		addColumn(TFiletype.class, f_extendee_id);
		addColumn(TFiletype.class, f_extension_mode);
		addColumn(TFiletype.class, f_flags);
		
		addTrigger(new InsUpdTrigger());
		
	}

}
