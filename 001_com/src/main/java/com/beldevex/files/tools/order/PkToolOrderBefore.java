/*
 * Places a tool before the tool whose class name it holds; that name stays null until set.
 */
package com.beldevex.files.tools.order;

public class PkToolOrderBefore extends PkToolOrder {

    private static final long serialVersionUID = -7852856520953961439L;
	private String m_toolClassName;

    public String getToolClassName() {
        return m_toolClassName;
    }

    public void setToolClassName(String toolClassName) {
        m_toolClassName = toolClassName;
    }

    
    
}
