/*
 * Lists five kinds of view section: description, details, body, comments and settings.
 */
package com.beldevex.files.views.components;

public enum ViewComponent {
	DESCRIPTION,
	DETAILS,
	BODY,
	COMMENTS,
	SETTINGS
}
