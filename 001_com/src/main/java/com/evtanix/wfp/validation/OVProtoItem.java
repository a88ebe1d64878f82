/*
 * Records one validation violation: the object's path in the graph, the field name, the value that
 * failed and the rule it broke. toString joins path, field and the rule's message for the stored
 * value. For example, path "p", field "status", value null and an OVRuleMHV give "p: status: Must
 * have value".
 */
package com.evtanix.wfp.validation;

import java.text.MessageFormat;

public class OVProtoItem {
    private String m_objectPath;
    private String m_fieldName;
    private Object m_fieldValue;
    private OVRule m_violatedRule;
    
    /**
     * The argument order differs from the field order: the rule comes before the value.
     */
    public OVProtoItem(String objectPath, String fieldName, OVRule violatedRule, Object fieldValue) {
        super();
        m_objectPath = objectPath;
        m_fieldName = fieldName;
        m_violatedRule = violatedRule;
        m_fieldValue = fieldValue;
    }
    public String toString() {
        // The rule builds the message text from the stored value, so m_violatedRule must not be
        // null when this is called.
        return MessageFormat.format("{0}: {1}: {2}",m_objectPath, m_fieldName, m_violatedRule.getErrorMessage(m_fieldValue));
    }
    
    public void setObjectPath(String objectPath) {
        m_objectPath = objectPath;
    }
    public String getObjectPath() {
        return m_objectPath;
    }
    public void setFieldName(String fieldName) {
        m_fieldName = fieldName;
    }
    public String getFieldName() {
        return m_fieldName;
    }
    public void setViolatedRule(OVRule violatedRule) {
        m_violatedRule = violatedRule;
    }
    public OVRule getViolatedRule() {
        return m_violatedRule;
    }
    public void setFieldValue(Object fieldValue) {
        m_fieldValue = fieldValue;
    }
    public Object getFieldValue() {
        return m_fieldValue;
    }
    
}
