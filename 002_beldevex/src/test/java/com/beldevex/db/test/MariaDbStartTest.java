package com.beldevex.db.test;

import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.soap.LongListResponse;

import java.util.Arrays;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * The server creates its schema on an empty MySQL/MariaDB database and serves a view from it.
 * Runs only when the system properties mariadb.url, mariadb.user and mariadb.password name such a
 * database (CI starts one for it), and is reported skipped otherwise; its tables are dropped first.
 */
@RunWith(JUnit4.class)
public class MariaDbStartTest extends QuickServerTest {
	private BasicDataSource m_saved;
	private boolean m_active;

	@Before
	@Override
	public void setUp() throws Exception {
		String url = System.getProperty("mariadb.url");
		Assume.assumeNotNull(url);
		m_active = true;
		m_saved = DATA_SOURCE;
		BasicDataSource ds = new DBTestCase.PooledTestConnection();
		ds.setDriverClassName("com.mysql.jdbc.Driver");
		ds.setUrl(url);
		ds.setUsername(System.getProperty("mariadb.user"));
		ds.setPassword(System.getProperty("mariadb.password"));
		ds.setDefaultAutoCommit(false);
		ds.setMaxActive(20);
		DATA_SOURCE = ds;
		CleanDatabase.run(this, org.apache.commons.logging.LogFactory.getLog(getClass()));
		super.setUp();
	}

	@After
	@Override
	public void tearDown() throws Exception {
		if (!m_active)
			return;
		try {
			super.tearDown();
		} finally {
			DATA_SOURCE.close();
			DATA_SOURCE = m_saved;
		}
	}

	@Test
	public void testStartAndView() {
		assertTrue(m_wasDbModificationNeeded);
		long p = getTestId();
		createFileT(p, FTFolder.class, "b");
		createFileT(p, FTFolder.class, "a");
		LongListResponse r = collectionViewRequest(p, null, FTFolder.class.getName(), new String[] { "name" }, null,
				new String[] { "name" });
		assertEquals(Arrays.asList((Object) "a", "b"), r.values());
	}
}
