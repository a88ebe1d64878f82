/*
 * Maps a node id to its display name for path building.
 */
package com.beldevex.server.plugins.kernel.filesystem.path;

public interface INameGetter {
    String getName(long id);
}
