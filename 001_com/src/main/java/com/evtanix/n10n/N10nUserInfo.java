/*
 * Immutable recipient or author data: user id, display name, email address and the locale used for
 * messages.
 */
package com.evtanix.n10n;

import java.util.Locale;

public class N10nUserInfo{
	
	public N10nUserInfo(Long id, String name, String email, Locale loc) {
		super();
		this.id = id;
		this.name = name;
		this.email = email;
		this.loc = loc;
	}
	public final Long id;
	public final String name;
	public final String email;
	public final Locale loc;
}
