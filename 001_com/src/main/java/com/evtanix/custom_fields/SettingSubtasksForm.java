/*
 * Setting record under the reserved CF_SUBTASKS_FORM key, holding a CF_FILETYPEREF field with no
 * legacy filetype field.
 */
package com.evtanix.custom_fields;

import com.evtanix.custom_fields.defs.CF_FILETYPEREF;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingSubtasksForm extends DBOSetting {

    public SettingSubtasksForm() {
        super("Subtask Form", SrvApiConsts.ReservedKeys.CF_SUBTASKS_FORM.getKey(), CF_FILETYPEREF.class, null);
    }

}
