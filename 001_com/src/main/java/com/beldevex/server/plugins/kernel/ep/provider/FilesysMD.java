/*
 * Builds request metadata for ordinary filesystem filetypes and answers requests with one SQL
 * select over the filetype's field tables. check requires the parent collection to exist and hold
 * at least one item. populateFilesystemResSet first settles read access: direct, granted by a
 * resolver on an id lookup, or limited through reference access fields. It then binds parameters
 * in the order the FileTables query laid out its placeholders. A statement container created with
 * the object serves every query and is closed in close.
 */
package com.beldevex.server.plugins.kernel.ep.provider;

import com.beldevex.db.dml.IResSet;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.dbo.datasets.SortResSet;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ac.AccessResolvers;
import com.beldevex.server.plugins.kernel.ac.ReferenceAccessRightsFactory;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.ac.IReferenceAccessRights;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICollectionData;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilesysMD extends RequestMD {
    /**
     * Every statement prepared by loadRS lives in this container until close releases it.
     */
    private StmtContainer m_sc = SrvApiAlgs.getStmtContainer();
    
    public FilesysMD(IFiletype ft){
        super(0L, ft);
    }
    
    public boolean check(CollectionViewRequest req){
        if(!super.check(req))
            return false;
        if (null != req.getParentId()){
            ICollectionData colHeader = SrvApiAlgs.getIFDFactory()
                    .getExistingCollectionData(req.getParentId(), m_ft.getId());
            if (null == colHeader)
                return false;
            // An existing but empty collection fails the check too, so a parent with zero items is
            // rejected rather than queried.
            if (0 == colHeader.getSize()) { 
                return false;
            }
        }
        return true;
    }
        
    @Override
    public IResSet loadRS(List<IField> reqFields,
            CollectionViewRequest req, List<FieldFunction> ffs, IDirectAccessRights.Access directAccess, List<Boolean> fieldsAccess) {
        return populateFilesystemResSet(req, reqFields, 
                m_ft, m_node, m_sc, directAccess, m_userSID, fieldsAccess);
    }

    @Override
    public void close(){
        m_sc.close();
        super.close();
    }
    
    private IResSet populateFilesystemResSet(CollectionViewRequest req, 
            List<IField> reqFields, IFiletype filetype, ITreeCache.ITreeNode node, 
            IStmtContainer sc, IDirectAccessRights.Access directAccess, long userSID, List<Boolean> fieldsDirAcc)
    {
        IResSet res = null;
        ICollectionHeader colHeader = null;
        // Without a parent the query is global: colHeader stays null and the filetype id is bound
        // in place of a collection id.
        if (null != req.getParentId()){
            colHeader = SrvApiAlgs.getIFDFactory()
                    .getCollectionData(req.getParentId(), filetype.getId());
        }
        Set<IField> collectionAccessList;
        boolean isAllowedbyResolver = false;
        // Without direct access, a request filtering by file id may still be readable through
        // AccessResolvers; the assignment inside the condition records this and runs only when the
        // id key is present.
        if (!IDirectAccessRights.Access.ALLOWED.equals(directAccess)){
            if (req.getWhere().containsKey(TFile.id.getName()) && 
                (isAllowedbyResolver = AccessResolvers.canBeRead(req))) {
                directAccess = IDirectAccessRights.Access.ALLOWED;
                collectionAccessList = Collections.emptySet();
            } else {
                // Otherwise the filetype-wide reference access fields (null field id) become row
                // filters; an empty set means no rows can be read.
                collectionAccessList = getReferenceAccessFields(node, filetype, null);
            }
        }else{
            collectionAccessList = Collections.emptySet();
        }
        // The security level filter applies to every user except the reserved SYSTEM one and is
        // dropped when the resolver already allowed the read.
        boolean isMustCheckSecretLevel = userSID!=SrvApiConsts.ReservedKeys.SYSTEM.getKey()
                    && !isAllowedbyResolver;            
        // With neither direct access nor reference fields, no query runs and an empty set of the
        // requested columns is returned.
        if (IDirectAccessRights.Access.ALLOWED.equals(directAccess) || !collectionAccessList.isEmpty()){
            // Must run before createQStatement, because it may append reference fields to
            // reqFields and the select is built from the extended list.
            List<Integer[]> fieldsAccess = createFieldAccess(node, filetype, reqFields, fieldsDirAcc);
            ArrayList<Integer> indieces = new ArrayList<Integer>();
            QSelect qSel = createQStatement(filetype, reqFields, req.getWhere(), req.getOrderBy(), indieces, 
                    collectionAccessList, null == colHeader, isMustCheckSecretLevel, req.getWhereExprs());  
            String sql = qSel.toString();
            PrepStmt ps = sc.prepareStatement(sql);
            // Binding order must match placeholder order: collection or filetype id, the is_active
            // value, where values, one user SID per access field, the security level, then between
            // and in expressions.
            int ip = 1;
            if (null != colHeader){
                ps.setLong(ip++, colHeader.getId());
            }else{
                ps.setLong(ip++, filetype.getId());
            }
            // When the request sets no is_active filter, the value 1 is bound for it.
            if (!req.getWhere().containsKey(TFile.is_active.getName())) {
				ps.setObject(ip++, 1);
			}
            for(Map.Entry<String, Object> entry : req.getWhere().entrySet()){
                // Entries with an is_active of 2 or a null value bind no parameter; every other
                // where value takes the next index in map iteration order.
                if(entry.getKey().equals(TFile.is_active.getName())
                        && Integer.valueOf(2).equals(entry.getValue())){
                    continue;
                }
                if(null == entry.getValue()){
                    continue;
                }
                ps.setObject(ip++, entry.getValue());
            }

            // One user SID is bound per reference access field, e.g. two allowed fields consume
            // two consecutive parameters.
            for (int i = 0 ; i < collectionAccessList.size(); i ++)
                ps.setObject(ip++, userSID);
                
            if (isMustCheckSecretLevel){
                // The user's level comes from the tree node's IActualUserAccessLevel item at key
                // 0.
                IActualUserAccessLevel usl = node.getNodeItem(IActualUserAccessLevel.class, 
                        0).getInterface();
                ps.setObject(ip++, usl.getValue(userSID));
            }
            
            for(WhereExpr expr : req.getWhereExprs()){
                // A between expression takes two parameters, from then to, and an in expression
                // takes one per value; other expression kinds bind nothing here.
                if(expr instanceof WhereExpr.ExprBetween){
                    WhereExpr.ExprBetween cb = (WhereExpr.ExprBetween)expr;
                    ps.setObject(ip++, cb.getFrom());
                    ps.setObject(ip++, cb.getTo());
                }else if(expr instanceof WhereExpr.ExprIn){
                    final WhereExpr.ExprIn inExpr = (WhereExpr.ExprIn)expr;
                    for(final Object obj : inExpr.getVals()){
                        ps.setObject(ip++, obj);
                    }
                }
            }
            
            // The result set gets the per-field access index lists and the column indices that
            // createQStatement filled into indieces.
            res = new CollectionViewRequestHandler.FilesysResSet(ps.executeQuery(), reqFields, fieldsAccess, indieces, userSID, req.isDbValue());
        }
        else
        {
            res = new SortResSet(fieldsStringRep(reqFields));
        }
        return res;
    }

    /**
     * For each requested field, returns null when its direct access flag is set, or else the
     * positions in reqFields of the reference fields that govern its read access. Missing
     * reference fields are appended to reqFields while the loop bound keeps the original size. For
     * example, with reqFields [a, b], b's flag null and its governing field c absent, c is added
     * at index 2 and b's entry is [2].
     */
    private static List<Integer[]> createFieldAccess(ITreeCache.ITreeNode node,
            IFiletype filetype, List<IField> reqFields, List<Boolean> fieldsDirAcc) {
        ArrayList<Integer[]> res = new ArrayList<Integer[]>();
        int accFields = reqFields.size();
        for(int i = 0; i < accFields; i ++)
        {
            IField field = reqFields.get(i);
            Integer[] resIndieces = null;
            if (null == fieldsDirAcc.get(i)) {
                Set<IField> refFields = getReferenceAccessFields(node, filetype, field.getId());
                ArrayList<Integer> refIndieces = new ArrayList<Integer>();
                for(IField refField : refFields)
                {
                    int idx = reqFields.indexOf(refField);
                    if (idx < 0) {
                        idx = reqFields.size();
                        reqFields.add(refField);
                    }
                    refIndieces.add(idx);
                }
                resIndieces = refIndieces.toArray(new Integer[refIndieces.size()]);
            }else{
                resIndieces = null;
            }
            
            res.add(resIndieces);
        }
        return res;
    }

    /**
     * Reads the READ reference access for one field, or for the whole filetype when fieldId is
     * null, and maps the allowed field ids to fields; ids the filetype cannot resolve are skipped.
     */
    private static Set<IField> getReferenceAccessFields(ITreeCache.ITreeNode node, IFiletype filetype, Long fieldId) {
        ReferenceAccessRightsFactory.Key key = 
            new ReferenceAccessRightsFactory.Key(filetype.getId(), fieldId, Consts.AccessType.READ);
        IReferenceAccessRights ra = node.getNodeItem(IReferenceAccessRights.class, key).getInterface();
        Set<IField> res ;
        if (ra.getAllowedFieldIds().isEmpty()){
            res = Collections.emptySet();
        }else{
            res = new HashSet<IField>();
            for(Long refFieldId : ra.getAllowedFieldIds())
            {
                try {
                    res.add(filetype.getField(refFieldId));
                } catch (EFiles.EFieldNotFound e) {
                }
            }
        }
        return res;
    }        

    QSelect createQStatement(IFiletype filetype, List<IField> fields, Map<String, Object> where, 
            List<Object> orderBy, ArrayList<Integer> indieces, Set<IField> collectionAccessList, boolean bGlobal, boolean bSecretLevel, List<WhereExpr> whereExprs) {
        // bGlobal, true when the request has no parent, is passed to FileTables and to setWhere
        // alike.
        CollectionViewRequestHandler.FileTables fTables  = new CollectionViewRequestHandler.FileTables(filetypeFieldTables(filetype), bGlobal);
        fTables.setFields(fields);
        fTables.setWhere(bGlobal, where, collectionAccessList, bSecretLevel, whereExprs);
        HashSet<String> orderSet = new HashSet<String>();
        ArrayList<Object> order = new ArrayList<Object>();
        for (Object obj : orderBy) {
        	String fname;
        	if (obj instanceof CollectionViewRequest.DescField){
        		fname = ((CollectionViewRequest.DescField) obj).getField();
        	}else {
        		fname = (String)obj;
        	}
        	
			// Duplicate order fields keep only their first occurrence, plain or descending, so
			// [name desc, name] sorts by name descending once.
			if (!orderSet.contains(fname)) {
				orderSet.add(fname);
				order.add(obj);
			}
		}
        fTables.setOrderBy(order);
        // Indices are filled after fields, where and order are set, into the caller's list that
        // the result set later receives.
        fTables.fillIndieces(indieces, fields);
        return fTables;
    }        

    private CollectionViewRequestHandler.FileTables.IFieldTables filetypeFieldTables(final IFiletype filetype){
        return new CollectionViewRequestHandler.FileTables.IFieldTables(){
            // Resolves a field name to the name of the table that holds that field for this
            // filetype.
            public String getTable(String fieldName) {
                return filetype.getFieldTable(filetype.getField(fieldName)).getName();
            }
        };
    }

}
