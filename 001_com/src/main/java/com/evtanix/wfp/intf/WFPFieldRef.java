/*
 * Names a field by the name of its filetype class and the field's own name.
 */
package com.evtanix.wfp.intf;

import com.beldevex.server.plugins.kernel.files.FTFile;

public class WFPFieldRef {
    
    private String m_filetypeName;
    private String m_fieldName;
    
    public void setFieldName(String fieldName) {
        m_fieldName = fieldName;
    }
    public String getFieldName() {
        return m_fieldName;
    }
    
    public void setFiletypeName(String filetypeName) {
        m_filetypeName = filetypeName;
    }
    public String getFiletypeName() {
        return m_filetypeName;
    }
    
    /**
     * The default reference points at FTFile's assignee id field.
     */
    public WFPFieldRef() {
        this(FTFile.class.getName(), FTFile.f_assignee_id.getName());
    }
    
    public WFPFieldRef(String filetypeName, String fielName) {
        m_filetypeName = filetypeName;
        m_fieldName = fielName;
    }
}
