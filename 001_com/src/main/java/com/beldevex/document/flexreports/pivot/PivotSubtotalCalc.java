/*
 * Computes subtotals for one pivot cell. For each configured result it gathers every descendant of
 * the given row and reads each one's stored aggregate in the given column. It then combines those
 * values with the result's function (sum, count, avg, max or min) into a map keyed by field.
 */
package com.beldevex.document.flexreports.pivot;

import com.beldevex.commands.DataField;
import com.beldevex.document.flexreports.FlexGenCtx;
import com.beldevex.document.flexreports.config.FlexReportResultCfg;

import java.util.ArrayList;
import java.util.HashMap;

public class PivotSubtotalCalc {
	enum AggFunc {
		SUM, COUNT, AVG, MAX, MIN
	};
	FlexGenCtx m_ctx;
	PivotReportStruct m_struct;
	
	public PivotSubtotalCalc(FlexGenCtx ctx, PivotReportStruct struct) {
		m_ctx = ctx;
		m_struct = struct;
	}
	
	/**
	 * Matching is case-sensitive, and any other name falls back to SUM.
	 */
	private AggFunc getFunc(FlexReportResultCfg af) {
		if ("avg".equals(af.getAggFunc()))
			return AggFunc.AVG;
		if ("count".equals(af.getAggFunc()))
			return AggFunc.COUNT;
		if ("max".equals(af.getAggFunc()))
			return AggFunc.MAX;
		if ("min".equals(af.getAggFunc()))
			return AggFunc.MIN;
		return AggFunc.SUM;
	}
	
	/**
	 * Pre-order flattening of all descendants at every level, without the row itself, so values
	 * stored on intermediate rows are included too.
	 */
	private void addNodes(PivotRow row, ArrayList<PivotRow> list) {
		if (row.nodesCount()>0) {
			for(PivotRow child : row.getNodes()) {
				list.add(child);
				addNodes(child, list);
			}
		}
	}

	public HashMap<String, DataField> calcCellSubtotals(PivotRow row, PivotColumn col) {
		HashMap<String, DataField> subtotal = new HashMap<String, DataField>();
		
		for(FlexReportResultCfg af : m_ctx.getCfg().getResults()) {
			AggFunc func = getFunc(af);
			ArrayList<PivotRow> list = new ArrayList<PivotRow>();
			// Counts the rows that contributed to the running AVG sum for this result.
			int avgCount = 0;
			addNodes(row, list);
			
			for(PivotRow child : list) {
				HashMap<String, DataField> cellAggs = m_struct.getAggsForCell(child, col);
				if (cellAggs==null)
					continue;
				DataField cellAgg = cellAggs.get(af.getField());
				if (cellAggs != null) {
					DataField current;
					switch(func) {
					// SUM and COUNT behave alike here. Numeric values are added as doubles, while
					// each non-numeric value adds 1 to an INT count. Example: 2.5 and 4 give
					// "6.5".
					case SUM:
					case COUNT:
						current = subtotal.get(af.getField());
						if (cellAgg.isNumeric()) {
							if (current==null)
								current = new DataField("0", DataField.Type.DOUBLE);
							DataField newvalue = new DataField(String.valueOf(current.getAsDouble()+cellAgg.getAsDouble()), DataField.Type.DOUBLE);
							subtotal.put(af.getField(), newvalue);
						} else {
							if (current==null)
								current = new DataField("0", DataField.Type.INT);
							DataField newvalue = new DataField(String.valueOf(current.getAsInt()+1), DataField.Type.INT);
							subtotal.put(af.getField(), newvalue);
						}
						break;
					// The sum is kept here and divided by `avgCount` after the loop. Example: 2, 4
					// and 9 give 15/3 = 5.0.
					case AVG:
						current = subtotal.get(af.getField());
						if (current==null)
							current = new DataField("0", DataField.Type.DOUBLE);
						DataField newvalue = new DataField(String.valueOf(current.getAsDouble()+cellAgg.getAsDouble()), DataField.Type.DOUBLE);
						subtotal.put(af.getField(), newvalue);
						avgCount++;
						break;
					// Compares values as doubles but stores a copy of the winning cell value,
					// which keeps its own type.
					case MAX:
						current = subtotal.get(af.getField());
						if (current==null || cellAgg.getAsDouble()>current.getAsDouble()) {
							subtotal.put(af.getField(), cellAgg.copy());
						}
						break;
					case MIN:
						current = subtotal.get(af.getField());
						if (current==null || cellAgg.getAsDouble()<current.getAsDouble()) {
							subtotal.put(af.getField(), cellAgg.copy());
						}
						break;
					}
					
				}
			}
			switch(func) {
			case AVG:
				DataField current = subtotal.get(af.getField());
				// If no row contributed, the field gets no entry, which also avoids dividing by
				// zero.
				if (current==null)
					break;
				DataField newvalue = new DataField(String.valueOf(current.getAsDouble()/avgCount), DataField.Type.DOUBLE);
				subtotal.put(af.getField(), newvalue);
				break;
			}
		}
		return subtotal;
	}

		
}
