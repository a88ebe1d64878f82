/*
 * Gives a version string per project id and invalidates a project's entry.
 */
package com.beldevex.server.srvapi;

public interface IProjectStructureVersions {
	String getVersion(long idProject);
	void invalidateNode(long idProject);
}
