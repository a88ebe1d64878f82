/*
 * Cloneable class whose instance method forwards to the static Class3.calc().
 */
package com.beldevex.server.plugins.kernel.ep.external_classes.jars;

public class Class2 implements Cloneable {
	/**
	 * Running this entry point does nothing, whatever the arguments.
	 */
	static public void main(String args[])
	{

	}
	
	public int callClass3(){return Class3.calc();}
}
