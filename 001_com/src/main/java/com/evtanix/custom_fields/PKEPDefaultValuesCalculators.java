/*
 * Declares an extension point whose registered extensions must implement
 * IDefaultValuesCalculatorFactory.
 */
package com.evtanix.custom_fields;

import com.evtanix.custom_fields.defvals.IDefaultValuesCalculatorFactory;
import com.beldevex.extensions.PKExtensionPoint;

public class PKEPDefaultValuesCalculators extends PKExtensionPoint {
    public PKEPDefaultValuesCalculators() {
        super();
        setExtensionClass(IDefaultValuesCalculatorFactory.class);
    }
}
