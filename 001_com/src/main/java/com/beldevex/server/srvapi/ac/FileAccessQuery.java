/*
 * Groups a file type id, field id and access type as public final fields set once.
 */
package com.beldevex.server.srvapi.ac;

public class FileAccessQuery {
	public final Long ftId;
	public final Long fieldId;
	public final Consts.AccessType at;

	public FileAccessQuery(Long ftId, Long fieldId, Consts.AccessType at) {
		this.ftId = ftId;
		this.fieldId = fieldId;
		this.at = at;
	}

}
