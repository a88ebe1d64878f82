/*
 * Entry that links a user field reference to a box, with a sort order and a bold flag. The
 * constructor defaults to the inbox and to the assignee field reference.
 */
package com.evtanix.wfp.intf;

public class WFPMyIssuesEntry {
    
    WFPFieldRef m_user;
    WFPBox m_box;
    /**
     * Null means the order was never set; the int setter cannot bring it back to null.
     */
    Integer m_ord;
    boolean bold;
    
    public WFPFieldRef getUser() {
        return m_user;
    }
    public void setUser(WFPFieldRef user) {
        this.m_user = user;
    }
    public WFPBox getBox() {
        return m_box;
    }
    public void setBox(WFPBox box) {
        this.m_box = box;
    }
    /**
     * An unset order reads as 250.
     */
    public static final int DEF_ORD = 250;
    public int getOrd() {
        return m_ord == null ? DEF_ORD : m_ord;
    }
    public void setOrd(int ord) {
        this.m_ord = ord;
    }
    public boolean isBold() {
        return bold;
    }
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    public WFPMyIssuesEntry() {
        setBox(new WFPBox.Inbox());
        setUser(new WFPFieldRef());
    }
}
