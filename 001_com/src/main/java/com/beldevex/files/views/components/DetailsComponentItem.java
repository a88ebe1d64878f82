/*
 * The ten detail fields a DetailsComponent can list.
 */
package com.beldevex.files.views.components;

public enum DetailsComponentItem {
	NAME,
	SUBTYPE,
	SEVERITY,
	START_DATE,
	DUE_DATE,
	ASSIGNEE,
	RESPONSIBLE,
	STATE,
	RESULT,
	STAGE
}
