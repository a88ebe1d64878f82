/*
 * Reads custom field definitions and values stored under a parent node, and decides per field
 * whether a user may read, insert or update it. queryFieldsInfo runs a ProgressiveList view and
 * deserializes each field's JSON definition into a CFInfo. queryFieldsData and queryAccess take
 * those CFInfo maps, querying them when needed. queryFieldInfo, queryFieldAccess and getFieldsInfo
 * wrap these calls for a single field, or throw when a definition is missing.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.ep.api.IPKEPAPI;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.ac.AllowedGroup;
import com.beldevex.server.srvapi.ac.AllowedPrincipal;
import com.beldevex.server.srvapi.ac.AllowedReferenceField;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * API for manage custom fields and values for custom fields
 */

public class APICustomFields implements ICustomFields, IPKEPAPI {

    public Class getImplementedInterface() {
        return ICustomFields.class;
    }

    /**
     * Returns a map in the order of fieldNames, with a null value for each requested name that has
     * no stored definition; duplicate names collapse to one entry.
     */
    public Map<String, CFInfo> queryFieldsInfo(long parentId, Collection<String> fieldNames) {
        // The view runs as admin so that definitions load whatever the caller's rights; the
        // finally block restores the previous user even when the query throws.
        ICurrentUser.Helper.pushAdmin();
        try {
            Map<String, CFInfo> dbDefs = new HashMap<String, CFInfo>();
            // An empty request returns an empty map without querying.
            if (fieldNames.size() == 0) {
                return dbDefs;
            }

            // Lists the ProgressiveList children of parentId, restricted by the extra argument to
            // FTCustomField entries and by the IN clause to the requested keys.
            CollectionViewRequest cvr = new CollectionViewRequest(ProgressiveList.class, parentId);
            cvr.getArgs().add(FTCustomField.class.getName());

            cvr.addColumn(ProgressiveList.f_key);
            cvr.addColumn(ProgressiveList.f_id);
            cvr.addColumn(ProgressiveList.f_data);
            WhereExpr.ExprIn in = new WhereExpr.ExprIn(ProgressiveList.f_key.getName(), fieldNames.toArray());
            cvr.getWhereExprs().add(in);

            IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
            LongListResponse llr = gen.view(cvr);

            for (int row = 0; row < llr.getRowsNumber(); row++) {
                String fieldName = (String) llr.getCell(row, ProgressiveList.f_key);
                if (fieldNames.contains(fieldName)) {
                    CFInfo fi = new CFInfo();
                    fi.id = (Long) llr.getCell(row, ProgressiveList.f_id);
                    fi.key = fieldName;
                    String data = (String) llr.getCell(row, ProgressiveList.f_data);
                    // The definition is stored as JSON in f_data; the row key is written back as
                    // the field name, so the key always wins over any name inside the JSON.
                    fi.def = (IField) StringSerializer.JSON2Object(data);
                    ((FTF_FIELD) fi.def).setName(fieldName);
                    dbDefs.put(fieldName, fi);
                }
            }

            // Merging through fieldNames keeps the caller's order and turns missing definitions
            // into null entries, which callers such as getFieldsInfo test for.
            Map<String, CFInfo> res = new LinkedHashMap<String, CFInfo>();
            for (String key : fieldNames) {
                res.put(key, dbDefs.get(key));
            }

            return res;
        } finally {
            ICurrentUser.Helper.popUser();
        }
    }

