/*
 * Empty serializable class whose constructor and main method do nothing.
 */
package com.beldevex.server.plugins.kernel.ep.external_classes;

import java.io.Serializable;

public class Class1  implements Serializable {
	
	/**
	 * Fixed serialization id; changing it stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public Class1() {
		
	}

	public static void main(String[] args) {

	}

}
