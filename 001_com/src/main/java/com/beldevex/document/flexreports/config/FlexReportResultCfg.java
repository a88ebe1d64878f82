/*
 * One result of a report: a field name and the name of its aggregate function. The generator uses
 * the field to look up a cell's value and passes both to the cell factory. It serialises to an
 * object with the keys field and agg, which FlexReportDeserializer.readResult reads back.
 */
package com.beldevex.document.flexreports.config;

import com.beldevex.document.json.JSONGenerator;

public class FlexReportResultCfg implements IFlexReportCfgItem{
    private String m_field;
    private String m_aggFunc;

    public FlexReportResultCfg() {
        super();
    }
    public FlexReportResultCfg(String field, String aggFunc) {
        m_field = field;
        m_aggFunc = aggFunc;
    }
    public String getField() {
        return m_field;
    }
    public void setField(String field) {
        m_field = field;
    }
    public String getAggFunc() {
        return m_aggFunc;
    }
    public void setAggFunc(String aggFunc) {
        m_aggFunc = aggFunc;
    }
	@Override
	public String toJson(StringBuilder b) {
		b.append("{");
		b.append("\"field\":\"").append(JSONGenerator.escape(m_field)).append("\", ");
		b.append("\"agg\":\"").append(JSONGenerator.escape(m_aggFunc)).append("\"");
		
		b.append("}");
		return b.toString();
	}
    
    
}