    /**
     * @param cfInfos  - if null then will be queried
     */
    public UPMap queryFieldsData(long parentId, Map<String, CFInfo> cfInfos, Collection<String> names)
            throws EFiles.ECustomFieldNotFound {

        TCustomFieldValue.BL bl = new TCustomFieldValue.BL();
        // Definitions are fetched through the ICustomFields interface only when the caller passed
        // none; passing them avoids a second view.
        if (null == cfInfos) {
            ICustomFields icf = ApiStack.getInterface(ICustomFields.class);
            cfInfos = icf.queryFieldsInfo(parentId, names);
        }

        // Raw stored values come first; the loop below converts each one through its field
        // definition.
        UPMap res = bl.queryProps(parentId, names);

        //apply default values
        for (String name : names) {
            Object value = res.get(name);
            CFInfo cfInfo = cfInfos.get(name);
            // Example: a name with no definition becomes VNone.none, while a defined field's
            // stored value, possibly null, goes through getDbAppValue, which supplies the default
            // value.
            value = (cfInfo == null) ? VNone.none : cfInfo.def.getDbAppValue(value);
            res.put(name, value);
        }

        return res;
    }

    public void applyFields(long parentId, UPMap fieldValues) {
        TCustomFieldValue.BL bl = new TCustomFieldValue.BL();
        bl.applyProps(parentId, fieldValues);
    }

    /**
     * Reading uses the get principals, while insert and update both use the set principals. Any
     * other access type is reported through TFUtils.assertTrue.
     */
    private Collection<AllowedPrincipal> getGroupsByAccess(IField f, Consts.AccessType at) {
        if (Consts.AccessType.READ.equals(at))
            return f.getPrincipalsAllowedForGet();
        else if (Consts.AccessType.INSERT.equals(at))
            return f.getPrincipalsAllowedForSet();
        else if (Consts.AccessType.UPDATE.equals(at))
            return f.getPrincipalsAllowedForSet();

        TFUtils.assertTrue(false, "Unknown AccessType " + at);
        return null;
    }

    public Map<String, Boolean> queryAccess(long userId, long nodeId, Consts.AccessType at, Map<String, CFInfo> cfInfos) {
        return queryAccess(userId, nodeId, null, at, cfInfos);
    }

