package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's working sets, the default one by name, and their digest.
 */
public class MWorkingSets implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_defaultWorkingSet;
	private String m_digest;
	private List<MWorkingSet> m_items = new ArrayList<MWorkingSet>();

	public String getDefaultWorkingSet() {
		return m_defaultWorkingSet;
	}

	public void setDefaultWorkingSet(String defaultWorkingSet) {
		m_defaultWorkingSet = defaultWorkingSet;
	}

	public String getDigest() {
		return m_digest;
	}

	public void setDigest(String digest) {
		m_digest = digest;
	}

	public List<MWorkingSet> getItems() {
		return m_items;
	}

	public void setItems(List<MWorkingSet> items) {
		m_items = items;
	}

}
