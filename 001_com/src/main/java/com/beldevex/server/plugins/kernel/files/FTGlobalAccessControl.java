/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.beldevex.server.plugins.kernel.files;

public class FTGlobalAccessControl 
{
}
