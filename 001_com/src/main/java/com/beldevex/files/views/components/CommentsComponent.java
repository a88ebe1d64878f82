/*
 * Holds the label text for a comments section of a file view; FileViewDescriptor sets it through
 * createComments.
 */
package com.beldevex.files.views.components;

import com.beldevex.files.views.components.core.FileViewComponent;

public class CommentsComponent extends FileViewComponent {

	String m_commentsLabel;

	public String getCommentsLabel() {
		return m_commentsLabel;
	}

	public void setCommentsLabel(String commentsLabel) {
		this.m_commentsLabel = commentsLabel;
	}

}
