/*
 * Defines the move record filetype, together with the trigger that carries out a move when such a
 * record is inserted. Inserting a row fires MoveTrigger before the insert. The trigger checks the
 * source type's flags, the destination's type compatibility, move rights at both ends, that the
 * item is not moved under itself, and whether the type change is allowed. It then grows the
 * destination collection and shrinks the source one, rewrites parent_id in every table of the old
 * and new types, and adjusts workflow columns and my-issues records. Finally it invalidates
 * caches, fills the old-parent and old-type columns and queues a FileMoved event.
 */
package com.beldevex.server.plugins.kernel.files;

import com.evtanix.wfp.TMyIssuesEntries;
import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPApiStateStatusInfo;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.IQTable;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.QTable;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.filesystem.FileModification;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ISOQuery;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICollectionData;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.flatviews.FlatViewTreeModification;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FTMove extends DBOFiletype{

    /**
     * History display getter that turns a Long id into the text IGeneral.getName returns for it;
     * any other value type yields null.
     */
    static class DVG_REFTOFILETYPE extends Filetype.DisplayValueGetter {
        
        /**
         * Looked up from ApiStack once, when the getter is created.
         */
        IFileApi.IGeneral m_gen = ApiStack.getInterface(IFileApi.IGeneral.class);

        @Override
        public Object getNotNullDisplayValue(Object srcValue) {
            
            if (!(srcValue instanceof Long)) return null;
            
            final Long id = (Long)srcValue;
            
            final String res = m_gen.getName(id);
            
            return res;
        }
    }
    
    /**
     * History display getter that turns a Long id into the path computed by a PathCalculator from
     * pathToFirstProjectCalc; any other value type yields null.
     */
    static class DVG_REFTOPATH extends Filetype.DisplayValueGetter {

        PathCalculator m_pc = PathCalculator.pathToFirstProjectCalc();
        IFileApi.IGeneral m_gen = ApiStack.getInterface(IFileApi.IGeneral.class);

        @Override
        public Object getNotNullDisplayValue(Object srcValue) {

            if (!(srcValue instanceof Long)) return null;
            
            final Long id = (Long)srcValue;
            
            final String res = m_pc.getPath(id);

            return res;
        }
    }    

    
    /**
     * Long column whose history display is a path rather than the raw id; each call to the getter
     * method returns a new DVG_REFTOPATH.
     */
    public static class FTF_REFTOPATH extends FTF_LONG {
        public FTF_REFTOPATH(String name) {
            super(name);
        }
        
        @Override
        public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter() {
            return new DVG_REFTOPATH();
        }
    }    

    /**
     * Long column whose history display is the filetype's name rather than its id; each call to
     * the getter method returns a new DVG_REFTOFILETYPE.
     */
    public static class FTF_REFTOFILETYPE extends FTF_LONG {
        public FTF_REFTOFILETYPE(String name) {
            super(name);
        }
        
        @Override
        public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter() {
            return new DVG_REFTOFILETYPE();
        }
    }    

    
    /**
     * Empty class used only as the table key in the addColumn calls of the constructor.
     */
    public static class TMove {
        
    }
    
    /**
     * Column descriptors of a move record; the FieldDef constants below carry the same names and
     * are what the trigger reads and writes.
     */
    public static final FTF_REFTOFILETYPE f_new_filetype_id = new FTF_REFTOFILETYPE("new_filetype_id") ;
    public static final FTF_REFTOPATH f_new_parent_id = new FTF_REFTOPATH("new_parent_id") ;
    
    public static final FTF_REFTOFILETYPE f_old_filetype_id = new FTF_REFTOFILETYPE("old_filetype_id");
    public static final FTF_REFTOPATH f_old_parent_id = new FTF_REFTOPATH("old_parent_id");
    
    public static final FTF_LONG f_record_id = new FTF_LONG("record_id");

    static {
        // The caller must supply the record and the new parent; the old parent and old type are
        // written by the trigger, and both are marked read-denied.
        f_new_parent_id.setMustHaveValue(true);
        f_old_filetype_id.setIsReadDenied(true);

        f_old_parent_id.setIsReadDenied(true);
        f_old_parent_id.setMustHaveValue(true);

        f_record_id.setMustHaveValue(true);
    }
    
    /**
     * Reference field definitions through which MoveTrigger reads and writes the row's IFileData.
     */
    public static final TableDef.FieldDef recordId = TFile.createRefField("record_id");
    public static final TableDef.FieldDef newParentId = TFile.createRefField("new_parent_id");
    public static final TableDef.FieldDef oldParentId = TFile.createRefField("old_parent_id");
    public static final TableDef.FieldDef newFiletypeId = TFile.createRefField("new_filetype_id");
    public static final TableDef.FieldDef oldFiletypeId = TFile.createRefField("old_filetype_id");

    
    /**
     * Registered only for BEFORE_INSERT, so inserting a move row is what performs the move; any
     * exception thrown here rejects it.
     */
    static public class MoveTrigger  extends FileRowTrigger {

        public MoveTrigger() {
            super(FTMove.class
                    ,EnumSet.of(IFiletype.RowTriggerEventType.BEFORE_INSERT)
            );
        }
        
        
        @Override
        public void execute(IFileData data, IFiletype.RowTriggerEventType ev){
            
            // Unboxing to long throws NullPointerException if created, record_id or new_parent_id
            // is absent from the row.
            long time = (Long)data.getFieldData(TFile.created);
            long recId = (Long)data.getFieldData(recordId);
            long parentId = (Long)data.getFieldData(newParentId);
            
            final IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
            final IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
            
            // информация об источнике
            final IFileApi.ParentsInfo oldParentsInfo = gen.getParentsInfo(recId);
            
            
            // ft is the filetype of the collection that currently holds the record.
            final IFiletype ft = meta.getFiletype(oldParentsInfo
                    .getCollectionType());
            
            // Stays null unless new_filetype_id was changed in this row and differs from the
            // current type; when the ids match it is reset to null, so the move is then treated as
            // one without a type change.
            Long newColTypeId = null;
            
            // если меняется тип элемента при перемещении
            if (data.getChangedFields().contains(newFiletypeId.getName())) {
                newColTypeId = (Long)data.getFieldData(newFiletypeId);
                if (ft.getId() == newColTypeId) {
                    newColTypeId = null;
                }
            }
            
            final long userId = SrvApiAlgs.getICurrentUser()
                            .getCurrentUserID();
            
            
            // тип с которым работаем в процессе
            final IFiletype newFT;
            if (null == newColTypeId) {
                newFT = ft;
            } else {
                newFT = meta.getFiletype(newColTypeId);
            }

            
            // A source type flagged insert-denied or delete-denied cannot be moved at all; this
            // check runs before any rights check.
            checkFlags(ft);

            // The collection type of the new parent must accept newFT, which is the type the item
            // will have after the move.
            IFiletype parentFiletype = meta.getFiletype(gen.getParentsInfo(parentId).getCollectionType());
            FileModification.checkCompatibleType(parentFiletype, newFT);
            
            
            // проверяем права на перемещение в источнике
            checkRedoAllowed(userId, oldParentsInfo.getParentFileId(), ft);

            // проверяем права на перемещение в приемнике
            checkRedoAllowed(userId, parentId, newFT);
            
            // проверяем что не вставляем владельца в самого себя
            checkNewParent(SrvApiAlgs.getITreeCache().getNode(parentId), recId);
            
            // проверяем допустимость смены типа
            checkChangeFiletype(ft, newFT);
            
            
            
            // обновляем данные по приемнику
            final IFileDataFactory fdf = SrvApiAlgs.getIFDFactory();
            // Destination collection for (new parent, new type): its size grows by one and its
            // modified time becomes the row's created time. A newly made collection gets a
            // modifier and is flushed here, before its id is read.
            ICollectionData cd = fdf.getCollectionData(parentId, newFT.getId());
            cd.changeSize(1);
            cd.setModified(time);
            
            if (cd.isNew()) {
                cd.setModifier(userId);
                cd.flush();
            }

            // This id becomes parent_id in every table the record has rows in.
            final long newColId = cd.getId();
            
            
            // Both maps go from a table class name to column values: fileUpds become UPDATEs of
            // existing rows, fileInss become INSERTs of new rows, and both are written by
            // flushFileUpdates.
            Map<String,Map<String, Object>> fileUpds = new HashMap<String,Map<String, Object>>();
            Map<String,Map<String, Object>> fileInss = new HashMap<String, Map<String, Object>>();
            
            // The union of the old and new types' tables, so each gets parent_id = newColId. The
            // workflow branches below fetch the TFileWorkflow and TFile maps by class name and
            // rely on those tables being in this union.
            final Set<String> tabNames = new HashSet<String>(ft.getTables().keySet());
            tabNames.addAll(newFT.getTables().keySet());
            for (String tabName : tabNames) {
                final HashMap<String, Object> m = new HashMap<String, Object>();
                m.put(TBase.parent_id.getName(), newColId);
                fileUpds.put(tabName, m);
            }
            
            final IWFPApi wfpApi = ApiStack.getInterface(IWFPApi.class);
            // The record's my-issues entries are cleared before its status can change; the
            // returned previous entries are reused only when the destination can be activated.
            final TMyIssuesEntries.PrevMIE prevEntries = wfpApi.clearMyIssuesRecords(recId);
            
            // если переносим в папку без вкладки ведения
            if (ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED) 
                    && !newFT.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) {
                
                // Moving from an activatable type to a non-activatable one: workflow id and status
                // are written as SQL NULL by flushFileUpdates, and the file state returns to
                // NOT_STARTED.
                Map<String, Object> m = fileUpds.get(TFileWorkflow.class.getName());
                m.put(TFileWorkflow.wf_id.getName(), null);
                m.put(TFileWorkflow.wf_status_id.getName(), null);
                
                m = fileUpds.get(TFile.class.getName());
                m.put(TFile.state.getName(), FTFile.State.NOT_STARTED.getDbValue());
                
            } else if (newFT.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) {
                // если переносим в папку WFP

                final IWFPCache wfpCache = ApiStack.getInterface(IWFPCache.class);
                // The destination can be activated: the workflow and status either come from the
                // source row or are computed from the destination's defaults.
                Long wfStatusId;
                
                WFPWorkflow wf;
                
                if (ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) {
                    // если источник имеет WFP 
                    final ITableRow tr;

                    // The source is already activatable, so the existing TFileWorkflow row is only
                    // read; its workflow columns get no new values and keep them.
                    tr = Helper.getFCItem(recId, ITableRow.class, TFileWorkflow.class.getName());
                    Long wfId = (Long)tr.getField(TFileWorkflow.wf_id);
                    wfStatusId = (Long)tr.getField(TFileWorkflow.wf_status_id);
                    wf = wfpCache.getWorkflowById(wfId);
                    
                } else {
                    // источник не имеет WFP
                    
                    Long wfId = wfpApi.calculateWfIdFromDefaults(parentId);
                    // The source had no workflow: the default workflow for the new parent is used,
                    // and the status and file state come from calculateStateAndStatus.
                    wf = wfpCache.getWorkflowById(wfId);
                    
                    WFPApiStateStatusInfo ss = wfpApi.calculateStateAndStatus(parentId, wf, null, false);
                    wfStatusId = ss.getNewWfpStatus().getId();
                    
                    Map<String, Object> m;
                    
                    // With no TFileWorkflow row for the record yet, its map moves from updates to
                    // inserts. The new row then carries parent_id as well as the workflow id and
                    // status.
                    if (isRowExists(TFileWorkflow.class, recId)) {
                        m = fileUpds.get(TFileWorkflow.class.getName());
                    } else {
                        m = fileUpds.remove(TFileWorkflow.class.getName());
                        fileInss.put(TFileWorkflow.class.getName(), m);
                    }
                    
                    m.put(TFileWorkflow.wf_id.getName(), wfId);
                    m.put(TFileWorkflow.wf_status_id.getName(), wfStatusId);
                    
                    m = fileUpds.get(TFile.class.getName());
                    m.put(TFile.state.getName(), ss.getNewState().getDbValue());
                }
                
                // Rebuilds my-issues entries from the cleared ones, using the status the record
                // ends with.
                final WFPStatus status = wfpCache.getStatusById(wf, wfStatusId);
                wfpApi.generateMyIssuesRecords(prevEntries, recId, status);
            }

            // The source collection shrinks only now: the entries above still read the file in it.
            cd = fdf.getCollectionData(oldParentsInfo.getParentFileId(), oldParentsInfo.getCollectionType());
            // The source collection is looked up by (old parent, old collection type) and loses
            // one item.
            cd.changeSize(-1);
            cd.setModified(time);

            // The UPDATEs match rows by the old collection id as parent_id, because parent_id is
            // only changed by this same statement.
            flushFileUpdates(recId, oldParentsInfo.getCollectionId(), fileUpds, fileInss);

            
            // сбрасываем кэш затронутых элементов
            final IFileDataFactory fdf1 = SrvApiAlgs.getIFDFactory(); 
            // Caches of both parents and of the moved record are dropped, since each changed
            // above.
            fdf1.ivalidateCache(parentId);
            fdf1.ivalidateCache(oldParentsInfo.getParentFileId());
            fdf1.ivalidateCache(recId);
            
            // прозраные поля для добавления в записи элемента
            data.setFieldData(oldParentId, oldParentsInfo.getParentFileId());
            // The old parent is always recorded. Old and new filetype ids are written only for a
            // real type change; otherwise new_filetype_id stays as the caller supplied it.
            if (null != newColTypeId) {
                data.setFieldData(oldFiletypeId, ft.getId());
                data.setFieldData(newFiletypeId, newColTypeId);
            }
            
            // диспетчеризируем событие
            final IDbQueueFactory qf = (IDbQueueFactory)ApiStack.getApi().getIntfImplementor(IDbQueueFactory.class);
            final IDbQueue queue = qf.getDbQueue(SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey());
            final FlatViewTreeModification.FileMoved fm = new FlatViewTreeModification.FileMoved();
            fm.id = recId;
            fm.newParent = parentId;
            fm.oldParent = oldParentsInfo.getParentFileId();
            fm.oldFiletypeId = ft.getId();
            fm.newFiletypeId = newFT.getId();
            queue.put(fm);
        }

        /**
         * For each update entry, builds UPDATE table SET columns WHERE parent_id = ? AND id = ?.
         * For each insert entry, builds INSERT with the map's columns plus id. One statement
         * container serves all of them and is closed in finally, even if a statement fails.
         */
        private void flushFileUpdates(long id, long oldColId, 
                Map<String,Map<String, Object>> upds, Map<String,Map<String, Object>> inss) {
            
            final ISODbInfo dbInfo = ApiStack.getInterface(ISODbInfo.class);
            
            final StmtContainer sc = SrvApiAlgs.getStmtContainer();
            
            try {

                for (Map.Entry<String,Map<String, Object>> entry : upds.entrySet()) {

                    final String dbName = dbInfo.getTableDbName(entry.getKey());
                    
                    final IQTable qTab = new QTable(dbName);

                    // The columns come from keySet and the values below from entrySet of the same
                    // map, so the SET placeholders and bound values follow one iteration order.
                    for (String fname : entry.getValue().keySet()) {
                        qTab.addCol(fname);
                    }

                    // The WHERE parameters follow the SET ones. For example, with columns
                    // {parent_id, wf_id}, parameters 1 and 2 are the values, 3 is oldColId and 4
                    // is the record id.
                    QStatement qStatement = new QUpdate(qTab)
                            .where(new WhereClause().andCompare("",
                                    TFile.parent_id.getName(), "=").andCompare(
                                    "", TFile.id.getName(), "="));

                    final PrepStmt ps = sc.prepareStatement(qStatement
                            .toString());

                    int ip = 1;
                    TableDef td = null;
                    for (Map.Entry<String,Object> fieldEntry : entry.getValue().entrySet()) {
                        
                        Object val = fieldEntry.getValue();
                        
                        // если значение равно нулу, то выполняем setNull
                        if (null == val) {
                            // The table definition is loaded only the first time this table has a
                            // null value. It is needed to pass the column's SQL type to setNull.
                            if(null==td){
                                td = (TableDef) ApiStack.getInterface(ISOQuery.class).getEntity(entry.getKey());
                            }
                            TableDef.FieldDef fd = (TableDef.FieldDef) td.getFields().findElement(fieldEntry.getKey()).getElement();
                            ps.setNull(ip, TableDef.FieldDef.sqlType(fd.getType()));
                        } else {
                            ps.setObject(ip, val);
                        }
                        ip++;
                    }

                    ps.setLong(ip++, oldColId);
                    ps.setLong(ip++, id);
                    ps.execute();
                }

                for (Map.Entry<String, Map<String, Object>> entry : inss.entrySet()) {

                    final String dbName = dbInfo.getTableDbName(entry.getKey());

                    final IQTable qTab = new QTable(dbName);

                    for (String fname : entry.getValue().keySet()) {
                        qTab.addCol(fname);
                    }
                    
                    // The id column is added after the value columns, so the record id binds to
                    // the last parameter after all map values.
                    qTab.addCol(TBase.id);

                    QStatement qStatement = new QInsert(qTab);

                    final PrepStmt ps = sc.prepareStatement(qStatement.toString());

                    int ip = 1;
                    for (Object v : entry.getValue().values()) {
                        ps.setObject(ip++, v);
                    }

                    ps.setLong(ip++, id);
                    ps.execute();
                }
            } finally {
                sc.close();
            }
        }
        

        /**
         * Selects id from the table of tabCls where id equals recId; true when at least one row
         * comes back.
         */
        private boolean isRowExists(Class tabCls, long recId) {
            StmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(new QSelect()
                        .joinLast(new SrvTable(tabCls).addCol(TBase.id))
                        .where(
                                new WhereClause().andCompare("", TBase.id
                                        .getName(), "=")).toString());

                ps.setLong(1, recId);

                return ps.executeQuery().next();
            } finally {
                sc.close();
            }
        }

        /**
         * Maps a filetype class name to the class names it may become during a move. The static
         * block registers every pair in both directions; for example, FTFolder ends up with
         * FTPackage, FTDocumentation, FTWiki and FTIssues.
         */
        static final Map<String,String[]> ALLOWED_CONVERSIONS = new HashMap<String, String[]>();
        static {
            addBidirectConversion(ALLOWED_CONVERSIONS, FTIssue.class, FTRequirement.class);
            
            addBidirectConversion(ALLOWED_CONVERSIONS, FTFolder.class, FTPackage.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTFolder.class, FTDocumentation.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTFolder.class, FTWiki.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTFolder.class, FTIssues.class);
            
            addBidirectConversion(ALLOWED_CONVERSIONS, FTPackage.class, FTDocumentation.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTPackage.class, FTWiki.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTPackage.class, FTIssues.class);
            
            addBidirectConversion(ALLOWED_CONVERSIONS, FTDocumentation.class, FTWiki.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTDocumentation.class, FTIssues.class);

            addBidirectConversion(ALLOWED_CONVERSIONS, FTWiki.class, FTIssues.class);
            addBidirectConversion(ALLOWED_CONVERSIONS, FTWiki.class, FTRequirement.class);

            addBidirectConversion(ALLOWED_CONVERSIONS, FTWiki.class, FTTopic.class);
        }
        
        /**
         * Registers cls1 to cls2 and cls2 to cls1, keyed by Class.getName().
         */
        private static void addBidirectConversion(final Map<String, String[]> convs, final Class cls1, final Class cls2) {
            final String key1 = cls1.getName();
            final String key2 = cls2.getName();
            addConversion(convs, key1, key2);
            addConversion(convs, key2, key1);
        }

        /**
         * Appends key2 by copying into an array one longer. For example, Folder's [Package] plus
         * Documentation gives [Package, Documentation]. The assertion rejects registering the same
         * pair twice.
         */
        private static void addConversion(final Map<String, String[]> convs,
                final String key1, final String key2) {
            final String[] arr = convs.get(key1);
            if(null != arr) {
                ApiAlgs.assertTrue(!Arrays.asList(arr).contains(key2), key2);
                final String[] arr2 = new String[arr.length + 1];
                System.arraycopy(arr, 0, arr2, 0, arr.length);
                arr2[arr.length] = key2;
                convs.put(key1, arr2);
            } else {
                convs.put(key1, new String[] { key2 });
            }
        }

        /**
         * Keeping the same id is always allowed. A different target must be listed under the
         * source's name; a source with no entry falls through to the exception.
         */
        private void checkChangeFiletype(IFiletype ft, IFiletype newFT) {
            
            // Если тип не изменяется -- все ок
            if (ft.getId() == newFT.getId()) return;
            
            // Ищем допустимые конверсии из исходного типа
            String[] allowedConvs = ALLOWED_CONVERSIONS.get(ft.getName());
            
            // Если нет возможных конверсий из типа
            if (null == allowedConvs) {
                ;
            } else if (Arrays.asList(allowedConvs).contains(newFT.getName())) {
                // Конвертировать из старого нового тип можно
                return;
            }
            
            throw new IFileApi.ENotAllowedToChangeFiletype(ft.getName(), newFT.getName());
        }

        private void checkFlags(IFiletype ft) {
            
            if (ft.containsFlag(IFiletype.FF_INSERT_DENIED)) {
                throw new EFiles.EFileCanNotBeInserted(ft.getName());
            }
            
            if (ft.containsFlag(IFiletype.FF_DELETE_DENIED)) {
                throw new EFiles.EFileCanNotBeDeleted(ft.getName());
            }
        }

        /**
         * Walks up from the new parent until a node with id 0. For example, moving record 7 under
         * node 12 whose chain is 12, 7, 3, 0 fails on reaching 7, because the target lies inside
         * the record.
         */
        private void checkNewParent(ITreeCache.ITreeNode parentNode, long recId) {
            while(parentNode.getNodeId() != 0) {
                
                if (parentNode.getNodeId() == recId) {
                    throw new EFiles.EWrongNewParentForMove();
                }
                
                parentNode = parentNode.getParentNode();
            }
        }

        /**
         * Runs the move access check for one node and type; the trigger calls it for the old
         * parent with the old type and for the new parent with the new type.
         */
        private void checkRedoAllowed(long userId, long nodeId, IFiletype ft) {
            new FileModification.AccHelper.OnMove(ft, nodeId, userId).run();
        }
    }
    
    /**
     * Activation-related fields: workflow id and status in TFileWorkflow, and state in TFile.
     */
    static final IName[] activatedFieldsFromTFileWorkflow = new IName[]{TFileWorkflow.wf_id, TFileWorkflow.wf_status_id};
    static final IName[] activatedFieldsFromTFile = new IName[]{TFile.state};

    
    /**
     * Registers the move type as system data under FTRoot, as an inner type with flag value 6144L.
     * The everyone group may insert move rows and update the record, new parent and new filetype
     * columns; the old-value columns get no such access. The before-insert trigger is attached
     * last.
     */
    public FTMove() {
        super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey()
                ,FTMove.class
                ,FTRoot.class // root
                ,IFiletype.ExtensionMode.INNER_TYPE
                ,6144L
        );

        addColumn(TMove.class, f_record_id)
            .addAccess(
                "item0",
                Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()),
                Consts.AccessType.UPDATE
            )
        .end();
        
        addColumn(TMove.class, f_old_parent_id);
        addColumn(TMove.class, f_new_parent_id)
            .addAccess(
                "item0",
                Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()),
                Consts.AccessType.UPDATE
            )
        .end();

        addColumn(TMove.class, f_old_filetype_id);
        addColumn(TMove.class, f_new_filetype_id)
            .addAccess(
                "item0",
                Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()),
                Consts.AccessType.UPDATE
            )
        .end();

        acl()
                .addAccess(
                        "item0",
                        Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()),
                        Consts.AccessType.INSERT
                ).end();
        
        addTrigger(new MoveTrigger());
    }
}
