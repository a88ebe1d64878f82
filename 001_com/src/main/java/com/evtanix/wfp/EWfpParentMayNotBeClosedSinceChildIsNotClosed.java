/*
 * Translated error that stops a parent from being closed while a child is open; it passes the
 * child's name as its argument.
 */
package com.evtanix.wfp;

import com.beldevex.server.srvapi.i18n.ETranslatedException;

public class EWfpParentMayNotBeClosedSinceChildIsNotClosed
        extends ETranslatedException {

	private static final long serialVersionUID = 1L;

	public EWfpParentMayNotBeClosedSinceChildIsNotClosed(String notClosedChildName) {
        super(notClosedChildName);
    }
    
}
