package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A simple select of the SOAP API: the fields of the files of a filetype under a parent.
 */
public class SelectRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_filetype;
	private String[] m_fields = new String[0];
	private long m_parentId;

	public String getFiletype() {
		return m_filetype;
	}

	public void setFiletype(String filetype) {
		m_filetype = filetype;
	}

	public String[] getFields() {
		return m_fields;
	}

	public void setFields(String[] fields) {
		m_fields = null == fields ? new String[0] : fields;
	}

	public long getParentId() {
		return m_parentId;
	}

	public void setParentId(long parentId) {
		m_parentId = parentId;
	}

	public CollectionViewRequest toCollectionViewRequest() {
		CollectionViewRequest res = new CollectionViewRequest(m_filetype, m_parentId);
		res.getColumns().addAll(Arrays.asList(m_fields));
		return res;
	}
}
