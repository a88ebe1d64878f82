/*
 * Holds only an empty public class with no fields or methods.
 */
package com.beldevex.dom.dom2html;

public class DOM2HtmlConverterOld {
}
