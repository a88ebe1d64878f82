/*
 * Builds a dataset of proposed default values for fields of a file about to be inserted under a
 * parent, together with whether the current user may set each one. populateRawResponse reads the
 * requested normal and custom field names and resolves the new file's type and the parent's
 * collection type. It then asks every registered calculator factory for a calculator and gathers
 * the setting fields those calculators need into a CDSettings view. That view is read with admin
 * rights, and the calculators turn the settings into merged result values. calcResultLLR writes
 * one row per requested field and masks the value of any field the user may not insert.
 */
package com.evtanix.custom_fields;

import com.evtanix.custom_fields.defvals.IDefaultValuesCalculator;
import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.evtanix.custom_fields.defvals.NCFieldNames;
import com.evtanix.custom_fields.defvals.NCFieldValues;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.IPKExtensionPoint;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.fileapi.IAccessCalc;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD_ANY;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VNone;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each response row describes one field: its domain (NORMAL or CUSTOM), its field class name, its
 * name, its default value and display value, and may_change as 1 or 0.
 */
public class CDDefaultFieldValues extends DBOCustomDataset {
    
    public static final FTF_NVARCHAR f_domain = new FTF_NVARCHAR("domain");
    public static final FTF_NVARCHAR f_type = new FTF_NVARCHAR("type");
    public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name");
    public static final FTF_FIELD_ANY f_value = new FTF_FIELD_ANY("value");
    public static final FTF_FIELD_ANY f_displayValue = new FTF_FIELD_ANY("display_value");
    public static final FTF_INT f_may_change = new FTF_INT("may_change");
    

    public CDDefaultFieldValues() {
        // The "item0" access entry gives the everyone group READ, and each column is added for
        // everyone, so any user can view this dataset; per-field rights are applied later, row by
        // row.
        acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
        
        addColumnForEveryone(f_domain);
        addColumnForEveryone(f_type);
        addColumnForEveryone(f_name);
        addColumnForEveryone(f_value);
        addColumnForEveryone(f_may_change);
        addColumnForEveryone(f_displayValue);
    }

    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        // A missing parameter becomes an empty list, so a request that names no fields gets no
        // rows for that domain.
        List<String> normalFields = (List<String>)req.getNamedParam("normalFields", List.class, Collections.emptyList());
        List<String> customFields = (List<String>)req.getNamedParam("customFields", List.class, Collections.emptyList());
        
