/*
 * Seeds the kernel filesystem tables with their bootstrap records: the System and Ground files, a
 * filetypes collection under Ground, and one filetype record for each built-in kind (filetype,
 * table definition, field definition, command, trigger, file, access list, authenticator, user,
 * group, memberships, every-filetype, system data, workflow definition). run() fixes the order, so
 * each reserved record is inserted before any collection is created under it. Most createFT
 * methods insert the filetype record, then a table-definition collection holding one file per
 * backing table. Each table file gets a commands collection and a field-definitions collection,
 * and every field becomes one serialized "add field" command stored as an internal blob. Each
 * nested statement class opens its own statement container and closes it in a finally block.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTAuthenticator;
import com.beldevex.server.plugins.kernel.files.FTEveryFiletype;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTSysData;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTWorkflowDef;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TEveryField;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TTableDef;
import com.beldevex.server.plugins.kernel.tables.TTrigger;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.plugins.kernel.tables.TUserStat;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

/** Data preparation procedure filling filesystem tables.
 */
public class InitializeFilesystem extends DataPreparationProcedure
{


    /**
     * Password given to the Guest user by run(). The field is public, static and not final, so
     * changing the seeded Guest password means assigning it before run() executes.
     */
    public static String DEFAULT_GUEST_PASSWORD = "Guest";

    /**
     * Looks up the registered IIdGenerator implementation on the API stack and returns the next
     * key it hands out.
     */
    public static long getId()
    {
        IIdGenerator iidg = (IIdGenerator)ApiStack.getApi().getIntfImplementor(IIdGenerator.class);
        return iidg.getKey();
    }
    
