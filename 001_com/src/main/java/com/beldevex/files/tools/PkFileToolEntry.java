/*
 * Serializable record tying a file type to a tool class, telling whether the tool shows by default
 * and where it sits among other tools. Both names are held as fully qualified class name strings,
 * such as the SystemTools constants. The constructor fills every field, setting the order to
 * PkToolOrderLast, which setOrder can then replace.
 */
package com.beldevex.files.tools;

import com.beldevex.files.tools.order.PkToolOrder;
import com.beldevex.files.tools.order.PkToolOrderLast;

import java.io.Serializable;

public class PkFileToolEntry implements Serializable{

    private static final long serialVersionUID = 7535423340182097358L;
    /**
     * The fields have package access, so code in this package can skip the setters.
     */
    String m_fileType;
    String m_toolClassName;
    boolean m_shownByDefault;
    PkToolOrder m_order;
    
    public String getToolClassName() {
        return m_toolClassName;
    }

    /** must be fully qualified name of the tool class
     * @param toolClassName
     */
    public void setToolClassName(String toolClassName) {
        m_toolClassName = toolClassName;
    }

    public String getFileType() {
        return m_fileType;
    }

    /** must be fully qualified class name of file type
     * @param fileType
     */
    public void setFileType(String fileType) {
        m_fileType = fileType;
    }

    public boolean isShownByDefault() {
        return m_shownByDefault;
    }

    public void setShownByDefault(boolean shownByDefault) {
        m_shownByDefault = shownByDefault;
    }

    public PkToolOrder getOrder() {
        return m_order;
    }

    public void setOrder(PkToolOrder order) {
        m_order = order;
    }

    public PkFileToolEntry(String fileType, String toolClassName, boolean shownByDefault) {
        setFileType(fileType);
        setToolClassName(toolClassName);
        setShownByDefault(shownByDefault);
        // Placement is never null after construction unless setOrder is later given null.
        setOrder(new PkToolOrderLast());
    }
    
    
}
