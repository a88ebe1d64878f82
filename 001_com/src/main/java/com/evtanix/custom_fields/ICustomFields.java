package com.evtanix.custom_fields;

import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;

import java.util.Collection;
import java.util.Map;

/**
 * Access to custom fields, keyed by the fid of the file that owns them.
 */
public interface ICustomFields {

    Map<String, CFInfo> queryFieldsInfo(long fid, Collection<String> names);

    /**
     * Declares ECustomFieldNotFound, which queryFieldsInfo does not.
     */
    Map<String, CFInfo> getFieldsInfo(long fid, Collection<String> names) throws EFiles.ECustomFieldNotFound;

    CFInfo queryFieldInfo(long fid, String name);

    CFInfo queryFieldInfo(long fid, Class type);

    CFInfo queryRootFieldInfo(Class type);

    /**
     * All requested field must exist
     * @param names must include all fields of infos
     * @throws EFiles.ECustomFieldNotFound if field are defined but value not set
     */
    UPMap queryFieldsData(long fid, Map<String, CFInfo> infos, Collection<String> names) throws EFiles.ECustomFieldNotFound;

    /**
     * Writes each entry of values as a custom field of fid.
     */
    void applyFields(long fid, UPMap values);

    /**
     * Returns access for custom fields.
     *
     * @param fid fid of parent of custom field
     *
     * @return map(field name, boolean)
     * */
    Map<String,Boolean> queryAccess(long fid, long userid, Consts.AccessType atype, Map<String, CFInfo> infos);

    /**
     * Same result shape as the overload above, with the filetype given explicitly.
     */
    Map<String,Boolean> queryAccess(long fid, long s, IFiletype ft, Consts.AccessType atype, Map<String, CFInfo> infos);

    boolean queryFieldAccess(long fid, long userid, Consts.AccessType type, Class f_data);

}
