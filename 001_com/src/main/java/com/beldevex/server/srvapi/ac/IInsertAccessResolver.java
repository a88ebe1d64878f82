package com.beldevex.server.srvapi.ac;

import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.filesystem.IFiletype;

/**
 * Called with the inserting user, target file type and new file id.
 */
public interface IInsertAccessResolver {
	// throws exception if operation in should not be allowed
	boolean canBeInserted(long userId, IFiletype ft, long insFileId,  Operation op);
}
