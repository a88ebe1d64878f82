package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list with the digest of the data it was built from; the client sends the digest back
 * and gets null when nothing changed.
 */
public class MDigestedArray<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_digest;
	private List<T> m_items = new ArrayList<T>();

	public String getDigest() {
		return m_digest;
	}

	public void setDigest(String digest) {
		m_digest = digest;
	}

	public List<T> getItems() {
		return m_items;
	}

	public void setItems(List<T> items) {
		m_items = items;
	}

}
