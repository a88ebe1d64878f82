/*
 * Empty public class, declaring no fields, constructors or methods.
 */
package com.beldevex.files.views.components.core;

public class FileViewComponent {
}
