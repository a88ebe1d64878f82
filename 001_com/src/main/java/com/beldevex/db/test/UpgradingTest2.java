/*
 * Base test that, before each run, prepares the test database with an older server so the current
 * server has to upgrade it. setUp cleans the database, closes the shared data source and clears
 * the testOLAP folder. It then builds a child-first class loader over the historical runner folder
 * and the version's jars, and writes the subclass's script to a temporary file. The script's path
 * is passed to HistoricalServerRunner.executeScript, called by reflection through that loader.
 * After the loader is closed, the normal server setup runs and must report that the database
 * needed modification. Subclasses supply the version parts and the script.
 */
package com.beldevex.db.test;

import bsh.Interpreter;

import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.FileAlgs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;

public abstract class UpgradingTest2 extends RunningServerTestCase {

	protected abstract String getHistoricalMajorVersion();
	protected abstract String getHistoricalMinorVersion();
	
	/**
	 * Names the version folder, for example major "21" and minor "3" give "21_3".
	 */
	protected String getNeededHistoricalServerVersion(){
		return getHistoricalMajorVersion() + "_" + getHistoricalMinorVersion();
	}
	
	// Looks up classes and resources in its own URLs before delegating to the parent
	public static class MyClassLoader extends URLClassLoader{
	
		/**
		 * Own URLs first, matching loadClass, so the traces in getLoader show the jar a class
		 * actually came from.
		 */
		@Override
		public URL getResource(String name) {
			URL res = null;
            if( null != (res = findResource(name)) )
                return res;
			return super.getResource(name);
		}

		public MyClassLoader(URL[] urls) {
			super(urls);
		}
		
		public MyClassLoader() {
			super(new URL[]{});
		}
        
		/**
		 * Widened to public so getLoader can add entries after construction.
		 */
		@Override
		public void addURL(URL url) {
			super.addURL(url);
		}
		
		/**
		 * Child-first order: a class present in the added jars, such as Server, is defined from
		 * them even when the current classpath holds the same name. A ClassNotFoundException from
		 * findClass is swallowed so the parent is asked instead.
		 */
		@Override
		public Class<?> loadClass(String name, boolean resolve)
				throws ClassNotFoundException {
			
			
			Class cls = null;
			
			cls = findLoadedClass(name);
			if (null != cls) {
				return cls;
			}
			
			try {
				cls = findClass(name);
			} catch (ClassNotFoundException e) {
			}
			
			if (null == cls) {
				return super.loadClass(name, resolve);
			}
			
			if (resolve)
				resolveClass(cls);
			
			return cls;
		}

	}
	
	@Override
	protected void setUp() throws Exception {
		Connection con = getDataSource().getConnection();
		try {
			// Cleaning happens before the data source is closed and its static field cleared, so
			// the closed pool is not handed out again.
			CleanDatabase.run(new DBTestCase(), ApiAlgs.getLog(this));
		} finally {
			con.close();
			
			getDataSource().close();
			DATA_SOURCE = null;
		};
		
		File olapFolder = new File(getTfTestFolder(), "testOLAP");
		FileAlgs.delTree(olapFolder, false);
		
		MyClassLoader loader = getLoader();
		try {

		String script = getHistoricalServerScript();
		// The runner takes a file path, not script text; the file is removed when the JVM exits.
		File fScript = File.createTempFile("upgrading", "test");
		fScript.deleteOnExit();
		Writer out = new FileWriter(fScript.getAbsolutePath());
		try {
		    out.write(script);
		} finally {
		    out.close();
		}

	    // Loaded through the historical loader so the runner and everything it touches come from
	    // the old jars; invoke with a null target means executeScript is static.
	    Class hsrClass = loader.loadClass("com.beldevex.db.test.HistoricalServerRunner");
	    Method executeScript = hsrClass.getMethod("executeScript", String.class);
	    executeScript.invoke(null, fScript.getCanonicalPath());
		} finally {
			// Closing in finally releases the jar files even when the script fails, before the
			// current server starts.
			loader.close();
		}

	    super.setUp();
	    
	    // If the current server found nothing to upgrade, the historical run did not leave an
	    // older database, so the test setup fails.
	    if(!m_wasDbModificationNeeded)
	    	throw new RuntimeException("Server has not been historical");
	}
	
	/**
	 * The folder path is relative to the working directory; the runner folder is added first, then
	 * every regular file of the version folder, with subdirectories skipped.
	 */
	protected MyClassLoader getLoader() throws IOException, Exception{
		
		MyClassLoader loader = new MyClassLoader();
		
		{
			String basePath = new File("../tflib/srv/upgrade_tests").getCanonicalPath();

			File fHsr = new File(basePath, "hsr");
			
			trace("The following URL added: " + fHsr.toURI().toURL());

			loader.addURL(fHsr.toURI().toURL());
			
			File fVersion = new File(basePath, getNeededHistoricalServerVersion());
			{
				
				for (File f : fVersion.listFiles()) {
					if (!f.isFile())
						continue;

					URL url = f.toURI().toURL();
					assertTrue(f.toString(), f.exists());
					loader.addURL(url);
					trace("The following JAR added: "
							+ f.getCanonicalPath());
				}
				
			}
			
		}
		
		Class serverCls = loader.loadClass(Server.class.getName());
		trace("Server loader:" + serverCls.getClassLoader());
		trace("Server class sources:" + serverCls.getClassLoader().getResource(serverCls.getName().replace('.', '/')+ ".class").toString());

		Class hsrCls = loader.loadClass("com.beldevex.db.test.HistoricalServerRunner");
		trace("HistoricalServerRunner loader:" + hsrCls.getClassLoader());
		trace("HistoricalServerRunner class sources:" + hsrCls.getClassLoader().getResource(hsrCls.getName().replace('.', '/')+ ".class").toString());
		
		return loader;
	}

	/**
	 * Puts the same classpath entries as getLoader into a BeanShell interpreter's class manager
	 * instead of a class loader.
	 */
	protected void addVersionJars(Interpreter interpreter) throws IOException {
		String basePath = new File("../tflib/srv/upgrade_tests").getCanonicalPath();

		File fHsr = new File(basePath, "hsr");
		interpreter.getClassManager().addClassPath(fHsr.toURI().toURL());
		
		File fVersion = new File(basePath, getNeededHistoricalServerVersion());
		
		for (File f : fVersion.listFiles()) {
			if (!f.isFile())
				continue;

			URL url = f.toURI().toURL();
			assertTrue(f.toString(), f.exists());
			interpreter.getClassManager().addClassPath(url);
			trace("The following JAR added: " + f.getCanonicalPath());
		}
	}

	
	/**
	 * Script text that setUp writes to a file and hands to HistoricalServerRunner.executeScript.
	 */
	public abstract String getHistoricalServerScript();
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
}
