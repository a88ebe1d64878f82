package com.beldevex.soap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Order of the bean properties in the XML schema sequence of the type (and in the messages).
 * Properties not named follow in name order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropertiesSequence {
	String[] sequence();
}
