/*
 * Setting record under the reserved CF_TOP_TASKS_FORM key, holding a CF_FILETYPEREF field with no
 * legacy filetype field.
 */
package com.evtanix.custom_fields;

import com.evtanix.custom_fields.defs.CF_FILETYPEREF;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingTopTasksForm extends DBOSetting {

    public SettingTopTasksForm() {
        super("Top-level Task Form", SrvApiConsts.ReservedKeys.CF_TOP_TASKS_FORM.getKey(), CF_FILETYPEREF.class, null);
    }

}
