/*
 * Holds the settings of one flexible report: source dataset name, report kind, grand-total flags,
 * group footer mode, plain-report ordering, period, name, and four lists of row field names,
 * column settings, result settings and dataset parameters. The lists are created with the object,
 * and their getters return the live lists, so callers such as the deserializer fill them by adding
 * to them. toJson writes every setting into a JSON object whose keys match the ones
 * FlexReportDeserializer reads back, so a saved configuration can be restored.
 */
package com.beldevex.document.flexreports.config;

import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.json.JSONGenerator;

import java.util.ArrayList;

public class FlexReportCfg implements IFlexReportCfgItem{
    /**
     * Values for m_reportKind; a new configuration starts as a pivot.
     */
    public static final int KIND_PIVOT = 0;
    public static final int KIND_PLAIN_REPORT = 1;

    private String m_datasetName;
    private String m_reportName;
    private int m_reportKind = KIND_PIVOT;
    String m_plainReportOrderBy;
    boolean m_showRowsGrandTotal;
    boolean m_showColsGrandTotal;

    String m_period;

    public String getPeriod() {
        return m_period;
    }

    public void setPeriod(String period) {
        m_period = period;
    }

    /**
     * Values for m_groupFootersMode; the field's default of 0 means footers are off. The pivot
     * generator prints subtotal rows for any mode above GROUP_FOOTERS_DISABLED, and marks group
     * cells collapsible only for GROUP_FOOTERS_COLLAPSIBLE.
     */
    public static final int GROUP_FOOTERS_DISABLED = 0;
    public static final int GROUP_FOOTERS_COLLAPSIBLE = 1;
	public static final int GROUP_FOOTERS_ENABLED = 2;
	
	int m_groupFootersMode;
    
    public int getGroupFootersMode() {
        return m_groupFootersMode;
    }

    public void setGroupFootersMode(int groupFootersMode) {
        this.m_groupFootersMode = groupFootersMode;
    }

    public boolean isShowRowsGrandTotal() {
        return m_showRowsGrandTotal;
    }

    public void setShowRowsGrandTotal(boolean showRowsGrandTotal) {
        m_showRowsGrandTotal = showRowsGrandTotal;
    }

    public boolean isShowColsGrandTotal() {
        return m_showColsGrandTotal;
    }

    public void setShowColsGrandTotal(boolean showColsGrandTotal) {
        m_showColsGrandTotal = showColsGrandTotal;
    }


    public String getPlainReportOrderBy() {
        return m_plainReportOrderBy;
    }

    public void setPlainReportOrderBy(String plainReportOrderBy) {
        m_plainReportOrderBy = plainReportOrderBy;
    }

    public int getReportKind() {
        return m_reportKind;
    }

    public void setReportKind(int reportKind) {
        m_reportKind = reportKind;
    }

    public String getDatasetName() {
        return m_datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.m_datasetName = datasetName;
    }

    public String getReportName() {
        return m_reportName;
    }

    public void setReportName(String reportName) {
        m_reportName = reportName;
    }

    public ArrayList<String> getRows() {
        return m_rows;
    }

    public ArrayList<FlexReportColumnCfg> getColumns() {
        return m_columns;
    }

    public ArrayList<FlexReportResultCfg> getResults() {
        return m_results;
    }

    /**
     * Row field names in order; the pivot generator uses a field's position here to work out how
     * many label columns a subtotal cell spans.
     */
    private ArrayList<String> m_rows = new ArrayList<>();
    private ArrayList<FlexReportColumnCfg> m_columns = new ArrayList<>();
    private ArrayList<FlexReportResultCfg> m_results = new ArrayList<>();

    /**
     * Dataset parameters, each written to JSON with name, cond, value and value2.
     */
    private ArrayList<DatasetFactoryParam> m_params = new ArrayList<>();

    public ArrayList<DatasetFactoryParam> getParams() {
        return m_params;
    }

	@Override
	public String toJson(StringBuilder b) {
		b.append("{");
		b.append("\"dataset\":\"").append(JSONGenerator.escape(m_datasetName)).append("\", ");
		b.append("\"kind\":").append(m_reportKind).append(", ");
		b.append("\"groupFootersMode\":").append(m_groupFootersMode).append(", ");
		b.append("\"showRowsGrandTotal\":").append(m_showRowsGrandTotal ? "true" : "false").append(", ");
		b.append("\"showColsGrandTotal\":").append(m_showColsGrandTotal ? "true" : "false").append(", ");
		b.append("\"plainReportOrderBy\":\"").append(JSONGenerator.escape(m_plainReportOrderBy)).append("\", ");
		b.append("\"period\":\"").append(JSONGenerator.escape(m_period)).append("\", ");
		b.append("\"reportName\":\"").append(JSONGenerator.escape(m_reportName)).append("\", ");

		// Each column writes itself; a comma goes before every element but the first, so an empty
		// list gives [].
		b.append("\"cols\":[");
		for(int i=0; i < m_columns.size(); ++i){
			if(i>0)
				b.append(",");
			m_columns.get(i).toJson(b);
		}
		
		b.append("], \"rows\":[");
		for(int i=0; i < m_rows.size(); ++i){
			if(i>0)
				b.append(",");
			b.append("\"");
			b.append(JSONGenerator.escape(m_rows.get(i)));
			b.append("\"");
		}			

		// Results are written under the key "result", which is the key the deserializer reads.
		b.append("], \"result\":[");
		for(int i=0; i < m_results.size(); ++i){
			if(i>0)
				b.append(",");
			m_results.get(i).toJson(b);
		}		
		
		b.append("], \"params\":[");
		// The params loop counts with i++ in the test, so the comma is added before the second and
		// later elements only.
		int i=0;
        for(DatasetFactoryParam param : m_params){
            if(i++>0)
                b.append(",");
            b.append("{");
            b.append("\"name\":\"").append(JSONGenerator.escape(param.getName())).append("\",");
            b.append("\"cond\":\"").append(JSONGenerator.escape(param.getCond())).append("\",");
            b.append("\"value\":\"").append(JSONGenerator.escape(param.getValue())).append("\",");
            b.append("\"value2\":\"").append(JSONGenerator.escape(param.getValue2())).append("\"");
            b.append("}");
        }
		b.append("]");		
		
		b.append("}");
		return b.toString();
	}
}
