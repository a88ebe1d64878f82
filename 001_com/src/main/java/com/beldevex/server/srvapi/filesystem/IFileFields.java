/*
 * Declares an empty marker interface with no members.
 */
package com.beldevex.server.srvapi.filesystem;

public interface IFileFields {
}
