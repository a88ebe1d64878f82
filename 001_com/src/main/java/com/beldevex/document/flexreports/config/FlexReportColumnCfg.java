/*
 * Settings for one report column: the field name it shows, a width kept as a string, and a
 * plainReportFunc value. toJson writes them as an object with the keys column, width and
 * plainReportFunc, which FlexReportDeserializer reads back.
 */
package com.beldevex.document.flexreports.config;

import com.beldevex.document.json.JSONGenerator;

public class FlexReportColumnCfg implements IFlexReportCfgItem{
    public FlexReportColumnCfg(String name) {
        m_column = name;
    }
    public FlexReportColumnCfg(String name, String plainReportFunc) {
        m_column = name;
        m_plainReportFunc = plainReportFunc;
    }

    String m_column;
    
	String m_width;
    
    String m_plainReportFunc;
    
    public String getColumn() {
        return m_column;
    }

    public void setColumn(String column) {
        m_column = column;
    }
    
    public String getWidth() {
		return m_width;
	}

    public void setWidth(String m_width) {
		this.m_width = m_width;
	}
    
    public String getPlainReportFunc() {
        return m_plainReportFunc;
    }

    public void setPlainReportFunc(String plainReportFunc) {
        m_plainReportFunc = plainReportFunc;
    }

	@Override
	public String toJson(StringBuilder b) {
		b.append("{");
		b.append("\"column\":\"").append(JSONGenerator.escape(m_column)).append("\", ");
		b.append("\"width\":\"").append(JSONGenerator.escape(m_width)).append("\", ");
        b.append("\"plainReportFunc\":\"").append(JSONGenerator.escape(m_plainReportFunc)).append("\"");
		
		b.append("}");
		return b.toString();
	}

}
