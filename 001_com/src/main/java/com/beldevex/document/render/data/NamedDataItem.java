/*
 * Adds no members to DataItem; CalcFieldItem and DatasetFieldItem extend it.
 */
package com.beldevex.document.render.data;

public class NamedDataItem extends DataItem{

}
