/*
 * Maps a node id to an arbitrary object, which PathCalculator serializes into JSON paths.
 */
package com.beldevex.server.plugins.kernel.filesystem.path;

public interface IObjectGetter {
    Object getObject(long id);
}
