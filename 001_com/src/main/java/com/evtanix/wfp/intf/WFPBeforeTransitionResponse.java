/*
 * Holds a name-to-value map of new field values. It starts as an empty HashMap, and the setter
 * replaces it with the given map without copying it.
 */
package com.evtanix.wfp.intf;

import java.util.HashMap;
import java.util.Map;

public class WFPBeforeTransitionResponse {

    private Map<String, Object> newFieldValues = new HashMap<String, Object>();

    public void setNewFieldValues(Map<String, Object> fieldValues) {
        this.newFieldValues = fieldValues;
    }

    public Map<String, Object> getNewFieldValues() {
        return newFieldValues;
    }
}
