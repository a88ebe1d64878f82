/*
 * Deprecated abstract base for upgrade tests. setUp first cleans the database and deletes the
 * testOLAP folder. It then loads the jars of the chosen earlier server version into a BeanShell
 * interpreter, writes the subclass's script to a temp file and has HistoricalServerRunner execute
 * it. Only after that does the normal running-server setup start, and setUp throws unless that
 * setup reports that the database needed modification.
 */
package com.beldevex.db.test;

import bsh.Interpreter;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.FileAlgs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.text.MessageFormat;

/**
 * Historical server is executed in the same VM through a BeanShell interpreter.
 */
@Deprecated
public abstract class UpgradingTest extends RunningServerTestCase{
	protected abstract String getHistoricalMajorVersion() ;
	protected abstract String getHistoricalMinorVersion() ;
	/**
	 * Folder name under upgrade_tests; major 3 and minor 1 give 3_1.
	 */
	protected String getNeededHistoricalServerVersion() {
		return getHistoricalMajorVersion()+"_"+getHistoricalMinorVersion();
	}

	@Override
	protected void setUp() throws Exception{
		Connection con = getDataSource().getConnection();
		try{
			CleanDatabase.run(new DBTestCase(), ApiAlgs.getLog(this));
		} finally {
			con.close();
			getDataSource().close();
			DATA_SOURCE = null;		
		}
		
		
		File olapFolder = new File(getTfTestFolder(), "testOLAP");
		FileAlgs.delTree(olapFolder, false);
		
		Interpreter intr = new Interpreter();   
		addVersionJars(intr);
		
		
		String script = getHistoricalServerScript();
		File fScript = File.createTempFile("upgrading", "test");
		fScript.deleteOnExit();
		Writer out = new FileWriter(fScript.getAbsolutePath());
		try{
			out.write(script);
		}finally{
			out.close();
		}
		
		// Backslashes in the path are doubled so that a Windows path survives as a string literal
		// inside the evaluated script.
		String startScript = MessageFormat.format("com.beldevex.db.test.HistoricalServerRunner.executeScript(\"{0}\")", fScript.getCanonicalPath().replaceAll("\\\\", "\\\\\\\\"));
		intr.eval(startScript);
		
		

		super.setUp();
		if(!m_wasDbModificationNeeded)
			throw new RuntimeException("Server has not been historical");
	}
	/**
	 * Adds the hsr folder and each plain file of the version folder to the interpreter's class
	 * path, logging each added jar.
	 */
	protected void addVersionJars(Interpreter interpreter) throws IOException {
		String basePath = new File("../tflib/srv/upgrade_tests").getCanonicalPath();
		File fHsr = new File(basePath, "hsr");
		interpreter.getClassManager().addClassPath(fHsr.toURL());
		File fVersion = new File(basePath, getNeededHistoricalServerVersion());
		for (File f : fVersion.listFiles()) {
			if(f.isFile()){
				URL url = f.toURL();
				assertTrue(f.toString(), f.exists());
				interpreter.getClassManager().addClassPath(url);
				trace("The following JAR added: "+f.getCanonicalPath());
			}
		}
	}
	
	public abstract String getHistoricalServerScript();

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
}
