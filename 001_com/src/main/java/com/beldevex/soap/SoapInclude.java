package com.beldevex.soap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Extra classes (subtypes of the declared ones) to describe in the WSDL of the service interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SoapInclude {
	Class<?>[] extraClasses();
}