    /**
     * Inserts a command row. The four parameters follow the addCol order: id, parent_id, data_id,
     * done.
     */
    public static class PQInsertCommand extends PrepSql
    {
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(TCommand.class).addCol(TCommand.id).addCol(TCommand.parent_id).addCol(TCommand.data_id).addCol(TCommand.done));
        }
        
        /**
         * id is the command's file record, idParent is its commands collection and idData is the
         * blob holding the serialized command. done is always written as 1, so every seeded
         * command is stored as already done. The container is closed even if execute throws.
         */
        public static void exec(long id, long idParent, long idData)
        {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try
            {
                PrepStmt ps = sc.prepareStatement(PQInsertCommand.class);
                ps.setObject(1, id);
                ps.setObject(2, idParent);
                ps.setObject(3, idData);
                ps.setObject(4, 1);
                ps.execute();
            }
            finally
            {
                sc.close();
            }
        }
    }
    
    /**
     * Inserts the filetype row that pairs with a file record of the same id. Columns are id,
     * parent_id, extendee_id, extension_mode and flags, in parameter order.
     */
    public static class PQInsertFiletype extends PrepSql
    {
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(TFiletype.class)
                                .addCol(TFiletype.id)
                                .addCol(TFiletype.parent_id)
                                .addCol(TFiletype.extendee_id)
                                .addCol(TFiletype.extension_mode)
                                .addCol(TFiletype.flags)
                    );
        }
        
        /**
         * extendeeId goes through setNullable with the extendee column definition, because most
         * seeded filetypes pass null here. Only the table-definition, field-definition, command
         * and trigger types name an extendee.
         */
        public static void exec(Long id, Long parentId, Long extendeeId, int extensionMode, long flags)
        {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try
            {
                PrepStmt ps = sc.prepareStatement(PQInsertFiletype.class);
                ps.setObject(1, id);
                ps.setObject(2, parentId);
                ps.setNullable(3,TFiletype.extendee_id,extendeeId);
                ps.setObject(4,extensionMode);
                ps.setObject(5,flags);
                ps.execute();
            }
            finally
            {
                sc.close();
            }
        }
    }

    
    /**
     * Builds an insert into the table-definition table that fills only id and parent_id.
     */
    public static class PQInsertTableDef extends PrepSql
    {
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(TTableDef.class).addCol(TTableDef.id)
                    .addCol(TTableDef.parent_id)
                    );
        }
        
        public static void exec(Long id, Long parentId, String dbName)
        {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try
            {
                // The table-definition table has only id and parent_id, so dbName is not stored.
                PrepStmt ps = sc.prepareStatement(PQInsertTableDef.class);
                ps.setObject(1, id);
                ps.setObject(2, parentId);
                ps.execute();
            }
            finally
            {
                sc.close();
            }
        }
    }
    
    /**
     * Updates type_id of one collection row selected by id.
     */
    public static class PQSetCollectionType extends PrepSql
    {
        @Override
        public QStatement buildSql() {
            return new QUpdate(new SrvTable(TCollection.class).addCol(TCollection.type_id)).where(
                    new WhereClause().andCompare("",TCollection.id.getName(),"="));
        }
        
        
        /**
         * The SET value comes before the WHERE value, so idType is bound first and id second,
         * which is the reverse of the argument order. createFTFileType uses this to give the
         * filetypes collection its type after the FILETYPE record exists.
         */
        public static void exec(long id, long idType)
        {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try
            {
                PrepStmt ps = sc.prepareStatement(PQSetCollectionType.class);
                ps.setObject(1, idType);
                ps.setObject(2, id);
                ps.execute();
            }
            finally
            {
                sc.close();
            }
        }
    }
    
    /**
     * Increments a collection's size with a read-then-write pair of statements that share one
     * statement container.
     */
    public static class PQIncCollectionCount
    {
        /**
         * Signals that no collection row has the requested id.
         */
        static class ECollectionNotFound extends RuntimeException {
            private static final long serialVersionUID = -6447719074259953557L;
        }
        
        /**
         * Selects the size column of the collection aliased C whose id equals the single
         * parameter.
         */
        public static class GetCount extends PrepSql
        {
            @Override
            public QStatement buildSql() {
                return new QSelect().joinLast(new SrvTable(TCollection.class,"C").addCol(TCollection.size))
                    .where(new WhereClause().andCompare("C",TCollection.id.getName(),"="));
            }
        }
        
        /**
         * Writes size for the collection row whose id matches. The first parameter is the new size
         * and the second is the id.
         */
        public static class SetCount extends PrepSql
        {
            @Override
            public QStatement buildSql() {
                
                QUpdate res = new QUpdate(new SrvTable(TCollection.class,"").addCol(TCollection.size))
                    .where(new WhereClause().andCompare("",TCollection.id.getName(),"="));
                
                return res;
            }
        }
        
        /**
         * Reads the current size, adds one, writes it back and returns the new value. For example,
         * a stored size of 3 is written back and returned as 4. The container is closed in finally
         * whether the update succeeds or not.
         */
        public static long exec(long id)
        {
            long count = 0;
            
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try
            {
                PrepStmt psGetCnt = sc.prepareStatement(GetCount.class);
                psGetCnt.setLong(1, id);
                ResSet rs = psGetCnt.executeQuery();
                // A missing collection throws instead of proceeding, so no size is written for an
                // unknown id.
                if(!rs.next())
                    throw new ECollectionNotFound();
                count = rs.getLong(1);
                ++count;
                
                
                PrepStmt psUpdCnt = sc.prepareStatement(SetCount.class);
                psUpdCnt.setLong(1, count);
                psUpdCnt.setLong(2, id);
                psUpdCnt.execute();
            }
            finally
            {
                sc.close();
            }
            return count;
        }
        
    }

    /**
     * Passes hint unchanged to DataPreparationProcedure.
     */
    public InitializeFilesystem(String hint) {
        super(hint);
    }

    
    /**
     * The order of steps below is load-bearing: the users collection needs the USER filetype, the
     * user filetype needs the authenticator filetype id, and the membership types reference the
     * GROUP and USER keys.
     */
    @Override
    public void run() throws Exception {
        
        // SYSTEM and GROUND
        TFile.PQInsertFile.exec(ReservedKeys.SYSTEM.getKey(),null,"System");
        
        // Ground, like System, is inserted with no parent. Its id becomes the parent of the
        // filetypes collection, and its reserved key parents the authenticator and users
        // collections.
        long idGround = TFile.PQInsertFile.exec(ReservedKeys.GROUND.getKey(),null,"Ground");

    
        // FILETYPE
        long idFiletypes = TCollection.PQInsertCollection.exec(null,idGround,null);
        // The filetypes collection was created with a null type, because the FILETYPE record did
        // not exist yet. createFTFileType inserts that record and then sets it as the collection's
        // type. It also creates the table-definition, field-definition, command and trigger types.
        createFTFileType(idFiletypes); // "FILETYPE"
        
        // FILE
        createFTFile(idFiletypes); // "FILE"

        // The returned id is needed twice: it types the collection holding the internal
        // authenticator, and the user filetype's authenticator field references it.
        long ftAuthenticatorId = createFTAuthenticator(idFiletypes);
        
        { // "Internal Authenticator"
            // A collection under Ground, typed by the authenticator filetype, to hold the single
            // built-in authenticator record.
            long idCol = helper_createCollection(ReservedKeys.GROUND.getKey(), ftAuthenticatorId);
            // The name is stored verbatim in both the file and the key record, instead of being
            // converted through getNameFromKey as helper_createFileRecord does.
            helper_createFileRecordWithoutNameConvertion(ReservedKeys.INTERNAL_AUTHENTICATOR.getKey(), idCol, "Default Authenticator");
        }        
        
        // Must follow createFTAuthenticator, because the user's authenticator field points at
        // ftAuthenticatorId and defaults to INTERNAL_AUTHENTICATOR.
        createFTUser(idFiletypes, ftAuthenticatorId);
        
        // The users collection under Ground, typed by FILETYPE_USER, which createFTUser has just
        // inserted.
        long idUsers = helper_createCollection(ReservedKeys.GROUND,ReservedKeys.FILETYPE_USER);
        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			// move SYSTEM to users
			PrepStmt st = sc.prepareStatement(new QUpdate(new SrvTable(TFile.class,"").addCol(TFile.parent_id))
                   .where(new WhereClause().andCompare("", TFile.id.getName(), "=")).toString());
			// Binds the new parent_id first and the row id second, which moves System from the
			// root into the users collection.
			st.setLong(1, idUsers);
			st.setLong(2, ReservedKeys.SYSTEM.getKey());
			st.execute();
			// System was moved by a direct update rather than added through a collection helper,
			// so the users collection's size is raised by one here.
			PQIncCollectionCount.exec(idUsers);
			// Adds the System key record, tied to the users collection.
			TFileKey.PQInsert.exec(ReservedKeys.SYSTEM.getKey(), idUsers, "System"); // "System"
		} finally {
			sc.close();
		}

        // set System password, salt and authenticator
        TUser.PQSetAttr.exec(ReservedKeys.SYSTEM.getKey(), idUsers, null,  ReservedKeys.INTERNAL_AUTHENTICATOR.getKey(),UUID.randomUUID().toString(),false);
        
        // Guest gets the INTERNAL_AUTHENTICATOR and DEFAULT_GUEST_PASSWORD with a final flag of
        // true. The System call above instead passes a random UUID string with false.
        helper_createUser(idUsers, ReservedKeys.GUEST,"Guest", DEFAULT_GUEST_PASSWORD);        

        // The remaining filetypes hang directly under the filetypes collection. By now the GROUP
        // and USER keys that the membership field definitions point at already exist.
        createFTGroup(idFiletypes);
        
        createFTGroupMembership(idFiletypes);
        
        createFTUserMembership(idFiletypes);
        
        createFTEveryFiletype(idFiletypes);

        createFTData(idFiletypes);

        createFTWorkflowDef(idFiletypes);
        
    }

 


    /**
     * Creates the every-filetype type and a table definition named after TEveryField, holding a
     * single field. That field's definition is copied from FTEveryFiletype.f_every_field.
     */
    private void createFTEveryFiletype(long parentId) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_EVERY_FILE_TYPE, parentId, FTEveryFiletype.class, 7680L);
        
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_EVERY_FILE_TYPE,ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TEveryField.class.getName();
        long idTableDef = helper_createFileRecord(null, idCol, tabName, true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        Filetype.Field.Simple f = new Filetype.Field.Simple();
        f.setFieldDef(FTEveryFiletype.f_every_field.getFieldDef());

        // Uses the overload with an explicit field id, so the field-definition record receives the
        // reserved EVERY_FIELD key instead of a generated id.
        helper_createCommandAddField(tabName, idCommands, idFieldDefs,ReservedKeys.EVERY_FIELD.getKey(), f, col++);
        
    }

    /**
     * Inserts only the authenticator filetype record, with the default extension mode 2 and no
     * extendee, and returns its id.
     */
    private long createFTAuthenticator(long parentId) {
        return helper_createFileTypeRecord(ReservedKeys.FILETYPE_AUTHENTICATOR, parentId, FTAuthenticator.class, 4L);
    }

    /**
     * Only the system-data filetype record is created; it gets no table definition, commands or
     * triggers.
     */
    private void createFTData(long parentId) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_SYSDATA, parentId, FTSysData.class, 7172L);
    }
    


    /**
     * The user-membership table gets two required filetype-reference fields, numbered 1 and 2
     * through col++: group_id points at the GROUP filetype and member_id points at the USER
     * filetype.
     */
    private void createFTUserMembership(long parentId) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_USER_MEMBERSHIP, parentId, FTUserMembership.class, 114688L);
        
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_USER_MEMBERSHIP,ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TUserMembership.class.getName();
        long idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef(); 
        field.setName(TUserMembership.group_id.getName());
        field.setFileTypeId(ReservedKeys.FILETYPE_GROUP.getKey());
        field.setMustHaveValue(true);
        helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        
        Filetype.Field.FileTypeRef field1 = new Filetype.Field.FileTypeRef(); 
        field1.setName(TUserMembership.member_id.getName());
        field1.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
        field1.setMustHaveValue(true);
        helper_createCommandAddField(tabName,idCommands, idFieldDefs, field1, col++);
        
    }

    /**
     * Same layout as the user membership, except that both group_id and member_id reference the
     * GROUP filetype.
     */
    private void createFTGroupMembership(long parentId) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_GROUP_MEMBERSHIP, parentId, FTGroupMembership.class, 16384L);
        
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_GROUP_MEMBERSHIP,ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TGroupMembership.class.getName();
        long idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        // group_id
       
        Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef(); 
        field.setName(TGroupMembership.group_id.getName());
        field.setFileTypeId(ReservedKeys.FILETYPE_GROUP.getKey());
        field.setMustHaveValue(true);
        helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        
        Filetype.Field.FileTypeRef field1 = new Filetype.Field.FileTypeRef(); 
        field1.setName(TGroupMembership.member_id.getName());
        field1.setFileTypeId(ReservedKeys.FILETYPE_GROUP.getKey());
        field1.setMustHaveValue(true);
        helper_createCommandAddField(tabName,idCommands, idFieldDefs, field1, col++);
        
    }


    /**
     * Only the group filetype record is created.
     */
    private void createFTGroup(long parentId) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_GROUP, parentId, FTGroup.class, 4L);
    }
    
    /**
     * Creates the user's file and key records under the reserved key, with the file name derived
     * from name. It then sets the user attributes with INTERNAL_AUTHENTICATOR and pwd, passing
     * true as the last argument.
     */
    private void helper_createUser(long idCol, ReservedKeys key, String name, String pwd) {
        helper_createFileRecord(key.getKey(), idCol, name, true);
        TUser.PQSetAttr.exec(key.getKey(), idCol, null, ReservedKeys.INTERNAL_AUTHENTICATOR.getKey(), pwd,true);
    }

    /**
     * Builds the TUser table definition with five fields: a required authenticator reference,
     * email, enabled (default 1), a read-denied password, and a salt that is both read- and
     * write-denied. A TUserStat table definition follows in the same table-definition collection,
     * then three ordered triggers.
     */
    private void createFTUser(long parentId, long ftAuthenticatorId) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_USER, parentId, FTUser.class, 73728L);
        
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_USER,ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TUser.class.getName();
        long idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        {
            Filetype.Field.FileTypeRef f = new Filetype.Field.FileTypeRef(); 
            f.setName(TUser.authenticator.getName());
            f.setFileTypeId(ftAuthenticatorId);
            f.setMustHaveValue(true);
            f.setDefaultValue(ReservedKeys.INTERNAL_AUTHENTICATOR.getKey());
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, f, col++);
        }
        
        
        helper_createCommandAddSimpleField(tabName, idCommands, idFieldDefs,TUser.email,col++);
        
        
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple(); 
            f.setFieldDef(TUser.enabled);
            f.setName(TUser.enabled.getName());
            f.setMustHaveValue(true);
            f.setDefaultValue(1);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, f, col++);
        }
        
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple(); 
            f.setFieldDef(TUser.password);
            f.setName(TUser.password.getName());
            f.setMustHaveValue(true);
            f.setIsReadDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, f, col++);
        }
        
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple(); 
            f.setFieldDef(TUser.salt);
            f.setName(TUser.salt.getName());
            f.setMustHaveValue(true);
            f.setIsReadDenied(true);
            f.setIsWriteDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, f, col++);
        }
        
        // own subtype
        
        tabName = TUserStat.class.getName();
        // The second table definition shares idCol with TUser but has its own commands and
        // field-definition collections, so its column numbering starts again at 1.
        idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands1 = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs1 = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col1 = 1;
        
        {
            Filetype.Field.SystemDatetime field = new Filetype.Field.SystemDatetime(); 
            field.setMustHaveValue(false);
            field.setName(TUserStat.last_visit_time.getName());
            helper_createCommandAddField(tabName,idCommands1, idFieldDefs1, field, col1++);
        }
        
        // "TRIGGER"
        long idCol1 = helper_createCollection(ReservedKeys.FILETYPE_USER,ReservedKeys.FILETYPE_TRIGGER);
        // The three triggers get ordinal numbers 1, 2 and 3 as the ordno of their file records.
        // The password trigger is told the FTUser password and salt fields.
        helper_createTriggerRecord(idCol1, new TUser.SetPWDTrigger(FTUser.class,FTUser.f_password,FTUser.f_salt), 1);
        
        helper_createTriggerRecord(idCol1,new TUser.BeforeInsertTrigger(),2);
        
        helper_createTriggerRecord(idCol1,new FTUser.SysRecRestrictor(),3);
        
    }

    /**
     * Creates the trigger's file record, stores the new id in the trigger, serializes the trigger
     * to a blob and links id, collection and blob in the trigger table. setId runs before
     * writeInternalBlob so that the id is part of the saved data.
     */
    private void helper_createTriggerRecord(long idCol, Filetype.Trigger trigger, int ordNo) {
        long id = helper_createFileRecord(null, idCol, trigger.getName(), ordNo, true);
        trigger.setId(id);
        long idData = writeInternalBlob(trigger);
        TTrigger.PQInsert.exec(trigger.getId(), idCol, idData);
    }

    /**
     * Serializes obj through its VObject form into memory, writes those bytes to the internal blob
     * store and returns the blob id that store assigns. A failure while saving is passed to
     * ApiAlgs.rethrowException.
     */
    private long writeInternalBlob(VObject.IVOSerializable obj) {
        IBlobData ibd = SrvApiAlgs.getIBlobData();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        VObject vobj = obj.toVObject();
        try {
            vobj.saveToStream(bos);
        } catch (Exception e) {
            ApiAlgs.rethrowException(e);
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return ibd.getInternalRW().writeData(bis);
    }
    
    /**
     * Inserts a file record named after typeCls (key-converted, with a key record), then a
     * filetype row with the same id whose parent_id is the collection. A null key is passed
     * through as a null id. A null extendee is stored as a null extendee_id.
     */
    private long helper_createFileTypeRecord(ReservedKeys key, long collectionId, Class typeCls, long flags, ReservedKeys extendee, int extensionMode)
    {
        Long keyId = null == key?null:key.getKey();
        long res = helper_createFileRecord(keyId, collectionId, typeCls.getName(),true);
        Long extendeeId = (null != extendee)?extendee.getKey():null;
        PQInsertFiletype.exec(res,collectionId,extendeeId,extensionMode,flags);
        return res;
    }
    
    /**
     * Filetype with no extendee and extension mode 2, the same value used as the extension_mode
     * field default in createFTFileType.
     */
    private long helper_createFileTypeRecord(ReservedKeys key, long collectionId, Class typeCls, long flags)
    {
        return helper_createFileTypeRecord(key, collectionId, typeCls,flags, null, 2);
    }
    
    /**
     * All three collection overloads end in PQInsertCollection with a null id, a parent and a type
     * id. Reserved keys are unwrapped with getKey().
     */
    private long helper_createCollection(long parentId, ReservedKeys type)
    {
        return TCollection.PQInsertCollection.exec(null, parentId,type.getKey());
    }

    private long helper_createCollection(long parentId, long typeId)
    {
        return TCollection.PQInsertCollection.exec(null, parentId,typeId);
    }
    
    private long helper_createCollection(ReservedKeys parent, ReservedKeys type)
    {
        return helper_createCollection(parent.getKey(),type);
    }
    
    /**
     * Builds the TFile table definition with thirteen fields, then a TFileKey table definition
     * with key and key_upper, then the unique-name trigger, and finally the access-list filetype.
     * The creator, modifier and owner fields reference FILETYPE_USER by key, even though that
     * record is inserted later in run().
     */
    private void createFTFile(long idParent) {
        

        helper_createFileTypeRecord(ReservedKeys.FILETYPE_FILE, idParent, FTFile.class, 7680L);
        String tabName = TFile.class.getName();
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_FILE,ReservedKeys.FILETYPE_TABLEDEF);
        long idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        {
            Filetype.Field.Simple f = DPPHelper.createSimpleIdField(TFile.id, true, true, false);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, f, col++);
        }
        
        {
         // parent id
            Filetype.Field.Simple f = DPPHelper.createSimpleIdField(TFile.parent_id, true, true, false);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, f, col++);
        }
        
        
        
        {
            Filetype.Field.SystemDatetime field = new Filetype.Field.SystemDatetime(); 
            field.setMustHaveValue(true);
            field.setName(TFile.created.getName());
            field.setIsWriteDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs,field, col++);
        }
        
        {
            Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef(); 
            field.setMustHaveValue(true);
            field.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
            field.setName(TFile.creator.getName());
            field.setIsWriteDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
        
        
        {
            Filetype.Field.SystemDatetime field = new Filetype.Field.SystemDatetime(); 
            field.setMustHaveValue(true);
            field.setName(TFile.modified.getName());
            field.setIsWriteDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
        
        {
            Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef(); 
            field.setMustHaveValue(true);
            field.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
            field.setName(TFile.modifier.getName());
            field.setIsWriteDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
        
        {
            Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
            field.setMustHaveValue(true);
            field.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
            field.setName(TFile.owner.getName());
            field.setIsWriteDenied(true);
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
        
        
        helper_createCommandAddSimpleField(tabName, idCommands, idFieldDefs, TFile.name, col++);
            
        
        {
            Filetype.Field.CLOBWiki field = new Filetype.Field.CLOBWiki();            
            field.setName(TFile.descr.getName());
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
        
    
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFile.ordno);
            f.setName(TFile.ordno.getName());
            f.setMustHaveValue(true);
            // Files get a default ordno of 10000, whereas records seeded here through
            // helper_createFileRecord use 1000 unless a number is given.
            f.setDefaultValue(10000);
            helper_createCommandAddField(tabName, idCommands, idFieldDefs,f,col++);
        }
        // is_active is required and defaults to 1.
        helper_createCommandAddSimpleField(tabName, idCommands, idFieldDefs, TFile.is_active, col++, 1, true);
        
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFile.state);
            f.setName(TFile.state.getName());
            f.setMustHaveValue(true);
            f.setDefaultValue(-1);
            helper_createCommandAddField(tabName, idCommands, idFieldDefs,f,col++);
        }
        
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFile.secret_level);
            f.setName(TFile.secret_level.getName());
            f.setMustHaveValue(true);
            f.setDefaultValue(0);
            helper_createCommandAddField(tabName, idCommands, idFieldDefs,f,col++);
        }


        // own subtype        
        idTableDef = helper_createFileRecord(null, idCol, TFileKey.class.getName(),true);
        // The TFileKey table definition sits in the same table-definition collection as TFile,
        // with separate commands and field-definition collections.
        long idCommands1 = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs1 = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col1 = 1;
        
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFileKey.key);
            f.setName(TFileKey.key.getName());
            helper_createCommandAddField(tabName,idCommands1, idFieldDefs1, f, col1++);
        }
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFileKey.key_upper);
            f.setName(TFileKey.key_upper.getName());
            f.setIsWriteDenied(true);
            f.setIsReadDenied(true);
            helper_createCommandAddField(tabName,idCommands1, idFieldDefs1, f, col1++);
        }
        
        // "TRIGGER"
        idCol = helper_createCollection(ReservedKeys.FILETYPE_FILE,ReservedKeys.FILETYPE_TRIGGER);
        // The only trigger for the FILE filetype, at ordinal 1.
        helper_createTriggerRecord(idCol, new TFileKey.UniqueNameTrigger(), 1);
        
        // The access-list filetype is created under the same filetypes collection that was passed
        // in as idParent.
        createFTIACL(idParent);

    }

    /**
     * Inserts only the workflow-definition filetype record and returns its id.
     */
    private long createFTWorkflowDef(long idParent) {
        long id = helper_createFileTypeRecord(ReservedKeys.FILETYPE_WORKFLOWDEF, idParent, FTWorkflowDef.class, 4L);
        return id;
    }
    
    /**
     * resource_id and principal_id are required references to the FILE filetype with no default.
     * access_type and grant_type are required simple fields with a null default.
     */
    private void createFTIACL(long idParent) {
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_IACL, idParent, FTIACL.class, 0L);
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_IACL,ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TIACL.class.getName();
        long idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        helper_createCommandAddRefField(tabName, idCommands, idFieldDefs, TIACL.resource_id, col++, ReservedKeys.FILETYPE_FILE.getKey(),true, null);
        helper_createCommandAddRefField(tabName, idCommands, idFieldDefs, TIACL.principal_id, col++, ReservedKeys.FILETYPE_FILE.getKey(), true, null);
        helper_createCommandAddSimpleField(tabName, idCommands, idFieldDefs, TIACL.access_type, col++, null, true);
        helper_createCommandAddSimpleField(tabName, idCommands, idFieldDefs, TIACL.grant_type, col++, null, true);
        
    }

    /**
     * Returns the FILETYPE record's id after building the meta types around it: table definition,
     * field definition, commands and trigger, along with their tables and triggers.
     */
    private long createFTFileType(long collectionId) {

        long id = helper_createFileTypeRecord(ReservedKeys.FILETYPE_FILETYPE, collectionId, FTFiletype.class, 4L);

        PQSetCollectionType.exec(collectionId, id);    // set type for files container

        // Runs first so that the TABLEDEF, FIELDDEF and COMMANDS records exist before the
        // collections below are parented or typed by them.
        createFTTableDef(collectionId);
        // "TABLEDEF"
        long idTableDefCol = helper_createCollection(ReservedKeys.FILETYPE_FILETYPE, ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TFiletype.class.getName();
        // A table-definition file named after TFiletype. Its three fields cover the filetype
        // columns other than id and parent_id.
        long idTableDef = helper_createFileRecord(null, idTableDefCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        // extendee
        {
            Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
            field.setMustHaveValue(false);
            field.setFileTypeId(ReservedKeys.FILETYPE_FILETYPE.getKey());
            field.setName(TFiletype.extendee_id.getName());
            
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
        
        // extension mode
    
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFiletype.extension_mode);
            f.setName(TFiletype.extension_mode.getName());
            f.setMustHaveValue(true);
            f.setDefaultValue(2); // REF_EXTENSION
            helper_createCommandAddField(tabName, idCommands, idFieldDefs,f,col++);
        }

        {// flags
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TFiletype.flags);
            f.setName(TFiletype.flags.getName());
            f.setMustHaveValue(true);
            // Flags default to 0 when a filetype is created without them.
            f.setDefaultValue(0);
            helper_createCommandAddField(tabName, idCommands, idFieldDefs,f,col++);
        }
    
        //  "TRIGGER"        
        createFTTrigger(collectionId);  // create trigger type
       
        // An insert/update trigger collection owned by the FILETYPE record.
        long idCol = helper_createCollection(ReservedKeys.FILETYPE_FILETYPE,ReservedKeys.FILETYPE_TRIGGER);
        helper_createTriggerRecord(idCol, new FTFiletype.InsUpdTrigger(), 1);
        
        // The command-completion trigger is placed under the COMMANDS filetype, not under
        // FILETYPE.
        long idTrigCol = helper_createCollection(ReservedKeys.FILETYPE_COMMANDS,ReservedKeys.FILETYPE_TRIGGER);
        helper_createTriggerRecord(idTrigCol,new FTFiletype.OnCommandDone(),1);
        
        return id;
        
    }
    
    /**
     * Create trigger type and its table definition
     */
    private void createFTTrigger(long collectionId) {
        // The trigger type extends FILETYPE in extension mode 0. Its TTrigger table definition
        // declares done using TCommand's column definition, and data_id as an internal blob.
        long id = helper_createFileTypeRecord(ReservedKeys.FILETYPE_TRIGGER, collectionId, FTFiletype.FTTrigger.class, 8L, ReservedKeys.FILETYPE_FILETYPE, 0);
        
        // "TABLEDEF"
        long idCol = helper_createCollection(id,ReservedKeys.FILETYPE_TABLEDEF);
        String tabName = TTrigger.class.getName();
        long idTableDef = helper_createFileRecord(null, idCol, tabName,true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        // done
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TCommand.done);
            f.setName(TCommand.done.getName());
            f.setMustHaveValue(true);
            f.setDefaultValue(0);
            helper_createCommandAddField(tabName, idCommands, idFieldDefs,f,col++);
        }
        
        {
            Filetype.Field.InternalBLOB field = new Filetype.Field.InternalBLOB();
            field.setMustHaveValue(true);
            field.setName(TTrigger.data_id.getName());
            
            helper_createCommandAddField(tabName,idCommands, idFieldDefs, field, col++);
        }
    
    
    }


    private long createFTTableDef( long collectionId) {
        
        // TABLEDEF extends FILETYPE and FIELDDEF extends TABLEDEF, both in extension mode 0 and
        // both placed in the same filetypes collection.
        long id = helper_createFileTypeRecord(ReservedKeys.FILETYPE_TABLEDEF, collectionId, FTFiletype.FTTableDef.class, 4L,ReservedKeys.FILETYPE_FILETYPE, 0);
        helper_createFileTypeRecord(ReservedKeys.FILETYPE_FIELDDEF, collectionId, FTFiletype.FTTableDef.FTFieldDef.class, 8L,ReservedKeys.FILETYPE_TABLEDEF, 0);
        
        // "COMMAND"
        createFTCommands(collectionId);
        
        
        return id;
        
    }

    /**
     * The COMMANDS type extends TABLEDEF. Its TCommand table definition holds done (default 0) and
     * data_id as an internal blob. The local fileName "Commands" only appears in the command
     * titles.
     */
    private void createFTCommands(long idParent) {
        long id = helper_createFileTypeRecord(ReservedKeys.FILETYPE_COMMANDS, idParent, FTFiletype.FTTableDef.FTCommand.class, 0L,ReservedKeys.FILETYPE_TABLEDEF, 0);
        
        
        long idCol = helper_createCollection(id,ReservedKeys.FILETYPE_TABLEDEF);
        long idTableDef = helper_createFileRecord(null,idCol , TCommand.class.getName(),true);
        long idCommands = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_COMMANDS);
        long idFieldDefs = helper_createCollection(idTableDef, ReservedKeys.FILETYPE_FIELDDEF);
        int col = 1;
        
        String fileName = "Commands";
        // done
        {
            Filetype.Field.Simple f = new Filetype.Field.Simple();
            f.setFieldDef(TCommand.done);
            f.setName(TCommand.done.getName());
            f.setMustHaveValue(true);
            f.setDefaultValue(0);
            helper_createCommandAddField(fileName, idCommands, idFieldDefs,f,col++);
        }
        
        {
            Filetype.Field.InternalBLOB field = new Filetype.Field.InternalBLOB();
            field.setMustHaveValue(true);
            field.setName(TCommand.data_id.getName());
            
            helper_createCommandAddField(fileName, idCommands, idFieldDefs, field, col++);
        }
        
    }




    



    /**
     * This overload sets only the field definition. helper_createCommandAddField throws if the
     * field still has no name after that.
     */
    private void helper_createCommandAddSimpleField(String fileName, long idCommands, long idFieldDefs, TableDef.FieldDef fd,
            int ordno) {
        Filetype.Field.Simple field = new Filetype.Field.Simple(); 
        field.setFieldDef(fd);
        helper_createCommandAddField(fileName, idCommands, idFieldDefs,field, ordno);
    }
    
    /**
     * Copies the name from fd, then applies the given default and required flag.
     */
    private void helper_createCommandAddSimpleField(String fileName, long idCommands, long idFieldDefs, TableDef.FieldDef fd,
            int ordno, Object defaultValue, boolean mustHaveValue) {
        Filetype.Field.Simple field = new Filetype.Field.Simple(); 
        field.setFieldDef(fd);
        field.setName(fd.getName());
        field.setDefaultValue(defaultValue);
        field.setMustHaveValue(mustHaveValue);
        helper_createCommandAddField(fileName,idCommands, idFieldDefs, field, ordno);
    }
    
    /**
     * Builds a filetype-reference field named after fd that points at the filetype refId.
     */
    private void helper_createCommandAddRefField(String fileName, long idCommands, long idFieldDefs, TableDef.FieldDef fd,
            int ordno, long refId,boolean bMustHaveValue, Object defaultValue) {
        Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef(); 
        field.setMustHaveValue(bMustHaveValue);
        field.setFileTypeId(refId);
        field.setName(fd.getName());
        field.setDefaultValue(defaultValue);
        helper_createCommandAddField(fileName,idCommands, idFieldDefs, field, ordno);
    }
    
    /**
     * Writes one add-field command. First it inserts the command's file record into idCommands,
     * titled for example "Create field 'T.email'" for fileName "T" and field "email". Then it
     * inserts the field-definition record into idFieldDefs with the same ordno, stores that id in
     * the field, serializes the command to a blob and reads it back. Finally it inserts the
     * command row. If the read-back throws, no command row is written.
     */
    private void helper_createCommandAddField(String fileName, long idCommands,long idFieldDefs,Long fieldId, FTF_FIELD field, int ordno) {
        // A nameless field is rejected before anything is inserted, because both record names and
        // the command title are built from it.
        if(null == field.getName())
            throw new NullPointerException("field.name");
        long id = TFile.PQInsertFile.exec(null, idCommands,"Create field '"+fileName+'.'+field.getName()+"'",ordno);
        // With a non-null fieldId the record gets that fixed id; otherwise it is generated. Either
        // way the name is key-converted and a key record is added.
        fieldId = helper_createFileRecord(fieldId, idFieldDefs, field.getName(), ordno, true);
        field.setId(fieldId);
        
        IBlobData ibd = SrvApiAlgs.getIBlobData();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
        
        Command.AddField cad = new Command.AddField();
        cad.setField(field);
        VObject vobj = cad.toVObject();
        
        try {
            vobj.saveToStream(bos);
        } catch (Exception e) {
            ApiAlgs.rethrowException(e);
        }
        
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        long idData = ibd.getInternalRW().writeData(bis);
        
        
        // writeData consumed the stream. reset() rewinds it to the start, so the same bytes can be
        // decoded again to prove the command loads back.
        bis.reset();
        Command.AddField test = new Command.AddField();
        try {
            VObject dat = VObject.loadFromStream(bis);
            test.fromVObject(dat);
        } catch (Exception e) {
            ApiAlgs.rethrowException(e);
        }
                
        PQInsertCommand.exec(id, idCommands, idData);
    }

    /**
     * Same as the full overload, with a generated field-definition id.
     */
    private void helper_createCommandAddField(String fileName, long idCommands, long idFieldDefs, FTF_FIELD field, int ordno) {
        
        helper_createCommandAddField(fileName, idCommands, idFieldDefs, null, field, ordno);
    }

    /**
     * Uses 1000 as the ordno.
     */
    private long helper_createFileRecord(Long keyId, long collectionId, String name, boolean bKey) {
        return helper_createFileRecord(keyId, collectionId, name, 1000, bKey);
    }
    
    /**
     * Stores name unchanged as both the file name and the key, with ordno 1000.
     */
    private long helper_createFileRecordWithoutNameConvertion(Long keyId, long collectionId, String name) {
        long res = TFile.PQInsertFile.exec(keyId,collectionId,name,1000);
        TFileKey.PQInsert.exec(res,collectionId,name);
        return res;
    }
    
    /**
     * When bKey is true, the file record gets the name produced by IFiletype.Helper.getNameFromKey
     * and the key record keeps the original string. When bKey is false, only the file record is
     * written, under name as given.
     */
    private long helper_createFileRecord(Long keyId, long collectionId, String name, int ordno, boolean bKey){    
        String localName = bKey?IFiletype.Helper.getNameFromKey(name):name;
        long res  = TFile.PQInsertFile.exec(keyId,collectionId,localName,ordno);
        if(bKey)
            TFileKey.PQInsert.exec(res,collectionId,name);
        return res;
    }
}
