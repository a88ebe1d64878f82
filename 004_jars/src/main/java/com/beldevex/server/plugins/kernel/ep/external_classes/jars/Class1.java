/*
 * Serializable class whose instance method returns the int computed by Class3's static calc.
 */
package com.beldevex.server.plugins.kernel.ep.external_classes.jars;

import java.io.Serializable;

public class Class1 implements Serializable {

	public int callClass3() {
		return Class3.calc();
	}

	/**
	 * An explicit id keeps serialized instances readable after edits that would change a computed
	 * default.
	 */
	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
	}

}
