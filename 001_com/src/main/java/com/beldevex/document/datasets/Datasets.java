/*
 * Holds one dataset identifier constant, written as a qualified class-style name.
 */
package com.beldevex.document.datasets;

public class Datasets {


	public static final String PROJECT_OVERVIEW = "com.beldevex.server.plugins.kernel.cd.ProjectOverview";
}
