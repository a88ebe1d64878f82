/*
 * Kinds of content a personal section tree node can hold; only SERVLET exists.
 */
package com.beldevex.plugins.treenodes;

public enum PersonalSectionTreeNodeContentType {
		SERVLET
}
