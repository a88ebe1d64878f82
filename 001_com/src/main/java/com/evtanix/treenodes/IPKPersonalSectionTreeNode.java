/*
 * Interface whose implementations return a PersonalSectionTreeNodeDef describing one
 * personal-section tree node.
 */
package com.evtanix.treenodes;

import com.beldevex.plugins.treenodes.PersonalSectionTreeNodeDef;

public interface IPKPersonalSectionTreeNode {
	/***
	 * Creates plugin node data
	 */
	PersonalSectionTreeNodeDef getNodeDef();
}
