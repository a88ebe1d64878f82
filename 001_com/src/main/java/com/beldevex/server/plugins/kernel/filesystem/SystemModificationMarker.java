/*
 * Marker class with no members, flagged deprecated.
 */
package com.beldevex.server.plugins.kernel.filesystem;

@Deprecated
public class SystemModificationMarker {
}
