package com.beldevex.document.flexreports.printers;

import com.beldevex.document.flexreports.FlexCell;
import com.beldevex.document.flexreports.FlexGenCtx;
import com.beldevex.document.flexreports.FlexRowKind;
import com.beldevex.document.flexreports.SpanInfo;
import com.beldevex.document.flexreports.pivot.PivotRow;

/**
 * Output of a flex report. The generators call setCtx first, then either emptyReport alone, or
 * reportBegin, rows of cells (rowBegin, cell..., rowEnd) and reportEnd. The row passed to rowBegin
 * and cell is null for heading and grand total rows.
 */
public abstract class FlexReportPrinter {

	protected FlexGenCtx m_ctx;

	public void setCtx(FlexGenCtx ctx) {
		m_ctx = ctx;
	}

	public FlexGenCtx getCtx() {
		return m_ctx;
	}

	/**
	 * Called instead of the whole table when there is no data.
	 */
	public abstract void emptyReport();

	public abstract void reportBegin();

	public abstract void reportEnd();

	public abstract void rowBegin(PivotRow row, FlexRowKind kind);

	public abstract void rowEnd();

	/**
	 * Span values of 0 or 1 mean the cell spans nothing beyond itself.
	 */
	public abstract void cell(PivotRow row, SpanInfo span, FlexCell cell);
}
