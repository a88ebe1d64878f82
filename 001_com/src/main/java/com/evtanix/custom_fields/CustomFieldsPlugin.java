/*
 * Plugs the custom-fields feature into the server. doRegistration hands the kernel's extension
 * points these pieces: table, filetype, setting and CD definitions; two field functions; a
 * validation trigger; and an API class. doExtensionPointsRegistration adds a new point for
 * default-value calculator factories.
 */
package com.evtanix.custom_fields;

import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.server.TFPlugin;
import com.beldevex.server.plugins.kernel.ep.api.PKEPAPIs;
import com.beldevex.server.plugins.kernel.ep.trg.PKEPTriggers;
import com.beldevex.server.plugins.kernel.ep.view.PKEPFieldFunctions;

public class CustomFieldsPlugin extends TFPlugin {
    @Override
    public void doRegistration() {
        putExtension(PKEPDBObjects.class, TCustomFieldValue.class);
        putExtension(PKEPDBObjects.class, FTCustomField.class);
        putExtension(PKEPDBObjects.class, FTCustomForm.class);
        putExtension(PKEPDBObjects.class, SettingTopTasksForm.class);
        putExtension(PKEPDBObjects.class, SettingSubtasksForm.class);
        putExtension(PKEPDBObjects.class, CDFieldValues.class);
        putExtension(PKEPDBObjects.class, CDSettings.class);
        putExtension(PKEPDBObjects.class, CDChildCustomForm.class);
        putExtension(PKEPDBObjects.class, CDDefaultFieldValues.class);

        putExtension(PKEPFieldFunctions.class, UsageDomain.class);
        putExtension(PKEPFieldFunctions.class, CustomFieldValue.class);
        
        // Runs before FTCustomField records are saved and normalizes their data column.
        putExtension(PKEPTriggers.class, FTCustomField_TrgValidate.class);
        
        putExtension(PKEPAPIs.class, APICustomFields.class);
    }

    @Override
    public void doExtensionPointsRegistration() {
        // Other plugins contribute IDefaultValuesCalculatorFactory implementations through this
        // point.
        putExtensionPoint(new PKEPDefaultValuesCalculators());
    }
    
}
