/*
 * Condition types that test a referenced field: NotNull, Null, and Equals with a string value, all
 * sharing the field reference kept in Field. They hold data only; nothing here evaluates them.
 */
package com.evtanix.wfp.intf;

public abstract class WFPCondition {
    
    static public abstract class Field extends WFPCondition{
        
        static public class NotNull extends Field{
            
        }
        
        static public class Null extends Field{
            
        }
        
        static public class Equals extends Field{
            
            private String m_value;
            
            public void setValue(String value) {
                m_value = value;
            }
            
            public String getValue() {
                return m_value;
            }
        }
        
        private WFPFieldRef m_fieldRef;
        
        public void setFieldRef(WFPFieldRef fieldRef) {
            m_fieldRef = fieldRef;
        }
        
        public WFPFieldRef getFieldRef() {
            return m_fieldRef;
        }
    }

}
