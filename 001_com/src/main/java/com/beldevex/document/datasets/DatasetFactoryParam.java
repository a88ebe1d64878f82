package com.beldevex.document.datasets;

import java.io.Serializable;

/**
 * One named filter property. Value, a second value and a condition string are kept as plain
 * strings, with no checks between them.
 */
public class DatasetFactoryParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_name;
	private String m_value;
	private String m_value2;
	private String m_cond;

  /**
   * Sets the name of this filter property
   * 
   * @param name name
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * Obtains the name of this filter property
   * 
   * @return name
   */
  public String getName() {
    return m_name;
  }

  /**
   * Sets the value of this filter property
   * 
   * @param value value
   */
  public void setValue(String value) {
    m_value = value;
  }

  /**
   * Obtains the value of this filter property
   * 
   * @return value
   */
  public String getValue() {
    return m_value;
  }
  
  /**
   * Optional second operand. It stays null unless it is assigned.
   */
  public void setValue2(String value2) {
    m_value2 = value2;
  }

  public String getValue2() {
    return m_value2;
  }
  
  public void setCond(String cond) {
    m_cond = cond;
  }

  public String getCond() {
    return m_cond;
  }
}
