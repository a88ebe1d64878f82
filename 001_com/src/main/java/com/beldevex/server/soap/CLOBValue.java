package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.Date;

/**
 * A text value with its MIME type (text/tfwiki, text/plain, text/xml ...), and who made it when.
 */
public class CLOBValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_mimeType;
	private String m_value;
	private Date m_created;
	private String m_creatorNickName;
	private Long m_creatorId;

	public CLOBValue() {
	}

	/**
	 * A value made now by nobody in particular.
	 */
	public CLOBValue(String mimeType, String value) {
		this(mimeType, value, new Date(), null, null);
	}

	public CLOBValue(String mimeType, String value, Date created, String creatorNickName, Long creatorId) {
		m_mimeType = mimeType;
		m_value = value;
		m_created = created;
		m_creatorNickName = creatorNickName;
		m_creatorId = creatorId;
	}

	public String getMimeType() {
		return m_mimeType;
	}

	public void setMimeType(String mimeType) {
		m_mimeType = mimeType;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	public Date getCreated() {
		return m_created;
	}

	public void setCreated(Date created) {
		m_created = created;
	}

	public String getCreatorNickName() {
		return m_creatorNickName;
	}

	public void setCreatorNickName(String creatorNickName) {
		m_creatorNickName = creatorNickName;
	}

	public Long getCreatorId() {
		return m_creatorId;
	}

	public void setCreatorId(Long creatorId) {
		m_creatorId = creatorId;
	}

	/**
	 * Two values are equal when their MIME type and text are.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof CLOBValue))
			return false;
		CLOBValue c = (CLOBValue) o;
		return (null == m_mimeType ? null == c.m_mimeType : m_mimeType.equals(c.m_mimeType))
				&& (null == m_value ? null == c.m_value : m_value.equals(c.m_value));
	}

	@Override
	public int hashCode() {
		return (null == m_mimeType ? 0 : m_mimeType.hashCode()) * 31 + (null == m_value ? 0 : m_value.hashCode());
	}

	@Override
	public String toString() {
		return m_mimeType + ":" + m_value;
	}
}
