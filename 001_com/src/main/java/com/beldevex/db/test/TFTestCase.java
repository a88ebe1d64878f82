package com.beldevex.db.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.logging.LogFactory;

/**
 * Base of the tests: the test folder and the test properties.
 *
 * The folder is the system property tf.test.folder, else beldevex-test in the temporary
 * folder. Properties come from tftest.properties in the test folder or on the class path; a
 * system property of the same name overrides them.
 */
public class TFTestCase extends TestCase {
	public static final String TEST_FOLDER_PROPERTY = "tf.test.folder";
	public static final String PROPERTIES_FILE = "tftest.properties";

	private static Properties s_props;

	public TFTestCase() {
	}

	public TFTestCase(String name) {
		super(name);
	}

	public static String getTfTestFolder() {
		String res = System.getProperty(TEST_FOLDER_PROPERTY);
		if (null == res)
			res = new File(System.getProperty("java.io.tmpdir"), "beldevex-test").getAbsolutePath();
		new File(res).mkdirs();
		return res;
	}

	private static synchronized Properties getProperties() {
		if (null == s_props) {
			Properties p = new Properties();
			try {
				InputStream in = TFTestCase.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
				if (null != in)
					try {
						p.load(in);
					} finally {
						in.close();
					}
				File f = new File(getTfTestFolder(), PROPERTIES_FILE);
				if (f.isFile()) {
					in = new FileInputStream(f);
					try {
						p.load(in);
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			s_props = p;
		}
		return s_props;
	}

	/** Test property, or null. */
	public static String getTestProperty(String name) {
		return getTestProperty(name, null);
	}

	public static String getTestProperty(String name, String def) {
		String res = System.getProperty(name);
		if (null == res)
			res = getProperties().getProperty(name);
		return null == res ? def : res;
	}

	/** Writes a message or a throwable to the test log. */
	public void trace(Object o) {
		if (o instanceof Throwable)
			LogFactory.getLog(getClass()).trace(o.toString(), (Throwable) o);
		else
			LogFactory.getLog(getClass()).trace(o);
	}
}
