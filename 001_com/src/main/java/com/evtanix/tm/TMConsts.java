/*
 * Bit flags for kinds of user activity, which TMDataCell.addUserActivity combines with a bitwise
 * OR; UA_OTHER occupies bit 30.
 */
package com.evtanix.tm;

public class TMConsts {
    public static final int UA_TRANSITIONS = 0x01;
    public static final int UA_NEW_COMMENTS = 0x02;
    public static final int UA_NEW_ATTACHMENTS = 0x04;
    public static final int UA_EDIT_TASK = 0x08;
    public static final int UA_CREATE_TASK = 0x10;
    public static final int UA_OTHER = 0x40000000;
}