    /**
     * Works in four passes. It gathers every group key and reference field named by the fields'
     * principals, resolves the group keys to ids, marks the reference fields that match the user,
     * and then decides each field.
     */
    public Map<String, Boolean> queryAccess(long userId, long nodeId, IFiletype ft, Consts.AccessType at, Map<String, CFInfo> cfInfos) {
        IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        IFileApi.IAccessControl acc = ApiStack.getInterface(IFileApi.IAccessControl.class);

        // Without an explicit filetype, the filetype is looked up from nodeId; reference fields
        // are resolved against it.
        if (null == ft)
            ft = meta.getFiletypeByFileId(nodeId);

        boolean isAdmin = SrvApiAlgs.isUserSystemOrAdmins(nodeId, userId);

        Map<String, Boolean> res = new HashMap<String, Boolean>();

        // Keys are collected first with null values, so each group or reference field is resolved
        // once even when several custom fields share it.
        Map<String, Long> allowedGroupIds = new HashMap<String, Long>();
        Map<String, Boolean> allowedReferenceFields = new HashMap<String, Boolean>();
        for (CFInfo cfInfo : cfInfos.values()) {
            if (null == cfInfo)
                continue;

            for (AllowedPrincipal ap : getGroupsByAccess(cfInfo.def, at)) {
                if (ap instanceof AllowedGroup)
                    allowedGroupIds.put(ap.getKey(), null);
                if (ap instanceof AllowedReferenceField)
                    allowedReferenceFields.put(ap.getKey(), null);
            }
        }

        for (String group : allowedGroupIds.keySet()) {
            allowedGroupIds.put(group, gen.getIdByKey(FTGroup.class.getName(), group));
        }

        // For INSERT only the creator reference is marked true, without reading the node. Every
        // other reference stays null and grants nothing.
        if (Consts.AccessType.INSERT.equals(at)) {
            if (allowedReferenceFields.containsKey(FTFile.f_creator.getName()))
                allowedReferenceFields.put(FTFile.f_creator.getName(), true);
        } else if (Consts.AccessType.UPDATE.equals(at)) {
            // For UPDATE each reference field's current value on nodeId is read from its table and
            // compared with userId. Example: creator holds 42 and userId is 42, so creator is
            // marked true.
            for (String field : allowedReferenceFields.keySet()) {
                IFiletype.ITable t = ft.getFieldTable(ft.getField(field));
                Object[] refUser = gen.queryTableFields(nodeId, t.getName(), field);
                if (null != refUser)
                    allowedReferenceFields.put(field, TFUtils.equals(userId, refUser[0]));
            }
        }

        // Membership is expanded for nodeId and copied into a set for the contains checks below.
        Collection<Long> userGroups = new HashSet<Long>(acc.getExpandedUserMembership(nodeId, userId));
        for (String field : cfInfos.keySet()) {
            CFInfo info = cfInfos.get(field);
            // Names with no definition report null rather than false, so callers can tell a
            // missing field from denied access.
            if(null == info) {
                res.put(field, null);
                continue;
            }

            // System or admin users get true for every defined field, without any domain or
            // principal check.
            if (isAdmin) {
                res.put(info.key, true);
                continue;
            }

            // The field's usage domain must fit the filetype first. Otherwise the result is false
            // even when a principal matches.
            if (!hasFileAccess(info.def.domain(), ft, at))
                res.put(field, false);
            else {
                // Starts as denied; the first principal that matches grants access. Example: a
                // field allowed for group "managers" returns true once that group's id is in the
                // user's membership.
                res.put(field, false);
                for (AllowedPrincipal ap : getGroupsByAccess(cfInfos.get(field).def, at)) {
                    if (ap instanceof AllowedGroup && userGroups.contains(allowedGroupIds.get(ap.getKey()))) {
                        res.put(field, true);
                        break;
                    } else if (ap instanceof AllowedReferenceField && TFUtils.equals(true, allowedReferenceFields.get(ap.getKey()))) {
                        res.put(field, true);
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * SETTING fields are accessible on any filetype. FORM fields are accessible only when the node
     * is an FTIssue, and every other combination is refused.
     */
    private boolean hasFileAccess(FieldUsageDomain domain, IFiletype ft, Consts.AccessType at) {
        if (FieldUsageDomain.SETTING.equals(domain)) {
            return true;
        } else if (FieldUsageDomain.FORM.equals(domain) && FTIssue.class.getName().equals(ft.getName())) {
            return true;
        }
        return false;
    }

    public CFInfo queryFieldInfo(long parentId, Class name) {
        return queryFieldInfo(parentId, name.getName());
    }

    /**
     * Single-name form of queryFieldsInfo; it returns null when no definition exists.
     */
    public CFInfo queryFieldInfo(long parentId, String name) {
        return queryFieldsInfo(parentId, Arrays.asList(name)).get(name);
    }

    public CFInfo queryRootFieldInfo(Class name) {
        // Looks the field up under the reserved ROOT node, using the class name as the field key.
        return queryFieldInfo(SrvApiConsts.ReservedKeys.ROOT.getKey(), name);
    }

    /**
     * The map is keyed by the class name even when info is null, so a missing definition yields a
     * null result and therefore false.
     */
    public boolean queryFieldAccess(long principal, long parentId, Consts.AccessType at, Class field) {
        CFInfo info = queryFieldInfo(parentId, field);
        Map<String, CFInfo> infos = new HashMap<String, CFInfo>();
        infos.put(field.getName(), info);
        return Boolean.TRUE.equals(queryAccess(principal, parentId, at, infos).get(field.getName()));
    }

    /**
     * Same as queryFieldsInfo, but it throws for the first requested name that has no definition
     * instead of returning null.
     */
    public Map<String, CFInfo> getFieldsInfo(long parentId, Collection<String> names) throws EFiles.ECustomFieldNotFound {

        Map<String, CFInfo> res = queryFieldsInfo(parentId, names);
        for (String name : res.keySet()) {
            if (null == res.get(name))
                throw new EFiles.ECustomFieldNotFound(name);
        }
        return res;
    }
}
