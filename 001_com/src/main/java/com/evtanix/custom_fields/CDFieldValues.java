/*
 * Returns the current values of chosen fields of an existing file, with per-field read and change
 * rights, and optionally the results of field functions. populateRawResponse resolves the file's
 * type from its parents info and queries custom field info plus READ and UPDATE access maps. It
 * appends rows for normal fields first, then rows for custom fields, to the same response.
 * processFunctions then walks those rows, runs each requested function on the value of the row
 * whose name matches, and stores the results in a response header as a list aligned with the list
 * of requests.
 */
package com.evtanix.custom_fields;

import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.extensions.IPKExtensionPoint;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.ep.view.PKEPFieldFunctions;
import com.beldevex.server.plugins.kernel.ff.FFUnknown;
import com.beldevex.server.plugins.kernel.fileapi.IAccessCalc;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD_ANY;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CDFieldValues extends DBOCustomDataset {
    
    /**
     * Response header key; its value is a list with one entry per FieldFunctionRequest, in request
     * order, holding VUnknown.unknown where no result was computed.
     */
    public static final String HEADER_FIELD_FUNCTION_RESULTS = "com.evtanix.custom_fields.CDFieldValues.Headers.FieldFunctionResults";
    
    public static final FTF_NVARCHAR f_domain = new FTF_NVARCHAR("domain");
    public static final FTF_NVARCHAR f_type = new FTF_NVARCHAR("type");
    public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name");
    public static final FTF_FIELD_ANY f_value = new FTF_FIELD_ANY("value");
    public static final FTF_FIELD_ANY f_display_value = new FTF_FIELD_ANY("display_value");
    public static final FTF_INT f_may_change = new FTF_INT("may_change");
    

    public CDFieldValues() {
        // Everyone gets READ on the dataset and all columns; field values are masked per user in
        // processCustomFields.
        acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
        
        addColumnForEveryone(f_domain);
        addColumnForEveryone(f_type);
        addColumnForEveryone(f_name);
        addColumnForEveryone(f_value);
        addColumnForEveryone(f_may_change);
        addColumnForEveryone(f_display_value);
    }


    /**
     * All requested custom values are fetched in one queryFieldsData call before the loop. A field
     * with no CFInfo still gets a row, with the VUnknown class name as its type and a null
     * may_change, and the rest of that row is skipped.
     */
    void processCustomFields(IFiletype ft, long fileId, LongListResponse llrRes, List<String> customFields,
            Map<String, CFInfo> cfInfo, Map<String, Boolean> readAccess, Map<String, Boolean> updateAccess) {
        ICustomFields iup = (ICustomFields) ApiStack.getInterface(ICustomFields.class);

        Map<String, Object> values = iup.queryFieldsData(fileId,cfInfo, customFields);
        for (String customField : customFields) {
            CFInfo cfi = cfInfo.get(customField);

            llrRes.addRow();
            llrRes.setCell(f_domain, CFDatasetDomain.CUSTOM.name());
            if ( null == cfi ) {
                llrRes.setCell(f_type, VUnknown.class.getName());
                llrRes.setCell(f_may_change, null);
                continue;
            }
            llrRes.setCell(f_type, cfi.def.getClass().getName());
            llrRes.setCell(f_name, customField);
            
            Object responseValue;
            // Without read access the value becomes VUnknown.unknown, and the display value below
            // is then derived from that placeholder, not from the stored data.
            if (!readAccess.get(customField)) {
                responseValue = VUnknown.unknown;
            } else {
                responseValue = cfi.def.getResponseValue(values.get(customField)); 
            }
            // may_change follows the UPDATE access map rather than the READ map.
            llrRes.setCell(f_may_change, updateAccess.get(customField) ? 1 : 0);
            llrRes.setCell(f_value, responseValue);
            llrRes.setCell(f_display_value, cfi.def.getDisplayValueFromResponseGetter().getDisplayValue(responseValue));
        }
    }
    
    /**
     * All normal fields are read in a single query and only row 0 of its result is used; with no
     * field names, or a null or empty result, no normal rows are added.
     */
    void processNormalFields(IFiletype ft, long fileId, LongListResponse llrRes, List<String> normalFields) {
        IAccessCalc ac = ((IFileApi.IAccessControl)ApiStack.getInterface(IFileApi.IAccessControl.class))
                .getAccessCalc(fileId);
        
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
        if (normalFields.size() > 0 ) {
            LongListResponse llrFields = gen.queryFileFieldsAsLLR(fileId, normalFields.toArray());
            if (null != llrFields && llrFields.getRowsNumber() > 0) {
                for (String normalField : normalFields) {
                    Object value = llrFields.getCell(0, normalField);
                    Object displayValue = ft.getField(normalField).getDisplayValueFromResponseGetter().getDisplayValue(value);
                    llrRes.addRow();
                    llrRes.setCell(f_domain, CFDatasetDomain.NORMAL.name());
                    llrRes.setCell(f_type, ft.getField(normalField).getClass().getName());
                    llrRes.setCell(f_name, normalField);
                    llrRes.setCell(f_value, value);
                    llrRes.setCell(f_display_value, displayValue);
                    // The field-level UPDATE check passes a null file type id; a null result means
                    // the user may change the field.
                    Object err = ac.mayDo(null, ft.getField(normalField).getId(), ICurrentUser.Helper.getCurrentUserSID(), Consts.AccessType.UPDATE);
                    llrRes.setCell(f_may_change, null == err ? 1 : 0);
                }
            }
        }
    }

    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        IFiletype ft = null;
        // If the parents info comes back null, the method returns before adding any rows, so the
        // response stays empty.
        IFileApi.ParentsInfo pi = ((IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class)).queryParentsInfo(req.getParentId());
        if ( null == pi ) {
            return;
        }
        ft = ((IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class)).getFiletype(pi.getCollectionType());
        ICustomFields icf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);
        
        List<String> normalFields = (List<String>) req.getNamedParam("normalFields", List.class, Collections.emptyList());
        List<String> customFields = (List<String>) req.getNamedParam("customFields", List.class, Collections.emptyList());

        Map<String, CFInfo> cfInfos = icf.queryFieldsInfo(req.getParentId(), customFields);
        // Both access maps are computed for the current user against the file named by the
        // request's parent id.
        Map<String, Boolean> updateAccess = icf.queryAccess(ICurrentUser.Helper.getCurrentUserSID(), req.getParentId(),
                Consts.AccessType.UPDATE, cfInfos);
        Map<String, Boolean> readAccess = icf.queryAccess(ICurrentUser.Helper.getCurrentUserSID(), req.getParentId(),
                Consts.AccessType.READ, cfInfos);
        
        // Order matters here: processFunctions reads the rows already written to res.res, so it
        // must run after both field loops.
        processNormalFields(ft, req.getParentId(), res.res, normalFields);
        processCustomFields(ft, req.getParentId(), res.res, customFields, cfInfos, readAccess, updateAccess);

        processFunctions(ft, req.getParentId(), normalFields,
                res.res, cfInfos, (List<FieldFunctionRequest>) req.getNamedParam("functions", List.class, Collections.emptyList()));
    }

    private void processFunctions(IFiletype ft, long fileId, List<String> normalFields, LongListResponse llr,
            Map<String, CFInfo> cfInfos, List<FieldFunctionRequest> ffReqs) {
        // With no function requests, no result header is added to the response.
        if (ffReqs.size() == 0) {
            return;
        }
        
        IPKExtensionPoint funcs = (IPKExtensionPoint) ApiStack.getInterface(IBasicServer.class).getExtensionPoint(PKEPFieldFunctions.class);

        List<FieldFunction> ffInsts = new ArrayList<FieldFunction>();
        
        // Every result slot starts as VUnknown.unknown, so a request whose field has no row in the
        // response keeps that placeholder.
        List<Object> res = new ArrayList<Object>();
        for (FieldFunctionRequest ffr: ffReqs) {
            res.add(VUnknown.unknown);
        }
        
        
        for (FieldFunctionRequest ffr: ffReqs) {
            String fieldName = ffr.getFieldName();
            String functionName = ffr.getFunctionName();
            // A function name must be registered on PKEPFieldFunctions and must load by class name
            // with a no-argument constructor; otherwise FFUnknown stands in. Each request adds
            // exactly one instance, so ffInsts keeps the same indices as ffReqs and res.
            if (null == funcs.getExtension(functionName)) {
                ffInsts.add(new FFUnknown());
                continue;
            }
            
            try {
                FieldFunction ff = (FieldFunction) Class.forName(functionName).newInstance();
                ffInsts.add(ff);
            } catch (Exception e) {
                ffInsts.add(new FFUnknown());
                continue;
            }
        }
        
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        
        for (int row = 0; row < llr.getRowsNumber(); row++) {
            String fieldName = (String) llr.getCell(row, f_name);
            String target = ft.getName();
            
            boolean isCustomField = CFDatasetDomain.CUSTOM.name().equals(llr.getCell(row, f_domain));
            
            // idx is advanced before the name check, so it always equals the position of ffr in
            // ffReqs even for requests that are skipped.
            int idx = -1;
            for (FieldFunctionRequest ffr: ffReqs) {
                idx ++;
                if (!TFUtils.equals(fieldName, ffr.getFieldName())) {
                    continue;
                }
                
                // The context carries the current row's field name, the file type's name as
                // target, the file id as parent id, and the request's own parameters.
                FieldFunction.IFieldFunctionCtx ctx = new FieldFunction.IFieldFunctionCtx() {
                    @Override
                    public String getField() {
                        return fieldName;
                    }
                    
                    @Override
                    public String getTarget() {
                        return target;
                    }
                    
                    @Override
                    public Long getParentId() {
                        return fileId;
                    }
                    
                    @Override
                    public Map<String, Object> getParams() {
                        return ffr.getParams();
                    }
                };

                // The same instance is re-initialised for each matching row, and if two rows share
                // a name, the later row's result overwrites the slot at idx.
                FieldFunction ff = ffInsts.get(idx);
                
                ff.init(ctx);
                res.set(idx, ff.exec(llr.getCell(row, f_value)));
            }
        }
        
        llr.getHeaders().put(HEADER_FIELD_FUNCTION_RESULTS, res);
    }
}
