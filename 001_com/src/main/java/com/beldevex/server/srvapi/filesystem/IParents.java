/*
 * Declares access to a file's parent ids, split into direct parents and all parents.
 */
package com.beldevex.server.srvapi.filesystem;

public interface IParents {

	long[] getDirectParents();

	long[] getAllParents();
}
