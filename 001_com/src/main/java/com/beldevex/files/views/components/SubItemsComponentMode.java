/*
 * Chooses how a SubItemsComponent presents its child items: plain list or issues overview.
 */
package com.beldevex.files.views.components;

public enum SubItemsComponentMode {
	FLAT_LIST,
	ISSUES_OVERVIEW
}
