/*
 * Rule that passes only when the field's value equals one of a fixed set of allowed values.
 */
package com.evtanix.wfp.validation;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class OVRuleIn extends OVRule {
    
    List<Object> m_values;

    public OVRuleIn(Object[] values) {
        // Arrays.asList gives a fixed-size view backed by the caller's array, so later changes to
        // that array change the rule.
        m_values = Arrays.asList(values);
    }
    public String getErrorMessage(Object fieldValue) {
        return MessageFormat.format("Value '{0}' not in {1}",fieldValue, m_values);
    }

    @Override
    public boolean validate(Object object, Object field) {
        return m_values.contains(field);
    }

}
