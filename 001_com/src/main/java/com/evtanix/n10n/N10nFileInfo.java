/*
 * Immutable snapshot of one file for notification text: its type, the type's short display name, a
 * link, the id, the name and the decoded description, which may be null.
 */
package com.evtanix.n10n;

import com.beldevex.server.srvapi.filesystem.IFiletype;

public class N10nFileInfo{
	public N10nFileInfo(
			IFiletype fileType, String fileTypeShortName,
			String URL, Long id, String name, String descr) {
		super();
		this.fileType = fileType;
		this.fileTypeShortName = fileTypeShortName;
		this.URL = URL;
		this.id = id;
		this.name = name;
		this.descr = descr;
	}
	public final IFiletype fileType;
	public final String fileTypeShortName;
	public final String URL;
	public final Long id;
	public final String name;
	public final String descr;
}
