/*
 * Base for notification extensions: init accepts a row, and accepted ones may add implicit users
 * and build messages.
 */
package com.evtanix.n10n;

import java.util.Collections;
import java.util.Set;

public abstract class PKEPNotification {
	
	public abstract boolean init(N10nRowProcessor rp);

	public Set<Long> getImplicitUsers(){
		return Collections.emptySet();
	}
	public abstract N10nMessage buildN10nMessage(N10nRowProcessor rp, N10nUserInfo ui);
}
