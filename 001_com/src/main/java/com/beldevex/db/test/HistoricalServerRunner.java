/*
 * Starts a test server through a QuickServerTest subclass, switches it into Running mode and
 * sources a BeanShell script file against it. It then leaves the mode and tears the server down,
 * even if the script throws. Before setup it prints where the Report, Server and runner classes
 * were loaded from, and each package report's name and wiki text, so standard output shows which
 * class path entries are in use.
 */
package com.beldevex.db.test;

import bsh.Interpreter;

import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.webclient.builtinreports.Report;
import com.beldevex.server.srvapi.IBasicServer;

/**
 * Runs a BeanShell script against a test server in running mode
 *
 */
public class HistoricalServerRunner {

    static public class MyTest extends QuickServerTest{
        protected void setUp() throws Exception {
            super.setUp();
        }

        protected void tearDown() throws Exception {
            super.tearDown();
        }
        
    }
    
    
    /**
     * Each location is found by turning the class name into a resource path, e.g. a.b.C becomes
     * a/b/C.class, and asking that class's own loader for it.
     */
    static public void printReports()
    {
        Class c = Report.class;
        System.out.println("Report class sources:"
                + c.getClassLoader().getResource(
                        c.getName().replace('.', '/') + ".class").toString());
        c = Server.class;
        System.out.println("Server loader:" + c.getClassLoader());
        System.out.println("Server class sources:"
                + c.getClassLoader().getResource(
                        c.getName().replace('.', '/') + ".class").toString());
        c = HistoricalServerRunner.class;
        System.out.println("A HistoricalServerRunner class sources:"
                + c.getClassLoader().getResource(
                        c.getName().replace('.', '/') + ".class").toString());

        
        for(Report report : Report.getPackageReports()) {
            System.out.println("Report name ="+report.getName());
            System.out.println("Wiki = "+report.getWiki());
            
        }
        
    }
    
    static public void executeScript(String fileName) throws Exception 
    {
        Interpreter intr = new Interpreter();
        MyTest t = new MyTest();
        
        System.out.println("t.setUp()");
        printReports();
        t.setUp();
        
       System.out.println("HistoricalServerRunner: Entering running mode");
       t.getServer().enterMode(IBasicServer.Mode.Running);
        
        try{
            // The script runs in a fresh interpreter with no variables set; an exception from it
            // propagates after the finally block has run.
            intr.source(fileName);
            
        }finally{
            System.out.println("HistoricalServerRunner: Leaving running mode");
            t.getServer().leaveMode();
            t.tearDown();
        }
    }
    
}
