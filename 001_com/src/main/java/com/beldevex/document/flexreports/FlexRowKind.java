/*
 * Kinds of rows in a flex report: headings, data, subtotals and grand totals.
 */
package com.beldevex.document.flexreports;

public enum FlexRowKind {
  HEADING,
  DATA,
  SUBTOTAL,
  GRANDTOTAL,
}
