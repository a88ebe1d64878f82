/*
 * Pool configuration that refers to an external pool by name. It counts as empty until a non-empty
 * name is set, and a null name is stored as empty.
 */
package com.beldevex.cfg.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ExternalPoolConfiguration extends PoolConfiguration implements IsSerializable {

	private String m_pool = "";

	public String getPool() {
		return m_pool;
	}

	public void setPool(String pool) {
		m_pool = pool;
		if (m_pool == null) m_pool = "";
	}

	@Override
	public boolean isEmpty() {
		return m_pool == null || m_pool.length() == 0;
	}
}
