/*
 * Mutable value for one report cell. The constructors set its display text and data type, and
 * setters add the strong and collapsible flags, a width string and a numeric value.
 */
package com.beldevex.document.flexreports;

import com.beldevex.document.datasets.FieldDataType;

public class FlexCell {
  String m_text;
  boolean m_strong;
  boolean m_collapsible;
  String m_width;
  FieldDataType m_dataType;
  /**
   * Stays 0.0 unless setDoubleValue is called. FlexGenCtx sets it only for TIME_AMOUNT fields,
   * where it holds hours.
   */
  double m_doubleValue;
  
  public double getDoubleValue() {
    return m_doubleValue;
  }
  public void setDoubleValue(double doubleValue) {
    m_doubleValue = doubleValue;
  }
  public FieldDataType getDataType() {
    return m_dataType;
  }
  public void setDataType(FieldDataType dataType) {
    this.m_dataType = dataType;
  }
  public String getWidth() {
    return m_width;
  }
  public void setWidth(String width) {
    this.m_width = width;
  }
  public boolean isCollapsible() {
    return m_collapsible;
  }
  public void setCollapsible(boolean collapsible) {
    this.m_collapsible = collapsible;
  }
  public String getText() {
    return m_text;
  }
  public void setText(String text) {
    this.m_text = text;
  }
  public boolean isStrong() {
    return m_strong;
  }
  public void setStrong(boolean strong) {
    this.m_strong = strong;
  }
  
  public FlexCell(String text, FieldDataType dataType) {
    m_text = text;
    m_dataType = dataType;
  }
  
  /**
   * Same as the two-argument constructor plus the strong flag; width stays null and the other flag
   * false.
   */
  public FlexCell(String text, FieldDataType dataType, boolean strong) {
    this(text, dataType);
    m_strong = strong;
  }
  

}
