/*
 * Mutable result of attachment URL parsing: the resolver fills either the file id alone or the
 * parent file id with the attachment name, leaving the rest null.
 */
package com.beldevex.misc;

public class AttachmentInfo {
	private String m_attachmentName;
	private Long m_parentFileId;
	private Long m_fileId;

	public String getAttachmentName() {
		return m_attachmentName;
	}

	public void setAttachmentName( String attachmentName ) {
		this.m_attachmentName = attachmentName;
	}

	public Long getParentFileId() {
		return m_parentFileId;
	}

	public void setParentFileId( Long fileId ) {
		this.m_parentFileId = fileId;
	}

	public Long getFileId() {
		return m_fileId;
	}

	public void setFileId( Long fileId ) {
		this.m_fileId = fileId;
	}
}
