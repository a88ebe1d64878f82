/*
 * Declares access checks returning an EAccessError for a file and access type, with or without sid
 * and uid.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.EAccessError;

public interface IAccessCalc {
	EAccessError mayDo(Long sid, Long uid, long fileId, Consts.AccessType perm );
	EAccessError mayDo(long fileId, Consts.AccessType perm );
}
