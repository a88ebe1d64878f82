/*
 * Applies a batch of client operations that insert or update files under one parent file, under a
 * transaction write lock. processRequest resolves the parent and loads its data. For each
 * operation it resolves the target filetype, then runs the type, field, secret-level, flag and
 * access checks. It then writes the values, fires triggers and bus messages around the flush, runs
 * post-flush checks and invalidates the tree cache. The nested checker classes decide direct and
 * reference access rights and report refusals through handler callbacks that throw. The file being
 * processed is kept in a field so getProcessingData can expose it while triggers run; the parent
 * is flushed once at the end.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.evtanix.custom_fields.CFInfo;
import com.evtanix.custom_fields.ICustomFields;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.ac.AccessResolvers;
import com.beldevex.server.plugins.kernel.ac.ActualFileSecretLevelFactory;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.ac.ReferenceAccessRightsFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.IMessageBus;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.Err;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.ac.IReferenceAccessRights;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICollectionData;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.server.srvapi.filesystem.IFileModification;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.PKMsgFileChanged_POST_FLUSH;
import com.beldevex.server.srvapi.filesystem.PKMsgFileChanged_PRE_FLUSH;
import com.beldevex.server.srvapi.filesystem.PKMsgFileChanged_PRE_PROCESSING;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.ISimple;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;
import com.beldevex.utils.Utils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileModification implements IFileModification{

    /**
     * Limit on the length of the stored descr text. A value of this length or longer is rejected,
     * so 99999 characters pass and 100000 fail; the check runs only when the operation sends
     * descr.
     */
    private static final int DESC_FIELD_QUOTA = 100000;
    /**
     * Holds the id map read by getIdMap and getServerId. It is replaced at the start of every
     * processRequest, so the map reflects only the latest request.
     */
    private ModificationResponse m_response;
    /**
     * Data of the parent file named by the request. It is null until processRequest has loaded it.
     */
    private IFileData m_mainFileData;
    /**
     * Data given at construction. This class only returns it from getInitiatingData and never
     * changes it.
     */
    private IFileData m_initiatingData;
    /**
     * File data of the operation now being processed. It is set for each operation and reset to
     * null after it, so it is non-null only during an operation.
     */
    private IFileData m_processingData; 
    
    /**
     * The two default names are added to the static classifierExceptions list once, when the class is loaded.
     */
    public FileModification(IFileData initiatingData){
        // Creating the response here lets getIdMap and getServerId answer with an empty map before
        // any request is processed.
        m_response = new ModificationResponse();
        m_initiatingData = initiatingData;
    }
    
    
    @Override
    public Map<String, Long> getIdMap() {
        return m_response.getIdMap();
    }
    
    @Override
    public IFileData getMainFileData() {
        return m_mainFileData;
    }
    
    @Override
    public long getServerId(String clientId) throws EFiles.EClientIdNotFound{
        // A missing client id, or one mapped to null, raises EClientIdNotFound with a ClientId
        // wrapper instead of returning a sentinel; the null check also keeps the unboxing on
        // return from failing.
        Long res = m_response.getIdMap().get(clientId);
        if (res==null){
            ClientId clId = new ClientId();
            clId.setClientId(clientId);
            throw new EFiles.EClientIdNotFound(clId);
        }
        return res;
    }


    @Override
    public ModificationResponse processRequest(ModificationRequest req) {
        IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
        // The lock is taken before the parent is resolved and before any check or write, so every
        // read and write below happens under it.
        gen.applyTransactionWriteLock();
        
        // When parentOf is given, the parent is derived from it and overwrites any parentId the
        // client sent. If queryParentsInfo returns null, the request's own parentId is kept.
        if(null != req.getParentOf()){
            IFileApi.ParentsInfo parentInfo = gen.queryParentsInfo(req.getParentOf());
            if(null != parentInfo){
                req.setParentId(parentInfo.getParentFileId());
            }
        }
        
        TFUtils.assertNotNull(req.getParentId(), "Could not not determine parentId");
        // Only the SYSTEM SID may modify children of the SYSTEM_PERMISSION parent; every other
        // user is refused before anything is loaded.
        if(req.getParentId() == SrvApiConsts.ReservedKeys.SYSTEM_PERMISSION.getKey()) {
            if(SrvApiAlgs.getICurrentUser().getCurrentUserSID() != SrvApiConsts.ReservedKeys.SYSTEM.getKey()) {
                throw new EFiles.ESystemPermissionsModificationProhibited();
            }
        }

        m_response = new ModificationResponse();

        IFileDataFactory fileDataFactory = SrvApiAlgs.getIFileDataFactory();

        // The parent is loaded with this object as context. Its transaction row's changed mark is
        // cleared so only changes made from here on, such as the modifier stamp below, mark it.
        m_mainFileData = fileDataFactory.getExisting(this, null, req.getParentId(), null);
        m_mainFileData.getTransactionRow().setChanged(false);

        ICurrentUser currentUser = SrvApiAlgs.getICurrentUser();

        // One timestamp and one user id are taken for the whole request, so every operation in a
        // batch gets the same created and modified time.
        long currentTime = ApiAlgs.getITime().currentTimeMillis();
        long usrId = currentUser.getCurrentUserID();

        for(Operation op : req.getOps()){

            // A null custom-field map is replaced with an empty one, so the later loops and
            // checkCustomFields need no null handling.
            if(null == op.getCustomFields()) {
                op.setCustomFields(new HashMap<String, Object>());
            }

            // The target type comes from the operation's target name, or, when target is null,
            // from the collection type of the existing file with that id.
            IFiletype targetFiletype = getTargetFiletype(op.getId(), op.getTarget());

            checkCompatibleType(m_mainFileData.getFiletype(), targetFiletype);

            // Every prop name is resolved through getField before anything is written; the result
            // is discarded, so the call only serves as a lookup that must succeed.
            checkFields(targetFiletype,op.getProps().keySet());
            Map<String, CFInfo> cfInfos = checkCustomFields(req.getParentId(), op);

            Object id = null;
            boolean bInsertOp;
            long secretLevelId;
            // A null id or a ClientId means insert. The new id is the explicit id prop (cast to
            // Long) or, failing that, the client id string. The secret level is checked on the
            // parent because the new file does not exist yet. Example: op id ClientId "c1" and no
            // id prop gives id "c1", insert, secretLevelId = parentId. Otherwise the op id is the
            // server id of an existing file and is checked itself.
            if(null == op.getId() || op.getId() instanceof ClientId){
                id = (Long)op.getProps().get(TFile.id.getName());
                if(null==id && op.getId() instanceof ClientId){
                    id = ((ClientId)op.getId()).getClientId(); 
                }
                bInsertOp = true;
                secretLevelId = req.getParentId();
            }else{
                id = (Long)op.getId();
                bInsertOp = false;
                secretLevelId = (Long)id;
            }
            
            checkSecretLevel(secretLevelId, currentUser.getCurrentUserSID());
            // The flag checks run before any file data is loaded or created, so a denied operation
            // leaves no partial state.
            checkPreModificationFlags(targetFiletype, currentUser.getCurrentUserSID(), op, bInsertOp);

            // The parent gets a modifier stamp for inner types extending FTFile. The FF_REVERT
            // flag flips that choice through XOR. Example: an inner FTFile type with the flag gets
            // no stamp, while a non-inner type with the flag does.
            boolean modifyParent = IFiletype.ExtensionMode.INNER_TYPE.equals(targetFiletype.getExtensionMode()) 
                && targetFiletype.getExtendeeName().equals(FTFile.class.getName());
            modifyParent ^= targetFiletype.containsFlag(IFiletype.FF_REVERT_DEFAULT_PARENT_MODIFICATION_STRATEGY);
            if(modifyParent){
                m_mainFileData.setFieldData(TFile.modifier, usrId);
                m_mainFileData.setFieldData(TFile.modified, currentTime);
            }

            // The collection of this filetype under the parent is stamped on every operation,
            // whether insert or update.
            ICollectionData collection = fileDataFactory.getCollectionData(req.getParentId(), targetFiletype.getId());
            collection.setModifier(usrId);
            collection.setModified(currentTime);
            
            // For inserts this stays true. For updates it becomes false when update rights came
            // only from an access resolver, and then the per-field permission checks below are
            // skipped.
            boolean bCheckFieldPerm = true;
            if(bInsertOp){              
                checkInsertPermission(req.getParentId(), targetFiletype, currentUser.getCurrentUserSID(), op);
                // New data is created only after insert permission passes. Owner, creator and
                // modifier are set to the current user, and the shared timestamp is used for
                // created and modified.
                m_processingData = fileDataFactory.getNew(this, collection, id, null );

                m_processingData.setFieldData(TFile.owner, usrId);
                m_processingData.setFieldData(TFile.creator, usrId);
                m_processingData.setFieldData(TFile.modifier, usrId);

                m_processingData.setFieldData(TFile.created, currentTime);
                m_processingData.setFieldData(TFile.modified, currentTime);

                // Defaults are applied before the operation's props are written in the loop below,
                // so a sent value is written after the default.
                setDefaultValues(m_processingData, op.getProps());

                // Each insert grows the collection size by one.
                collection.changeSize(1);
            }else{
                TFUtils.assertNotNull(id, "id is null");
                if(id!=null)
                    m_processingData = fileDataFactory.getExisting(this, collection, (Long)id, null);
                // The existing data is loaded before the update check, because reference access
                // compares its stored fields with the user's SID.
                bCheckFieldPerm = !checkUpdatePermission(m_processingData, req.getParentId(), targetFiletype, currentUser.getCurrentUserSID(), op);

                m_processingData.setFieldData(TFile.modifier, usrId);
                m_processingData.setFieldData(TFile.modified, currentTime);
            }

            // Field permissions are checked after loading and before any prop is written, so
            // reference checks on update see the stored values rather than the incoming ones.
            checkSetFieldsPermission(m_processingData, req.getParentId(), targetFiletype, currentUser.getCurrentUserSID(), op.getProps().keySet(), bInsertOp, bCheckFieldPerm);
            
            // Custom-field access is checked at secretLevelId: the parent for inserts, the file
            // itself for updates.
            checkCustomFieldsPermission(secretLevelId, targetFiletype, currentUser.getCurrentUserSID(), cfInfos);    

            // Every value passes through its field's filterInput before being stored. Custom
            // fields use their CFInfo definition, which exists for each name because
            // checkCustomFields has already rejected unknown ones.
            for(Map.Entry<String, Object> entry : op.getProps().entrySet()){
                IField field = targetFiletype.getField(entry.getKey());
                Object v = field.filterInput(entry.getValue());
                m_processingData.setFieldData(entry.getKey(), v);
            }

            for(Map.Entry<String, Object> entry : op.getCustomFields().entrySet()){
                IField field = cfInfos.get(entry.getKey()).def;
                Object v = field.filterInput(entry.getValue());
                m_processingData.customFields().setFieldData(entry.getKey(), v);
            }

            IFileTriggers ftt = (IFileTriggers)ApiStack.getInterface(IFileTriggers.class);

            // The operation is pushed onto the ApiStack and the SID is switched to SYSTEM, so
            // triggers and listeners can reach the current Operation and run with system rights.
            // The finally block pops both again even when a check throws.
            Api api = new Api();
            api.setIntfImplementor(Operation.class, op);
            ApiStack.pushApi(api);
            currentUser.getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
            try{
                IMessageBus mbus = (IMessageBus) ApiStack.getInterface(IMessageBus.class);

                // The quota is checked on the stored value after filterInput, and only when descr
                // is among the sent props.
                for (String fName : op.getProps().keySet()) {
                    if (fName.equals(TFile.descr.getName())) {
                        CLOBValue v = (CLOBValue) m_processingData.getFieldData(TFile.descr);
                        if (null != v && v.getValue().length() >= DESC_FIELD_QUOTA)
                            throw new IllegalArgumentException("Text is too big");
                    }
                }

                // The order matters. PRE_PROCESSING handlers run before checkMustHaveValue, so
                // they can still fill required fields. A new collection is flushed before the
                // file. The after-modification checks run after the flush and POST_FLUSH, so they
                // see the written row.
                ftt.fireTriggers(m_processingData.getFiletype(), IFileTriggers.Loc.PRE_PROCESSING, m_processingData, bInsertOp);
                mbus.publish(new PKMsgFileChanged_PRE_PROCESSING(m_processingData, bInsertOp));
                
                checkMustHaveValue(bInsertOp, m_processingData);

                ftt.fireTriggers(m_processingData.getFiletype(), IFileTriggers.Loc.PRE_FLUSH, m_processingData, bInsertOp);
                mbus.publish(new PKMsgFileChanged_PRE_FLUSH(m_processingData, bInsertOp));

                if (collection.isNew())
                    collection.flush();
                m_processingData.flush();

                ftt.fireTriggers(m_processingData.getFiletype(), IFileTriggers.Loc.POST_FLUSH, m_processingData, bInsertOp);
                mbus.publish(new PKMsgFileChanged_POST_FLUSH(m_processingData, bInsertOp));

                checkAfterModificationFlags(req.getParentId(), m_processingData);
            }finally{
                currentUser.getUserStack().popUser();
                ApiStack.popApi();
            }

            long invalidatedNodeId;
            // With FF_AFFECTS_PARENT_TREE_CACHE the parent's node is invalidated; otherwise the
            // processed file's node is.
            if(targetFiletype.containsFlag(IFiletype.FF_AFFECTS_PARENT_TREE_CACHE)){
                invalidatedNodeId = (Long)m_mainFileData.getFieldData(TFile.id);                  
            }else{
                invalidatedNodeId = (Long)m_processingData.getFieldData(TFile.id);
            }
           
            SrvApiAlgs.getIFDFactory().ivalidateCache(invalidatedNodeId);
            
            // Cleared so getProcessingData returns null between operations and after the request.
            m_processingData = null;
        }
        // The parent is flushed once, after all operations, rather than once per operation.
        serialize();
        return m_response;
    }

    /**
     * UPDATE access for all requested custom fields is queried in one call. Any entry that is not
     * exactly true, whether false or null, throws for that field.
     */
    private void checkCustomFieldsPermission(Long parentId, IFiletype targetFiletype, long currentUserSID,
            Map<String, CFInfo> cfInfos) {
        ICustomFields cf = (ICustomFields)ApiStack.getInterface(ICustomFields.class);
        Consts.AccessType at = Consts.AccessType.UPDATE;
        Map<String, Boolean> acc = cf.queryAccess(currentUserSID, parentId, targetFiletype, at, cfInfos);
        for(String field: acc.keySet()){
            if(!TFUtils.equals(true, acc.get(field))){
                throw new Err.ENoCustomFieldAccess(parentId, targetFiletype, field, at);
            }
        }
    }
    
    /**
     * Definitions are looked up relative to the parent, and the first requested name without a
     * definition throws ECustomFieldNotFound. The returned map is used later both for filtering
     * values and for the permission check.
     */
    private Map<String, CFInfo> checkCustomFields(Long parentId, Operation op) {
        if(null==op.getCustomFields())
            return new HashMap<String, CFInfo>();
        
        ICustomFields cf = (ICustomFields)ApiStack.getInterface(ICustomFields.class);
        Map<String, CFInfo> res = cf.queryFieldsInfo(parentId, op.getCustomFields().keySet());
        for(String fieldName: op.getCustomFields().keySet()){
            if(null == res.get(fieldName))
                throw new EFiles.ECustomFieldNotFound(fieldName);
        }
        return res;
    }

    /**
     * Skipped for the SYSTEM SID. Otherwise the file's secret level and the user's access level
     * are read from the tree node of id and compared by checkFileSL.
     */
    private void checkSecretLevel(long id, long userSID) {
        if(userSID!=SrvApiConsts.ReservedKeys.SYSTEM.getKey()) {
            ITreeCache.ITreeNode node = SrvApiAlgs.getITreeCache().getNode(id);
            IActualUserAccessLevel usl = (IActualUserAccessLevel) node.getNodeItem(IActualUserAccessLevel.class, 0).getInterface();
            IActualFileSecretLevel fsl = (IActualFileSecretLevel) node.getNodeItem(IActualFileSecretLevel.class, 0).getInterface();
            ActualFileSecretLevelFactory.checkFileSL(fsl.getValue(), usl.getValue(userSID));
        }
    }

    /**
     * On insert every field of the filetype is checked; on update only the changed fields are,
     * through an adapter that maps changed names to IField. An empty string in a simple string
     * field is first turned into null, so "" counts as missing. Example: name "" on a must-have
     * string field becomes null and raises EFieldMustHaveValue.
     */
    private void checkMustHaveValue(boolean bInsertOp, final IFileData opData) {
        
        Iterator<IField> iUpdatedFields;
        if(bInsertOp)
            iUpdatedFields = opData.getFiletype().getFields().iterator();
        else 
            iUpdatedFields = new Iterator<IField>() {
                Iterator<String> changedFields = opData.getChangedFields().iterator();
                @Override
                public boolean hasNext() {
                    return changedFields.hasNext();
                }
                @Override
                public IField next() {
                    return opData.getFiletype().getField(changedFields.next());
                }
                @Override
                public void remove() {
                }
            };
        
        while(iUpdatedFields.hasNext()){
            IField field = iUpdatedFields.next();
            if(field instanceof ISimple) {
                TableDef.FieldDef fd = ((ISimple)field).getFieldDef();
                if(TableDef.FieldDef.isStringType(fd.getType())){
                    Object value = opData.getFieldData(field);
                    if("".equals(value))
                        opData.setFieldData(field, null);
                }
            }
            if(field.getMustHaveValue()){
                Object value = opData.getFieldData(field);
                if(null == value){
                    throw new EFiles.EFieldMustHaveValue(opData.getFiletype(), field);
                }
            }
        }
    }
    
    /**
     * Names of filetypes excluded from the classifier key uniqueness check. The list is static and
     * mutable, so it is shared by every instance; the static block adds two names once, at class
     * load.
     */
    public static List<String> classifierExceptions = new ArrayList<String>();

    static {
        classifierExceptions.add(FTFiletype.FTTrigger.class.getName());
        classifierExceptions.add(FTFiletype.FTTableDef.FTFieldDef.class.getName());
    }

    /**
     * Runs after the flush, so the key count includes the row just written; a count above one
     * means another row of the filetype has the same uppercased key. Only classifier or
     * node-classifier types that are not excepted and have a non-null key are checked.
     */
    private void checkAfterModificationFlags(long parentId, IFileData opData) {
        IFiletype ft = opData.getFiletype();
        
        String key = (String) opData.getFieldData(TFileKey.key);
        if(null!= key && !classifierExceptions.contains(ft.getName())
                && (ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)||ft.containsFlag(IFiletype.FF_CLASSIFIER))){
            if(TFileKey.PQGetCountByName.exec(ft.getId(), key.toUpperCase()) > 1){
                throw new EFiles.EClassiferKeyDuplication(ft, key, parentId);
            }
        }
            
        // A state that is non-null and not -1 requires FF_CAN_BE_ACTIVATED. Example: state 0 on a
        // type without the flag throws, while state -1 passes.
        Short status = Utils.asShort(opData.getFieldData(TFile.state));
        if(null!=status && -1 != status && !ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)){
            throw new EFiles.EFileCanNotBeActivated(ft);
        }
        
        // The assignee is checked only when it changed in this operation and is non-null.
        if(opData.getChangedFields().contains(TFileWorkflow.assignee_id.getName())){
            Object assignee = opData.getFieldData(TFileWorkflow.assignee_id);
            if(null != assignee && !ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED)){
                throw new EFiles.EFileCanNotBeAssigned(ft);
            }
        }
        
        // Types that cannot be activated may not change any workflow field. The changed fields are
        // traced to the log before the exception is thrown.
        if(!ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)
                && containOneOf(opData.getChangedFields(), getTFileWFFields())){
            ApiAlgs.getLog(this).trace(opData.getChangedFields());
            throw new EFiles.EFileCanNotBeActivated(ft);
        }
    }
    
    /**
     * Returns true at the first element of col found in set; an empty col gives false.
     */
    private boolean containOneOf(Set<String> set, Collection<String> col){
        for(String e:col){
            if (set.contains(e))
                return true;
        }
        return false;
    }
    
    /**
     * Returns the names of FTFile's workflow table fields as a lazy view that reads each name
     * during iteration, or an empty list when that table is absent. remove does nothing.
     */
    private Collection<String> getTFileWFFields(){
        IFiletype.ITable tab = (IFiletype.ITable) Helper.getFiletype(FTFile.class).getTables().get(TFileWorkflow.class.getName());
        if(null==tab)
            return Collections.emptyList();
        final Collection<IField> fields = tab.getFields();
        return new AbstractCollection<String>() {
            @Override
            public Iterator<String> iterator() {
                final Iterator<IField> i = fields.iterator();
                return new Iterator<String>() {
                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }
                    @Override
                    public String next() {
                        return i.next().getName();
                    }
                    @Override
                    public void remove() {}
                };
            }
            @Override
            public int size() {
                return fields.size();
            }
        };
    }

    /**
     * The insert, update and delete flags are enforced only for non-SYSTEM users. Delete is
     * recognised as an is_active prop equal to Integer 0; through Integer.equals, a Long or Short
     * zero does not match.
     */
    private void checkPreModificationFlags(IFiletype ft, long userSID, Operation op, boolean bInsertOp) 
        throws EFiles.EFileCanNotBeInserted, EFiles.EFileCanNotBeUpdated, EFiles.EFileCanNotBeDeleted, EFiles.ENameFieldMustHaveValue {
        if(SrvApiConsts.ReservedKeys.SYSTEM.getKey() != userSID) {
            if(bInsertOp){
                if(ft.containsFlag(IFiletype.FF_INSERT_DENIED)){
                    throw new EFiles.EFileCanNotBeInserted(ft.getName());
                }           
            }else{
                if(ft.containsFlag(IFiletype.FF_UPDATE_DENIED)){
                    throw new EFiles.EFileCanNotBeUpdated(ft.getName());
                }
            }
            if(ft.containsFlag(IFiletype.FF_DELETE_DENIED) && Integer.valueOf(0).equals(op.getProps().get(TFile.is_active.getName()))){
                throw new EFiles.EFileCanNotBeDeleted(ft.getName());
            }
        }
        // For classifier types the name and key rules apply even to SYSTEM. On insert they are
        // checked whether or not the prop was sent; on update only when the prop is present.
        if(ft.containsFlag(IFiletype.FF_CLASSIFIER) || ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)){
            Object nameValue = op.getProps().get(TFile.name.getName());         
            if(Utils.isEmptyString((String)nameValue) && (bInsertOp ||!bInsertOp && op.getProps().containsKey(TFile.name.getName())) ){
                throw new EFiles.ENameFieldMustHaveValue(ft);
            }
            Object keyValue = op.getProps().get(TFileKey.key.getName());            
            if(Utils.isEmptyString((String)keyValue) && (bInsertOp ||!bInsertOp && op.getProps().containsKey(TFileKey.key.getName())) ){
                throw new EFiles.EKeyFieldMustHaveValue(ft);
            }
        }       
    }

    /**
     * Only fields still null and having a non-null default are touched. The default is applied
     * when the prop is absent or null, or when a simple string field is sent as "".
     */
    private void setDefaultValues(IFileData opData, Map<String, Object> props) {

        for(IField field : opData.getFiletype().getFields()){
            if(null==opData.getFieldData(field)){
                Object defaultValue = field.getDefaultValue();
                Object setValue = props.get(field.getName());
                if (null != defaultValue) {
                    if (null == setValue) {
                        opData.setFieldData(field, defaultValue);
                    }
                    if (field instanceof ISimple
                            && TableDef.FieldDef.isStringType(((ISimple) field)
                                    .getFieldDef().getType())
                            && "".equals(setValue)) {
                        opData.setFieldData(field, defaultValue);
                    }
                }
            }
        }
    }
    
    /**
     * Decides a direct access right for the user on a resource, either a filetype or a field,
     * under a parent. DENIED calls onDenied, any result other than ALLOWED calls onNone, and
     * ALLOWED calls nothing; handlers signal refusal by throwing.
     */
    public static class DirectAccessChecker{
        protected long parentId;
        protected long userSID;
        protected long resourceId;
        protected Consts.AccessType accType;
        protected long everyId;
        private IHandler handler;
        private IFiletype ft;

        public DirectAccessChecker(long parentId, long userSID, IFiletype ft, long resourceId, Consts.AccessType acc, IHandler handler){
            this.parentId = parentId;
            this.userSID = userSID;
            this.resourceId = resourceId;
            this.accType = acc;
            // When the resource is the filetype itself, the every-filetype key is used; for a
            // field, the every-field key is used. Either one goes into the rights key next to the
            // concrete resource.
            everyId = (ft.getId() == resourceId)? SrvApiConsts.ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey() : SrvApiConsts.ReservedKeys.EVERY_FIELD.getKey();
            this.handler = handler;
            this.ft = ft;
        }
        
        /**
         * Owners and Assignees groups, tried in this order as a fallback for inner FTFile types.
         */
        static final long[] DIRECT_ACC = new long[]{
            SrvApiConsts.Groups.Owners.id,
            SrvApiConsts.Groups.Assignees.id
        };
        public void run(){
            IDirectAccessRights.Access directAccess;
            // For inner FTFile types the user's own rights are read at the parent's parent node.
            // If those are NONE, each of Owners and Assignees that the user belongs to, by
            // expanded membership at the parent node, is tried there, stopping at the first
            // ALLOWED. Example: Owners gives NONE and Assignees gives ALLOWED, so the result is
            // ALLOWED.
            if(IFiletype.ExtensionMode.INNER_TYPE.equals(ft.getExtensionMode()) && ft.getExtendeeName().equals(FTFile.class.getName())) {
                ITreeCache.ITreeNode node = SrvApiAlgs.getITreeCache().getNode(parentId);
                ITreeCache.ITreeNode parentNode = node.getParentNode();
                directAccess = getDirectAccess(parentNode, new DirectAccessRightsFactory.Key(userSID, resourceId, everyId, accType));
                if(IDirectAccessRights.Access.NONE.equals(directAccess)){
                    IUserMembership um = (IUserMembership) node.getNodeItem(IUserMembership.class,userSID).getInterface();
                    Set<Long> membership = um.getExpandedMembership();
                    for(long dirAcc : DIRECT_ACC) {
                        if(membership.contains(dirAcc)) {
                            directAccess = getDirectAccess(node, new DirectAccessRightsFactory.Key(dirAcc, resourceId, everyId, accType));
                            if(IDirectAccessRights.Access.ALLOWED.equals(directAccess)) break;
                        }
                    }
                }
            } else {
                directAccess = getDirectAccess(parentId, new DirectAccessRightsFactory.Key(userSID, resourceId, everyId, accType));
            }
            
            if(IDirectAccessRights.Access.DENIED.equals(directAccess))
                handler.onDenied();
            else if(!IDirectAccessRights.Access.ALLOWED.equals(directAccess))
                handler.onNone();
            
        }

        private static IDirectAccessRights.Access getDirectAccess(long parentId, DirectAccessRightsFactory.Key key) {
            return getDirectAccess(SrvApiAlgs.getITreeCache().getNode(parentId), key);
        }
        
        /**
         * Reads the rights item stored in the tree node under the given key.
         */
        private static IDirectAccessRights.Access getDirectAccess(ITreeCache.ITreeNode node, DirectAccessRightsFactory.Key key) {
            IDirectAccessRights dr = (IDirectAccessRights) node.getNodeItem(IDirectAccessRights.class, key).getInterface();
            return dr.getAccess();
        }

        public interface IHandler{
            void onDenied();
            void onNone();
        }
    }
    
    /**
     * Adds a reference-access fallback when direct rights are NONE, while DENIED still goes
     * straight to onDenied. On insert it only asks whether the owner field grants access, since
     * the new file's owner is the current user. On update it compares the stored reference fields
     * with the user's SID.
     */
    static class RefAccessChecker extends DirectAccessChecker{
        public RefAccessChecker(IFiletype ft, long parentId, long userSID, final IFileData opData, Consts.AccessType acc, final IHandler handler, final boolean bInsert){
            this(ft, null, parentId, userSID, opData, acc, handler, bInsert); 
        }

        public RefAccessChecker(final IFiletype ft,final IField field, final long parentId, final long userSID,
                final IFileData opData, final Consts.AccessType acc, final IHandler handler, final boolean bInsert) {
            // The resource is the field when one is given, otherwise the filetype; the reference
            // key uses the same choice.
            super(parentId, userSID, ft, null==field? ft.getId(): field.getId(), acc, new DirectAccessChecker.IHandler(){
                @Override
                public void onDenied() {
                    handler.onDenied();
                }
                @Override
                public void onNone() {
                    ReferenceAccessRightsFactory.Key refKey = new ReferenceAccessRightsFactory.Key(ft.getId(), null==field? null: field.getId(), acc);
                    if(bInsert) {
                        if(!isRefAccessByOwner(parentId, refKey))
                            handler.onNoRefAccess();
                    } else {
                        if(!isReferenceAccess(parentId, ft, opData, userSID, refKey))
                            handler.onNoRefAccess();    
                    }
                }
            });
        }
        
        /**
         * Access is granted when any allowed reference field of the file holds the user's SID.
         * Example: allowed set {owner field}, owner 42 and SID 42 gives true.
         */
        private static boolean isReferenceAccess(long parentId, IFiletype ft,
                final IFileData opData, final long userSID,
                ReferenceAccessRightsFactory.Key key) {

            boolean bRefAllowed = false;
            for(Long refFieldId : getReferenceAccess(parentId, key)){
                IField field = ft.getField(refFieldId);
                Long refVal = (Long)opData.getFieldData(field);
                if(null!=refVal && refVal==userSID){
                    bRefAllowed = true;
                    break;
                }
            }
            
            return bRefAllowed;
        }

        /**
         * True when the owner field of FTFile is among the fields allowed at the parent node.
         */
        public static boolean isRefAccessByOwner(long parentId, ReferenceAccessRightsFactory.Key key) {
            return getReferenceAccess(parentId, key).contains(Helper.getFieldId(FTFile.class, TFile.owner.getName()));
        }

        private static Set<Long> getReferenceAccess(long parentId, ReferenceAccessRightsFactory.Key key) {
            IReferenceAccessRights ra = (IReferenceAccessRights)SrvApiAlgs.getITreeCache().getNode(parentId).getNodeItem(IReferenceAccessRights.class, key).getInterface();
            return ra.getAllowedFieldIds();
        }
        
        interface IHandler{
            void onDenied();
            void onNoRefAccess();
        }
    }
    
    /**
     * Concrete checkers used by the permission checks. FieldSetHandler turns DENIED into
     * EFieldSetDenied, and turns NONE or no reference access into ENoFieldSetPermission.
     */
    public static class AccHelper{
        static class FieldSetHandler 
            implements DirectAccessChecker.IHandler, RefAccessChecker.IHandler{
            private IFiletype ft;
            private IField field;
            private long parentId;
    
            public FieldSetHandler(IFiletype ft, IField field, long parentId){
                this.ft = ft;
                this.field = field;
                this.parentId = parentId;
            }
            
            @Override
            public void onDenied() {
                throw new Err.EFieldSetDenied(ft, field, parentId);
            }
            @Override
            public void onNone() {
                throw new Err.ENoFieldSetPermission(ft, field, parentId);
            }
            @Override
            public void onNoRefAccess() {
                throw new Err.ENoFieldSetPermission(ft, field, parentId);
            }       
    
        }
        
        /**
         * Checks INSERT on the filetype. DENIED throws, and NONE falls back to the access
         * resolvers before throwing.
         */
        static class OnInsert extends DirectAccessChecker{
            public OnInsert(final IFiletype ft, final long parentId, final long userSID, final Operation op) {
                this(ft, parentId, userSID, new IHandler(){
                    @Override
                    public void onDenied() {
                        throw new Err.ENoCollectionInsertPermission(ft, parentId);
                    }
                    @Override
                    public void onNone() {
                        // let's try to call access resolvers
                        if (!AccessResolvers.canBeInserted(parentId, ft, userSID, op)) 
                            throw new Err.ENoCollectionInsertPermission(ft, parentId);
                    }
                });    
            }
            public OnInsert(final IFiletype ft, final long parentId, final long userSID, IHandler handler){
                super(parentId, userSID, ft, ft.getId(), Consts.AccessType.INSERT, handler);
            }
        }
        
        /**
         * Checks UPDATE on a single field with direct rights only, without the reference fallback.
         */
        static class OnInsertField extends DirectAccessChecker{
            public OnInsertField(final IFiletype ft, final long parentId, final long userSID, IField field){
                super(parentId, userSID, ft, field.getId(), Consts.AccessType.UPDATE, new FieldSetHandler(ft, field, parentId));
            }
        }
        
        public static class OnUpdateField extends RefAccessChecker{
            public OnUpdateField(IFiletype ft, long parentId, long userSID, IField field, IFileData opData, boolean bInsert) {
                super(ft, field, parentId, userSID, opData, Consts.AccessType.UPDATE, new FieldSetHandler(ft, field, parentId),bInsert);
            }
        }
        
        static class OnUpdateCollection extends RefAccessChecker{
                boolean bAllowedByResolver = false;
            public OnUpdateCollection(IFiletype ft, long parentId, long userSID, IFileData opData, Operation op, IHandler handler) {
                super(ft, parentId, userSID, opData, Consts.AccessType.UPDATE,handler, false);
            }
                /**
                 * Records whether the resolver granted the update, which checkUpdatePermission
                 * returns. The flag can only become true when direct rights were NONE and
                 * reference access failed.
                 */
                static class AccResolverHandler implements IHandler{
                    private IFiletype m_ft;
                    private long m_parentId;
                    private Operation m_op;
                    private boolean m_bAllowedByResolver = false;
                    
                    public AccResolverHandler(IFiletype ft, long parentId, Operation op) {
                        m_ft = ft;
                        m_parentId = parentId;
                        m_op = op;
                    }
    
                    @Override
                    public void onDenied() {
                        throw new Err.ECollectionUpdateDenied(m_ft, m_parentId);
                    }

                    @Override
                    public void onNoRefAccess() {
                        m_bAllowedByResolver = AccessResolvers.isAllowedForUpdate(m_parentId, m_op);
                        if (!m_bAllowedByResolver)
                            throw new Err.ENoCollectionUpdatePermission(m_ft, m_parentId);
                    }
                    public boolean isAllowedByResolver() {
                        return m_bAllowedByResolver;
                    }
                }
        }
        
        /**
         * A change to is_active is checked as REDO_TREE on the filetype, and a failure is reported
         * against the is_active field.
         */
        static class OnDelete extends RefAccessChecker{
            public OnDelete(IFiletype ft, long parentId, long userSID, final IFileData opData, boolean bInsert) {
                super(ft, parentId, userSID, opData, Consts.AccessType.REDO_TREE, new FieldSetHandler(ft, ft.getField(TFile.is_active.getName()), parentId), bInsert);
            }
        }
        /**
         * The field is passed only to the handler for reporting, so the SET_ND right is checked on
         * the filetype, not on the field.
         */
        static class OnSetND extends RefAccessChecker{
            public OnSetND(IFiletype ft, long parentId, long userSID, IField field, IFileData opData, boolean bInsert) {
                super(ft, parentId, userSID, opData, Consts.AccessType.SET_ND, new FieldSetHandler(ft, field, parentId), bInsert);
            }
        }
        static class OnSetOrdno extends RefAccessChecker{
            public OnSetOrdno(IFiletype ft, long parentId, long userSID, final IFileData opData, boolean bInsert) {
                super(ft, parentId, userSID, opData, Consts.AccessType.SET_ORDNO, new FieldSetHandler(ft, ft.getField(TFile.ordno.getName()), parentId), bInsert);
            }
        }
        
        
        /**
         * Checks REDO_TREE on the filetype. Both DENIED and NONE throw ENoREDOTreeForMove, which
         * carries the parent's name read for the message.
         */
        public static class OnMove extends DirectAccessChecker{
            public OnMove(final IFiletype ft, long parentId, long userSID){
                super(parentId, userSID, ft, ft.getId(), Consts.AccessType.REDO_TREE, new IHandler() {
                    @Override
                    public void onDenied() {
                        accessDenied();
                    }
                    @Override
                    public void onNone() {
                        accessDenied();
                    }

                    void accessDenied() {
                        //get parent name to report
                        IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class); 
                        String parentName = (String)gen.getFileFields(parentId, TFile.name)[0];
                        throw new EFiles.ENoREDOTreeForMove(parentId, parentName, ft);
                    }
                                
                });
            }
        }
    }

    /**
     * Write-denied fields are refused for non-SYSTEM users even when bCheckFieldPerm is false. The
     * access checks themselves have no SYSTEM bypass and are chosen by field name: is_active, then
     * name/descr/key, then ordno, then all others.
     */
    private void checkSetFieldsPermission(IFileData opData,
            long parentId, IFiletype ft, long userSID, Set<String> fields, boolean bInsert, boolean bCheckFieldPerm) throws Err.EFieldSetDenied, Err.ENoFieldSetPermission {
        
        for(String fName : fields){
            IField field = ft.getField(fName);

            if(userSID != SrvApiConsts.ReservedKeys.SYSTEM.getKey() && field.isWriteDenied()) {
                throw new EFiles.EFieldCanNotBeWritten(ft, field);
            }
            if(bCheckFieldPerm) {
                if(field.getName().equals(TFile.is_active.getName())){
                    new AccHelper.OnDelete(ft, parentId, userSID, opData, bInsert).run();
                }else if(field.getName().equals(TFile.name.getName())
                        || field.getName().equals(TFile.descr.getName())
                        || field.getName().equals(TFileKey.key.getName())){
                    new AccHelper.OnSetND(ft, parentId, userSID, field, opData, bInsert).run();
                }else if(field.getName().equals(TFile.ordno.getName())){
                    new AccHelper.OnSetOrdno(ft, parentId, userSID, opData, bInsert).run();
                }else{
                    new AccHelper.OnUpdateField(ft, parentId, userSID, field, opData, bInsert).run();
                }
            }
        }
    }

    /**
     * Returns true only when the update was granted by an access resolver; processRequest then
     * skips the field checks.
     */
    private boolean checkUpdatePermission(IFileData opData, long parentId, IFiletype ft,
            long userSID, Operation op) 
            throws Err.ECollectionUpdateDenied, Err.ENoCollectionUpdatePermission {
        
        AccHelper.OnUpdateCollection.AccResolverHandler h = new AccHelper.OnUpdateCollection.AccResolverHandler(ft, parentId, op);
        AccHelper.OnUpdateCollection onUpdCol = new AccHelper.OnUpdateCollection(ft, parentId, userSID, opData, op, h);
        onUpdCol.run();
        return h.isAllowedByResolver();
    }

    private void checkInsertPermission(long parentId, IFiletype ft,
            long userSID, Operation op) throws Err.ENoCollectionInsertPermission {
        new AccHelper.OnInsert(ft, parentId, userSID, op).run();
    }

    private void checkFields(IFiletype targetFiletype,
            Set<String> modifiedFields) {
        for(String fName: modifiedFields){
            targetFiletype.getField(fName);
        }
    }

    /**
     * Types with no extendee always pass. Otherwise the type must be INNER_TYPE and extend either
     * the parent's filetype or FTFile, for example an inner type extending the parent's type name.
     */
    static public void checkCompatibleType(IFiletype parentFiletype,
            IFiletype targetFiletype) {
        if (targetFiletype.getExtendeeName() != null && !(targetFiletype.getExtensionMode().equals(IFiletype.ExtensionMode.INNER_TYPE) 
                && (targetFiletype.getExtendeeName().equals(parentFiletype.getName())
                || targetFiletype.getExtendeeName().equals(FTFile.class.getName())))) {
            throw new EFiles.ETargetTypeIsNotCompatibleWithParent(targetFiletype, parentFiletype);
        }
    }

    /**
     * A null target requires a Long id and takes the collection type of that existing file. A
     * String target is looked up by name, and any other target type throws.
     */
    private IFiletype getTargetFiletype(Object id, Object target) {
        IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
        IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
        
        if(target == null){
            TFUtils.assertTrue(id instanceof Long, "Id must be of Long type");
            IFileApi.ParentsInfo pi = gen.getParentsInfo((Long)id);
            return meta.getFiletype(pi.getCollectionType());
        }
        
        if(!(target instanceof String))
            throw new EFiles.ETtargetParamIsOfUnknownType(target);
        
        String targetFiletypeName = (String)target;
        return meta.getFiletype(targetFiletypeName);
    }


    /**
     * Flushes the parent after all operations and invalidates the flat-cache node of the parent's
     * id.
     */
    public void serialize() {

        m_mainFileData.flush();

        invalidateFlatCache(SrvApiAlgs.getIFlatCache(), m_mainFileData);
    }
    
    private void invalidateFlatCache(IFlatCache flatCache, IFileData fileData){
        flatCache.invalidateNode((Long)fileData.getFieldData(TFile.id));
    }


    @Override
    public IFileData getInitiatingData() {
        return m_initiatingData;
    }


    @Override
    public IFileData getProcessingData() {
        return m_processingData;
    }


    /**
     * Lets subclasses replace the data that getProcessingData reports.
     */
    protected void setProcessingData(IFileData data) {
        m_processingData = data;
    }
}
