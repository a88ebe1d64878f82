/*
 * Validates and normalizes the data column of FTCustomField records during pre-processing. An
 * insert must supply data. Whenever data changes, a JSON string is parsed into its object, and a
 * field with FILETYPE domain is moved to FORM. Its allowed principals are then touched, and the
 * object's class must come from the CF_* definitions package. The result is written back as JSON.
 */
package com.evtanix.custom_fields;

import com.evtanix.custom_fields.defs.CF_INT;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.srvapi.ac.AllowedPrincipal;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

public class FTCustomField_TrgValidate implements IFileTriggers.IFileTrigger {

    @Override
    public void fire(IFileTriggers.Loc loc, IFileData oldData, boolean isInsert) {
        if(isInsert) {
            TFUtils.assertTrue(oldData.wasChanged(FTFile.f_data), "Field 'data' must have value");
        }

        if(oldData.wasChanged(FTFile.f_data)) {
            Object def = oldData.getFieldData(FTFile.f_data);
            TFUtils.assertNotNull(def, "data");

            // Data may arrive either as a JSON string or as a built object, and both paths end
            // with an object in def.
            if (def instanceof String)
                def = StringSerializer.JSON2Object((String) oldData.getFieldData(FTFile.f_data));

            if (def instanceof FTF_FIELD) {
                FTF_FIELD f = (FTF_FIELD) def;
                if (FieldUsageDomain.FILETYPE.equals(f.domain()))
                    f.setDomain(FieldUsageDomain.FORM);

                for (AllowedPrincipal ap : f.getPrincipalsAllowedForGet())
                    ap.ggetId();  //because validation

                for (AllowedPrincipal ap : f.getPrincipalsAllowedForSet())
                    ap.ggetId();  //because validation
            }

            // Package names must match exactly, so a class in a subpackage of the CF_INT package
            // is rejected too.
            TFUtils.assertTrue(def.getClass().getPackage().getName().equals(CF_INT.class.getPackage().getName()), "Must be instance of CF_* class"+" but: "+def.getClass()+": "+def);

            oldData.setFieldData(FTFile.f_data, StringSerializer.Object2JSON(def));
        }
    }

    @Override
    public IFileTriggers.Loc getLoc() {
        return IFileTriggers.Loc.PRE_PROCESSING;
    }

    @Override
    public IFileTriggers.IFTFilter getFilter() {
        return new IFileTriggers.FTFilterByTypes(FTCustomField.class);
    }
}
