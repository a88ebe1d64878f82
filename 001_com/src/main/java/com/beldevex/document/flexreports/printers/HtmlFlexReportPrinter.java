package com.beldevex.document.flexreports.printers;

import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.flexreports.FlexCell;
import com.beldevex.document.flexreports.FlexRowKind;
import com.beldevex.document.flexreports.SpanInfo;
import com.beldevex.document.flexreports.pivot.PivotRow;

/**
 * Prints a flex report as an HTML page with one table into the given builder. Each row carries the
 * id of its group (see PivotRow.id), so a collapsible group cell can hide the data rows of its
 * group and sub-groups.
 */
public class HtmlFlexReportPrinter extends FlexReportPrinter {

	private StringBuilder m_out;
	private boolean m_pageOpen;

	public HtmlFlexReportPrinter(StringBuilder out) {
		m_out = out;
	}

	private void pageBegin() {
		m_pageOpen = true;
		m_out.append("<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		m_out.append("<style type=\"text/css\">");
		m_out.append("table.flexreport{border-collapse:collapse;font-family:Arial,sans-serif;font-size:12px}");
		m_out.append("table.flexreport td,table.flexreport th{border:1px solid #999;padding:2px 4px;vertical-align:top}");
		m_out.append("table.flexreport tr.heading{background-color:#e0e0e0}");
		m_out.append("table.flexreport tr.subtotal{background-color:#f0f0f0}");
		m_out.append("table.flexreport tr.grandtotal{background-color:#e0e0e0}");
		m_out.append("table.flexreport td.num{text-align:right}");
		m_out.append("table.flexreport .collapsible{cursor:pointer}");
		m_out.append("</style>");
		m_out.append("<script type=\"text/javascript\">");
		// hides or shows the data rows of a group and its sub-groups, but not the row clicked in
		m_out.append("function pkToggleGroup(cell,id){var own=cell.parentNode;var rows=document.getElementsByTagName('tr');var hide=null;");
		m_out.append("for(var i=0;i<rows.length;i++){var r=rows[i];if(r==own||r.className!='data')continue;var g=r.getAttribute('data-group');");
		m_out.append("if(g&&(g==id||g.indexOf(id+'_')==0)){if(hide==null)hide=r.style.display!='none';r.style.display=hide?'none':'';}}}");
		m_out.append("</script>");
		m_out.append("</head><body>");
	}

	private void pageEnd() {
		if (m_pageOpen)
			m_out.append("</body></html>");
		m_pageOpen = false;
	}

	@Override
	public void emptyReport() {
		pageBegin();
		m_out.append("<div class=\"flexreport-empty\">");
		m_out.append(escape(m_ctx != null ? m_ctx.getRenderConfig().getString("ReportIsEmpty") : ""));
		m_out.append("</div>");
		pageEnd();
	}

	@Override
	public void reportBegin() {
		pageBegin();
		if (m_ctx != null && m_ctx.getCfg().getReportName() != null && m_ctx.getCfg().getReportName().length() > 0) {
			m_out.append("<h3>");
			m_out.append(escape(m_ctx.getCfg().getReportName()));
			m_out.append("</h3>");
		}
		m_out.append("<table class=\"flexreport\">");
	}

	@Override
	public void reportEnd() {
		m_out.append("</table>");
		pageEnd();
	}

	@Override
	public void rowBegin(PivotRow row, FlexRowKind kind) {
		m_out.append("<tr class=\"");
		m_out.append(kind.name().toLowerCase());
		m_out.append("\"");
		if (row != null && row.id != null) {
			m_out.append(" data-group=\"");
			m_out.append(escape(row.id));
			m_out.append("\"");
		}
		m_out.append(">");
	}

	@Override
	public void rowEnd() {
		m_out.append("</tr>\n");
	}

	@Override
	public void cell(PivotRow row, SpanInfo span, FlexCell cell) {
		boolean numeric = cell.getDataType() == FieldDataType.INTEGER || cell.getDataType() == FieldDataType.LONG
				|| cell.getDataType() == FieldDataType.DOUBLE || cell.getDataType() == FieldDataType.TIME_AMOUNT;
		m_out.append("<td");
		if (span != null && span.getColSpan() > 1)
			m_out.append(" colspan=\"").append(span.getColSpan()).append("\"");
		if (span != null && span.getRowSpan() > 1)
			m_out.append(" rowspan=\"").append(span.getRowSpan()).append("\"");
		StringBuilder cls = new StringBuilder();
		if (numeric)
			cls.append("num");
		if (cell.isCollapsible() && row != null && row.id != null)
			cls.append(cls.length() > 0 ? " " : "").append("collapsible");
		if (cls.length() > 0)
			m_out.append(" class=\"").append(cls).append("\"");
		if (cell.isCollapsible() && row != null && row.id != null)
			m_out.append(" onclick=\"pkToggleGroup(this,'").append(escape(row.id)).append("')\"");
		if (cell.getWidth() != null && cell.getWidth().length() > 0)
			m_out.append(" style=\"width:").append(escape(cell.getWidth())).append("\"");
		m_out.append(">");
		if (cell.isStrong())
			m_out.append("<b>");
		m_out.append(escape(cell.getText()).replace("\n", "<br>"));
		if (cell.isStrong())
			m_out.append("</b>");
		m_out.append("</td>");
	}

	/**
	 * HTML-escapes text and attribute values; null gives "".
	 */
	static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
