/*
 * Describes a setting stored as an FTCustomField record in the root, with the field definition
 * serialized to JSON in the record's data column. The four-argument constructor builds that
 * definition by reflection, with the SETTING domain, read access for ProjectReaders and write
 * access for Manager.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;
import com.beldevex.utils.StringSerializer;

public class DBOSetting extends DBOFileInRoot {
    /**
     * Needs an accessible no-argument constructor on the class, and rethrows reflection failures
     * as unchecked exceptions.
     */
    static FTF_FIELD newInstance(Class<FTF_FIELD> v) {
        try {
            return v.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public DBOSetting(String name, long id, FTF_FIELD field) {
        super(FTCustomField.class, FTFile.f_name, name, FTFile.f_id, id, FTFile.f_data, StringSerializer.Object2JSON(field));
    }


    public DBOSetting(String name, long id, Class fieldType, FTF_FIELD legaceFiletypeField) {
        this(name, id, newInstance(fieldType)
                .setDomain(FieldUsageDomain.SETTING)
                .setLegacyFiletypeField(null == legaceFiletypeField ? null : legaceFiletypeField.getName())
                .allowForGet(SrvApiConsts.Groups.ProjectReaders)
                .allowForSet(SrvApiConsts.Groups.Manager)
        );
    }

  }
