package com.beldevex.server.plugins.kernel.ep.external_classes.jars;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The classes of one jar reach the third jar's Class3.
 */
public class ExternalJarsTest {

	@Test
	public void callsClass3OfTheThirdJar() {
		assertEquals(Class3.calc(), new Class1().callClass3());
	}

}
