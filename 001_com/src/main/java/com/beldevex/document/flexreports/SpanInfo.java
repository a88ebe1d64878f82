/*
 * Mutable pair of column and row span counts for one cell. The no-argument constructor leaves both
 * at zero.
 */
package com.beldevex.document.flexreports;

public class SpanInfo {
  int m_colSpan;
  int m_rowSpan;

  public int getColSpan() {
    return m_colSpan;
  }

  public void setColSpan(int colSpan) {
    this.m_colSpan = colSpan;
  }

  public int getRowSpan() {
    return m_rowSpan;
  }

  public void setRowSpan(int rowSpan) {
    this.m_rowSpan = rowSpan;
  }

  public SpanInfo() {
  }

  public SpanInfo(int colSpan, int rowSpan) {
    m_colSpan = colSpan;
    m_rowSpan = rowSpan;
  }
  
}
