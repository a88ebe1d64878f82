/*
 * Description section of a file view with an optional label, which stays null unless set, as in
 * the wiki case.
 */
package com.beldevex.files.views.components;

import com.beldevex.files.views.components.core.FileViewComponent;

public class DescriptionComponent extends FileViewComponent  {
	private String m_descriptionLabel;

	public String getDescriptionLabel() {
		return m_descriptionLabel;
	}

	public void setDescriptionLabel(String descriptionLabel) {
		this.m_descriptionLabel = descriptionLabel;
	}
}
