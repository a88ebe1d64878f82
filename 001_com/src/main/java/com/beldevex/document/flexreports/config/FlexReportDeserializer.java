/*
 * Builds a FlexReportCfg from JSON text through an injected IJSONAbstractParser. deserialize
 * parses the text once, reads the scalar settings off the root, then reads the column, row, result
 * and parameter arrays and adds each entry to the new configuration's lists. The keys match those
 * FlexReportCfg.toJson writes. If the parser returns null for the text, the configuration comes
 * back with its default values and empty lists.
 */
package com.beldevex.document.flexreports.config;

import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.json.IJSONAbstractParser;

import java.util.List;

public class FlexReportDeserializer {
	IJSONAbstractParser m_parser;

	public FlexReportDeserializer(IJSONAbstractParser object) {
		m_parser = object;
	}


	/**
	 * Null entries in the cols array are skipped; a column's width and plainReportFunc are set
	 * after construction from the same JSON object.
	 */
	private void readCol(FlexReportCfg cfg, Object col) {
		if(col==null)
			return;
		
		FlexReportColumnCfg cc = new FlexReportColumnCfg(m_parser.readString(col, "column"));
		cc.setPlainReportFunc(m_parser.readString(col, "plainReportFunc"));
		cc.setWidth(m_parser.readString(col, "width"));
		cfg.getColumns().add(cc);
	}
	
	private void readResult(FlexReportCfg cfg, Object result) {
		// Each result entry becomes one FlexReportResultCfg built from its field and agg keys.
		FlexReportResultCfg cc = new FlexReportResultCfg(m_parser.readString(result, "field"), m_parser.readString(result, "agg"));
		cfg.getResults().add(cc);
	}
	
	public FlexReportCfg deserialize(String serialized) {
		FlexReportCfg cfg  = new FlexReportCfg();
		Object root = m_parser.parse(serialized);
		if(root!=null){
			cfg.setDatasetName(m_parser.readString(root, "dataset"));
            cfg.setPlainReportOrderBy(m_parser.readString(root, "plainReportOrderBy"));
            cfg.setReportName(m_parser.readString(root, "reportName"));
            cfg.setReportKind(m_parser.readInt(root, "kind"));
            cfg.setGroupFootersMode(m_parser.readInt(root, "groupFootersMode"));
            cfg.setShowColsGrandTotal(m_parser.readBool(root, "showColsGrandTotal"));
            cfg.setShowRowsGrandTotal(m_parser.readBool(root, "showRowsGrandTotal"));
            cfg.setPeriod(m_parser.readString(root, "period"));
            
			// A null cols array leaves the column list empty; the result and params arrays below
			// are handled the same way.
			List<Object> cols = m_parser.readArray(root, "cols");
			if(cols !=null)
				for(Object col : cols){
					readCol(cfg, col);
				}
			
			List<String> rows = m_parser.readStringArray(root, "rows");
			
			cfg.getRows().addAll(rows);
						
			List<Object> results = m_parser.readArray(root, "result");
			if(results !=null)
				for(Object result : results){
					readResult(cfg, result);
				}

			List<Object> params = m_parser.readArray(root, "params");
			if(params !=null)
				for(Object jparam : params){
                    // Each parameter object supplies the four string values that
                    // FlexReportCfg.toJson writes for it.
                    DatasetFactoryParam param = new DatasetFactoryParam();
                    param.setName(m_parser.readString(jparam, "name"));
                    param.setCond(m_parser.readString(jparam, "cond"));
                    param.setValue(m_parser.readString(jparam, "value"));
                    param.setValue2(m_parser.readString(jparam, "value2"));
					cfg.getParams().add(param);
				}
		}
		
		return cfg;
	}

}
