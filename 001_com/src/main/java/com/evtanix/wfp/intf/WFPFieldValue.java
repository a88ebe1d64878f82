/*
 * Pairs a field reference with a string value. The no-argument constructor leaves both null until
 * the setters are called.
 */
package com.evtanix.wfp.intf;

public class WFPFieldValue {

    private WFPFieldRef m_fieldRef;
    private String m_value;
    
    public WFPFieldValue() {}
    
    public WFPFieldValue(WFPFieldRef fieldRef, String value) {
        m_fieldRef = fieldRef;
        m_value = value;        
    }
    
    public void setFieldRef(WFPFieldRef fieldRef) {
        m_fieldRef = fieldRef;
    }
    public WFPFieldRef getFieldRef() {
        return m_fieldRef;
    }
    
    public void setValue(String value) {
        m_value = value;
    }
    public String getValue() {
        return m_value;
    }
}
