package com.beldevex.document.json;

import java.util.ArrayList;
import java.util.List;

import com.beldevex.commands.DataField;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.render.DataTreeWalker;
import com.beldevex.document.render.TicketStructureWalker;
import com.beldevex.document.render.ViewRenderer;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DatasetFieldItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;

/**
 * Writes a rendered dataset as JSON for the {diag} macro (flot charts). The object holds:
 * <ul>
 * <li><code>fields</code>: the field names of the dataset records, in the order of the dataset body;</li>
 * <li><code>records</code>: one array of values per record (numbers raw, other values formatted);</li>
 * <li><code>data</code>: the flot series, one per field after the first: <code>{label, data:[[x,y]..]}</code>.
 * x is the value of the first field when it is numeric, else the record number, and then
 * <code>ticks</code> holds <code>[number, text]</code> of the first field for the x axis.</li>
 * </ul>
 * A dataset without records gives <code>{}</code>. Inner datasets are not written.
 */
public class JSONGenerator {

	private ViewRenderer m_renderer;

	public JSONGenerator() {
	}

	public void setRenderer(ViewRenderer renderer) {
		m_renderer = renderer;
	}

	/**
	 * Escapes the text for the inside of a JSON string; null gives "".
	 */
	public static String escape(String s) {
		if(null == s)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if(c < 0x20) {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for(int k = hex.length(); k < 4; k++)
						sb.append('0');
					sb.append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	public String getJSON(DatasetItem dataset) {
		final DatasetDef def = dataset.getDefinition();
		final List<DatasetFieldDef> fields = new ArrayList<DatasetFieldDef>();
		final List<String> names = new ArrayList<String>();
		for(DatasetFieldDef f : TicketStructureWalker.getDatasetRecordFields(def)) {
			if(!names.contains(f.getName())) {
				names.add(f.getName());
				fields.add(f);
			}
		}
		final List<DatasetRecordItem> records = new ArrayList<DatasetRecordItem>();
		new DataTreeWalker() {
			@Override
			protected void recordFound(DatasetRecordItem row) {
				records.add(row);
			}
		}.walk((DataItem) dataset, false);
		if(records.isEmpty() || fields.isEmpty())
			return "{}";

		StringBuilder sb = new StringBuilder();
		sb.append("{\"fields\":[");
		for(int i = 0; i < names.size(); i++) {
			if(i > 0)
				sb.append(',');
			sb.append('"').append(escape(names.get(i))).append('"');
		}
		sb.append("],\"records\":[");
		for(int r = 0; r < records.size(); r++) {
			if(r > 0)
				sb.append(',');
			sb.append('[');
			for(int i = 0; i < fields.size(); i++) {
				if(i > 0)
					sb.append(',');
				appendValue(sb, def, fields.get(i), value(records.get(r), fields.get(i)));
			}
			sb.append(']');
		}
		sb.append(']');

		boolean numericX = true;
		for(DatasetRecordItem rec : records) {
			DataField x = value(rec, fields.get(0));
			if(null != x && !x.isNull() && !x.isNumeric())
				numericX = false;
		}
		int firstSeries = fields.size() > 1 ? 1 : 0;
		sb.append(",\"data\":[");
		for(int i = firstSeries; i < fields.size(); i++) {
			if(i > firstSeries)
				sb.append(',');
			sb.append("{\"label\":\"").append(escape(fields.get(i).getName())).append("\",\"data\":[");
			for(int r = 0; r < records.size(); r++) {
				if(r > 0)
					sb.append(',');
				sb.append('[');
				DataField x = value(records.get(r), fields.get(0));
				if(firstSeries == 0 || !numericX || null == x || x.isNull())
					sb.append(r);
				else
					sb.append(number(x.getAsDouble()));
				sb.append(',');
				DataField y = value(records.get(r), fields.get(i));
				if(null == y || y.isNull() || !y.isNumeric())
					sb.append("null");
				else
					sb.append(number(y.getAsDouble()));
				sb.append(']');
			}
			sb.append("]}");
		}
		sb.append(']');
		if(firstSeries > 0 && !numericX) {
			sb.append(",\"ticks\":[");
			for(int r = 0; r < records.size(); r++) {
				if(r > 0)
					sb.append(',');
				sb.append('[').append(r).append(',');
				appendString(sb, def, fields.get(0), value(records.get(r), fields.get(0)));
				sb.append(']');
			}
			sb.append(']');
		}
		sb.append('}');
		return sb.toString();
	}

	private static DataField value(DatasetRecordItem rec, DatasetFieldDef f) {
		DatasetFieldItem item = rec.getItems().get(f.getName());
		return null == item ? null : item.getData();
	}

	private void appendValue(StringBuilder sb, DatasetDef def, DatasetFieldDef f, DataField v) {
		if(null == v || v.isNull())
			sb.append("null");
		else if(v.isNumeric())
			sb.append(number(v.getAsDouble()));
		else
			appendString(sb, def, f, v);
	}

	private void appendString(StringBuilder sb, DatasetDef def, DatasetFieldDef f, DataField v) {
		if(null == v || v.isNull()) {
			sb.append("null");
			return;
		}
		String s = null == m_renderer ? v.getAsString() : m_renderer.getFormattedData(v, f.getFormat(), def.getName(), f.getName());
		sb.append('"').append(escape(s)).append('"');
	}

	private static String number(double d) {
		if(Double.isNaN(d) || Double.isInfinite(d))
			return "null";
		if(d == Math.rint(d) && Math.abs(d) < 1e15)
			return String.valueOf((long) d);
		return String.valueOf(d);
	}
}