        IFiletype ftNew = null;
        IFiletype ftParent = null;

        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);

        // If the request names no file type, the defaults are computed for an FTIssue file.
        String ftName = req.getNamedParam("fileType", String.class, FTIssue.class.getName());
        ftNew = meta.getFiletype(ftName);
        // The parent's collection type becomes ftParent, which calculators receive alongside the
        // type of the new file.
        IFileApi.ParentsInfo pi = gen.getParentsInfo(req.getParentId());
        ftParent = meta.getFiletype(pi.getCollectionType());

        ICustomFields icf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);

        Map<String, CFInfo> requestedCfInfo = icf.queryFieldsInfo(req.getParentId(), customFields);

        Collection<IDefaultValuesCalculator> calcs = calcCals(normalFields, customFields);
        CollectionViewRequest settingsCVR = calcSettingsCVR(req.getParentId(), calcs);
        
        // allCfInfo starts from the requested custom fields and then gains the fields that the
        // settings query needs, so calculators can look up both; when a name is in both sets, the
        // second putAll replaces the first entry.
        Map<String, CFInfo> allCfInfo = new HashMap<String, CFInfo>(requestedCfInfo);
        
        // This reads back the list that calcSettingsCVR stored under "customFields", which is the
        // union of every calculator's custom setting names.
        Collection<String> requiredSettings = (Collection<String>) settingsCVR.getNamedParams().get("customFields");
        allCfInfo.putAll(icf.queryFieldsInfo(req.getParentId(),requiredSettings));

        NCFieldValues settingValues = calcSettingsValues(settingsCVR);
        NCFieldValues resultValues =  calcResultValues(ftParent, ftNew, calcs, settingValues, allCfInfo);
        // ftNew is passed here, so the access checks and the field classes in the rows refer to
        // the type of the file being created.
        calcResultLLR(req.getParentId(), ftNew, allCfInfo, resultValues, normalFields, customFields, res.res);
    }

    private void calcResultLLR(long parentId, IFiletype ftParent, Map<String, CFInfo> allCfInfo, 
            NCFieldValues resultValues, Collection<String> normalFields, Collection<String> customFields,
            LongListResponse res) {
        
        // insFileErr is null only when the user may INSERT a file of this type under the parent;
        // any non-null result masks every row in both loops below.
        IAccessCalc ac = ((IFileApi.IAccessControl)ApiStack.getInterface(IFileApi.IAccessControl.class)).getAccessCalc(parentId);
        long principalId = ICurrentUser.Helper.getCurrentUserSID();
        Object insFileErr =  ac.mayDo(ftParent.getId(), null, principalId, Consts.AccessType.INSERT);
        
        {
            CFDatasetDomain domain = CFDatasetDomain.NORMAL;
            Map<String, Object> values = resultValues.normalValues;
            Map<String, Object> displayValues = resultValues.normalDisplayValues;
            for (String key: normalFields) {
                Object insErr;
                if (null != insFileErr) {
                    insErr = insFileErr;
                } else {
                    // When the file-level check passes, each normal field gets its own field-level
                    // INSERT check, and a null result means allowed.
                    insErr =  ac.mayDo(ftParent.getId(), ftParent.getField(key).getId(), principalId, Consts.AccessType.INSERT);
                }
    
                res.addRow();
                res.setCell(f_domain, domain.name());
                res.setCell(f_name, key);
                res.setCell(f_type, ftParent.getField(key).getClass().getName());
                // Masked rows carry VUnknown.unknown for both value and display value and
                // may_change 0, so the proposed default is never exposed.
                res.setCell(f_value, null == insErr ? values.get(key)  : VUnknown.unknown);
                res.setCell(f_displayValue, null == insErr ? displayValues.get(key)  : VUnknown.unknown);
                res.setCell(f_may_change, null == insErr ? 1 : 0);
            }
        }
                
        {
            ICustomFields cf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);
            // Insert rights for custom fields come back as a map keyed by field name; a field
            // counts as insertable only when its entry compares equal to true, so a missing or
            // false entry masks the row.
            Map<String, Boolean> accInsert = cf.queryAccess(principalId, parentId, ftParent, Consts.AccessType.INSERT ,allCfInfo);
            CFDatasetDomain domain = CFDatasetDomain.CUSTOM;
            Map<String, Object> values = resultValues.customValues;
            Map<String, Object> displayValues = resultValues.customDisplayValues;
            for (String key: customFields) {
                boolean mayInsert;
                if (null != insFileErr) {
                    mayInsert = false;
                } else { 
                    mayInsert = TFUtils.equals(true, accInsert.get(key));
                }
                
                
                res.addRow();
                res.setCell(f_domain, domain.name());
                res.setCell(f_name, key);
                // Each requested custom field is expected to have an entry in allCfInfo, because
                // its definition's class supplies the type column.
                res.setCell(f_type, allCfInfo.get(key).def.getClass().getName());
                res.setCell(f_value,  mayInsert ? values.get(key) : VUnknown.unknown);
                res.setCell(f_displayValue,  mayInsert ? displayValues.get(key): VUnknown.unknown);
                res.setCell(f_may_change, mayInsert ? 1 : 0);
            }
        }        
    }

    /**
     * Calculators run in the order calcCals collected them, and each result set is folded into one
     * NCFieldValues through merge.
     */
    private NCFieldValues calcResultValues(IFiletype ftParent, IFiletype ftNew,
            Collection<IDefaultValuesCalculator> calcs, NCFieldValues settingValues, Map<String, CFInfo> allCfInfo) {
        NCFieldValues res = new NCFieldValues();
        for (IDefaultValuesCalculator calc: calcs) {
            NCFieldValues tmp = calc.calcValues(ftParent, ftNew, settingValues, allCfInfo);
            res.merge(tmp);
        }
        
        return res;
    }

    private NCFieldValues calcSettingsValues(CollectionViewRequest settingsCVR) {

        NCFieldValues res = new NCFieldValues();
        
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
        // The settings view runs as admin so the user's own rights don't limit which settings are
        // read; the finally block pops that identity even if view throws.
        ICurrentUser.Helper.pushAdmin();
        try {
            LongListResponse llr = gen.view(settingsCVR);
            for (int row = 0; row < llr.getRowsNumber(); row++) {
                Object resValue = null;
                Object resDislayValue = null;
                String name = (String) llr.getCell(row, CDSettings.f_name);
                Object domain = llr.getCell(row, CDSettings.f_domain);
                Object value = llr.getCell(row, CDSettings.f_value);
                Object displayValue = llr.getCell(row, CDSettings.f_display_value);
                Object inheritedValue = llr.getCell(row, CDSettings.f_inherited_value);
                Object inheritedDisplayValue = llr.getCell(row, CDSettings.f_inherited_display_value);


                // A normal setting falls back to its inherited value when its own value is null,
                // while a custom setting falls back only when its value is VNone; for example, a
                // custom row with value VNone and inherited value 5 resolves to 5.
                Boolean useInherited = null;
                if (CFDatasetDomain.NORMAL.name().equals(domain)) {
                    useInherited = null == value;
                } else {
                    useInherited = value instanceof VNone;
                }
                
                if (useInherited) {
                    resValue = inheritedValue;
                    resDislayValue = inheritedDisplayValue;
                } else {
                    resValue = value;
                    resDislayValue = displayValue;
                }
                
                // A VNone that survives the choice is turned into null for both value and display
                // value, so calculators see a plain null for "no setting".
                if (resValue instanceof VNone) {
                    resValue = null;
                    resDislayValue = null;
                }

                // Rows are routed by their domain cell: NORMAL goes to the normal maps, and any
                // other domain goes to the custom maps.
                if (CFDatasetDomain.NORMAL.name().equals(domain)) {
                    res.normalValues.put(name, resValue);
                    res.normalDisplayValues.put(name, resDislayValue);
                } else {
                    res.customValues.put(name, resValue);
                    res.customDisplayValues.put(name, resDislayValue);
                }
            }
        } finally {
            ICurrentUser.Helper.popUser();
        }
        return res;
    }

    private CollectionViewRequest calcSettingsCVR(long parentId, Collection<IDefaultValuesCalculator> calcs) {
        // The settings view is taken under the same parent as the request, with own and inherited
        // columns so that calcSettingsValues can pick between them.
        CollectionViewRequest cvr = new CollectionViewRequest(CDSettings.class,  parentId);
       
        Collection<String> normalFields = new ArrayList<String>();
        Collection<String> customFields = new ArrayList<String>();

        cvr.addColumn(CDSettings.f_domain);
        cvr.addColumn(CDSettings.f_name);
        cvr.addColumn(CDSettings.f_value);
        cvr.addColumn(CDSettings.f_display_value);
        cvr.addColumn(CDSettings.f_inherited_value);
        cvr.addColumn(CDSettings.f_inherited_display_value);
        
        // Setting names from all calculators are concatenated into ArrayLists, so a name that two
        // calculators need appears twice; a null name list is skipped.
        for (IDefaultValuesCalculator vc: calcs) {
            NCFieldNames fn = vc.getSettingFieldNames();
            Collection<String> t;
            t = fn.normalFields;
            if (null != t) {
                normalFields.addAll(t);
            }
            t = fn.customFields;
            if (null != t) {
                customFields.addAll(t);
            }
        }
        
        cvr.addParam("normalFields", normalFields);
        cvr.addParam("customFields", customFields);
        
        return cvr;
    }

    /**
     * Each extension of PKEPDefaultValuesCalculators is cast to a factory and given the requested
     * names; a factory that returns null adds no calculator for this request.
     */
    Collection<IDefaultValuesCalculator> calcCals(Collection<String> normalFields, Collection<String> customFields) {
        Collection<IDefaultValuesCalculator> res = new ArrayList<IDefaultValuesCalculator>();
        NCFieldNames request = new NCFieldNames(normalFields, customFields);
        IPKExtensionPoint ep = ApiStack.getInterface(IBasicServer.class)
                .getExtensionPoint(PKEPDefaultValuesCalculators.class);
        for (IPKExtension e: ep.getExtensions().values()) {
            IDefaultValuesCalculatorFactory cf = (IDefaultValuesCalculatorFactory) e.getInstance();
            IDefaultValuesCalculator c = cf.createCalculator(request);
            if (null != c) {
                res.add(c);
            }
        }
        return res;
    }
}
