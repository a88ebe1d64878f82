package com.beldevex.db.test;

import com.beldevex.server.plugins.kernel.BasicServer;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.IPooledConnection;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.LogFactory;

/**
 * Runs a server on the test database around each test: setUp builds the core Api, creates the
 * server, registers, creates or upgrades the schema when needed (m_wasDbModificationNeeded
 * tells whether it was) and initialises it; tearDown finalises it.
 */
public class BasicServerTestCase extends DBTestCase {
	protected List<IPlugin> m_plugins = new ArrayList<IPlugin>();
	protected BasicServer m_server;
	protected boolean m_wasDbModificationNeeded;
	/** Api layers pushed by setUp. */
	private int m_pushed;

	public BasicServerTestCase() {
	}

	public BasicServerTestCase(String name) {
		super(name);
	}

	/** Checks what the test needs before the server starts. */
	protected void checkResources() {
	}

	/** Fills the core Api of the server. */
	protected void setCoreApiInteraces_internal(Api api) {
		api.setIntfImplementor(IPooledConnection.class, getDataSource());
		api.setIntfImplementor(LogFactory.class, LogFactory.getFactory());
	}

	protected BasicServer createServer(Api api, List<IPlugin> plugins) throws Exception {
		return new BasicServer(api, plugins);
	}

	public BasicServer getServer() {
		return m_server;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		checkResources();
		Api base = new Api();
		base.setIntfImplementor(LogFactory.class, LogFactory.getFactory());
		ApiStack.pushApi(base);
		m_pushed = 1;
		Api api = new Api();
		setCoreApiInteraces_internal(api);
		ApiStack.pushApi(api);
		m_pushed = 2;
		m_server = createServer(api, m_plugins);
		m_server.doRegistration();
		m_wasDbModificationNeeded = m_server.isDbModificationNeeded();
		if (m_wasDbModificationNeeded)
			m_server.doDbModification();
		m_server.init();
	}

	@Override
	protected void tearDown() throws Exception {
		try {
			if (null != m_server)
				m_server.finit();
		} finally {
			m_server = null;
			for (; m_pushed > 0; m_pushed--)
				ApiStack.popApi();
			super.tearDown();
		}
	}
}
