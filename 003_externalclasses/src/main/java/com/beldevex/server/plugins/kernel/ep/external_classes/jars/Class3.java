package com.beldevex.server.plugins.kernel.ep.external_classes.jars;

/**
 * Third jar of the external-class fixtures: Class1 (004) and Class2 (005) both delegate to calc.
 */
public class Class3 {

	public static int calc() {
		return 3;
	}

}
