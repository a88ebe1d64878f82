/*
 * Builds the pivot layout for a ticket. It first runs a `DatasetProcessor` on the ticket, then
 * walks the resulting data tree. Groupings on configured column fields become a sorted tree of
 * `PivotColumn` nodes, in which equal values are merged. All other groupings become a `PivotRow`
 * tree in walk order. Each aggregate met during the walk is filed in the grid under the current
 * row and column nodes. `m_col` and `m_row` are cursors shared by the walker callbacks; they step
 * down when a grouping starts and back up when it finishes. `prepare` must run before the grid,
 * bottom columns or cell aggregates hold data.
 */
package com.beldevex.document.flexreports.pivot;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.flexreports.FlexGenCtx;
import com.beldevex.document.flexreports.config.FlexReportColumnCfg;
import com.beldevex.document.render.DataTreeWalker;
import com.beldevex.document.render.DatasetProcessor;
import com.beldevex.document.render.IDatasetProcessorListener;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.CalcFieldItem;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetGroupingItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PivotReportStruct {
	PivotRow m_rowsRoot = new PivotRow(null, null, false, null);
	/**
	 * Keyed by row node, then column node, then aggregate name; filled only during the walk in
	 * `prepare`.
	 */
	HashMap<PivotRow, HashMap<PivotColumn, HashMap<String,DataField>>> m_grid = new HashMap<PivotRow, HashMap<PivotColumn,HashMap<String,DataField>>>();
	public PivotColumn getColumnsRoot() {
		return this.m_columnsRoot;
	}

	public ArrayList<PivotColumn> getBottomCols() {
		return this.m_bottomCols;
	}

	public PivotRow getRowsRoot() {
		return m_rowsRoot;
	}

	public HashMap<PivotRow, HashMap<PivotColumn, HashMap<String, DataField>>> getGrid() {
		return this.m_grid;
	}

	PivotColumn m_columnsRoot = new PivotColumn(null, null, false, null);
	ArrayList<PivotColumn> m_bottomCols;


	FlexGenCtx m_ctx;
	DatasetProcessor m_dp;

	public PivotReportStruct(FlexGenCtx ctx) {
		m_ctx = ctx;
	}

	PivotColumn m_col;
	PivotRow m_row;

	IDatasetProcessorListener m_dplistener = new IDatasetProcessorListener() {
		
		@Override
		public void onTicketComplete(TicketItem ticket) {
		}

		@Override
		public void onNewAfield(AggDatasetFieldItem field, DataRecordSetItem recordSet) {
		}

		@Override
		public void onHeader(HeaderDef header, DataItem group) {
		}

		@Override
		public void onFooter(FooterDef footer, DataItem group) {
		}

		@Override
		public void onDatasetRow(DatasetRecordItem rowRecord) {
		}

		@Override
		public void onDatasetRequestError(DatasetItem dataset,
				Throwable cause) {
		}

		@Override
		public void onDatasetRendered(DatasetItem datasetItem) {
		}

		@Override
		public void endGrouping(DatasetGroupingItem datasetItem) {
		}

		@Override
		public void endDataset(DatasetItem datasetItem) {
		}

		@Override
		public void beginGrouping(DatasetGroupingItem datasetItem) {
		}

		@Override
		public void beginDataset(DatasetItem datasetItem) {
		}
	}; 

	/**
	 * Keeps children ordered by `compareFields`: the new node goes before the first child that
	 * compares greater, and an equal child is returned as is. Equal grouping values under
	 * different row groups therefore share one column node. Example: children A and C, adding B,
	 * gives A, B, C.
	 */
	private PivotColumn addColumnSorted(PivotColumn currentCol,
			DataField value, boolean bottom, FieldMetadata fmeta) {
		for (int i=0; i<currentCol.nodes.size(); i++) {
			PivotColumn c = currentCol.nodes.get(i);
			int compare = m_ctx.getRenderConfig().compareFields(c.value, c.fmeta, value, fmeta);
			if (compare>0) {
				PivotColumn cc = new PivotColumn(currentCol, value, bottom, fmeta);
				currentCol.nodes.add(i, cc);
				return cc;
			} else if (compare==0) {
				return c;
			};
		}
		PivotColumn cc = new PivotColumn(currentCol, value, bottom, fmeta);
		currentCol.nodes.add(cc);
		return cc;
	}

	/**
	 * Depth-first and in sibling order; it stops at a bottom node without looking at its children.
	 */
	private void findBottomCols(PivotColumn col, ArrayList<PivotColumn> cols) {
		if (col.bottom) {
			cols.add(col);
		} else
			for(PivotColumn c : col.nodes) {			
				findBottomCols(c, cols);
			}
	}

	/**
	 * Returns -1 for a field that is not a configured column, which makes the walker treat it as a
	 * row grouping.
	 */
	private int getColumnIndex(String colName) {
		for (int i=0; i<m_ctx.getCfg().getColumns().size(); i++) {
			FlexReportColumnCfg col = m_ctx.getCfg().getColumns().get(i);
			if (colName.equals(col.getColumn()) )
				return i;
		}
		return -1;
	}

	public void prepare(TicketDef ticket) {	
		// Every listener callback is empty; results are read afterwards through `getTicketItem`.
		m_dp = new DatasetProcessor(m_dplistener, m_ctx.getFactory());
		
		// Both cursors start at the roots so the walk's nesting maps onto the trees from the top.
		m_col = m_columnsRoot;
		m_row = m_rowsRoot;
		
		m_dp.execute(ticket, new HashMap<String, String>());
		
		DataTreeWalker w = new DataTreeWalker() {
			protected void groupingStarted(DatasetGroupingItem gr) {
				super.groupingStarted(gr);

				String name = gr.getDefinition().getGroupingFieldName();
				int colIndex = getColumnIndex(name);
				if (colIndex>-1) {
					// A column is bottom only for the last configured column field; with columns
					// [year, month], month nodes are bottom.
					m_col = addColumnSorted(m_col, gr.getGroupingValue(), 
							colIndex == m_ctx.getCfg().getColumns().size()-1, m_ctx.getFieldMeta(name));
				} else {
					int rowIndex = m_ctx.getCfg().getRows().indexOf(name);
					// Row nodes are neither merged nor sorted: each grouping adds a new child, in
					// walk order.
					PivotRow r = new PivotRow(m_row, gr.getGroupingValue(), 
							rowIndex == m_ctx.getCfg().getRows().size()-1, m_ctx.getFieldMeta(name));
					m_row.addNode(r);
					m_row = r;
				};
			};
			@Override
			protected void calcFieldFound(CalcFieldItem calcFieldItem) {
				super.calcFieldFound(calcFieldItem);
				assert(calcFieldItem instanceof AggDatasetFieldItem);
				AggDatasetFieldItem agg = (AggDatasetFieldItem)calcFieldItem;
				// Creates the inner maps on first use; a second aggregate with the same name in
				// the same cell replaces the first.
				HashMap<PivotColumn, HashMap<String,DataField>> columns = m_grid.get(m_row);
				if (columns == null) {
					columns = new HashMap<PivotColumn, HashMap<String,DataField>>();
					m_grid.put(m_row, columns);
				}
				HashMap<String, DataField> aggs = columns.get(m_col);
				if (aggs == null) {
					aggs = new HashMap<String, DataField>();
					columns.put(m_col, aggs);
				}
				aggs.put(agg.getDefinition().getName(), agg.getValue());
			}
			// Moves back the same kind of cursor that `groupingStarted` moved, so the cursors stay
			// matched to the nesting.
			protected void groupingFinished(DatasetGroupingItem gr) {
				int colIndex = getColumnIndex(gr.getDefinition().getGroupingFieldName());
				if (colIndex>-1) {
					m_col = m_col.parent;
				} else {
					m_row = m_row.parent;
				}
			};
		};
		w.walk(m_dp.getTicketItem());
		
		// Starts from the root's children; with no column fields the root, which holds the row
		// aggregates, is the one bottom column.
		m_bottomCols = new ArrayList<PivotColumn>();
		for(PivotColumn col : m_columnsRoot.nodes) {
			findBottomCols(col, m_bottomCols);
		}
		if (m_ctx.getCfg().getColumns().isEmpty())
			m_bottomCols.add(m_columnsRoot);
	}

	/**
	 * Bottom rows span 1, and other rows sum their children's spans. When group footers are on and
	 * the row's field index is below total-2, one row per child is added. Example: rows [a,b,c],
	 * with an a-node holding two children of span 3 each, gives 6+2=8.
	 */
	public int getRowSpan(PivotRow r) {
		if (r.bottom)
			return 1;
		int span = 0;
		for(PivotRow cc : r.getNodes()) {
			span+=getRowSpan(cc);
		}
		int index = m_ctx.getCfg().getRows().indexOf(r.fmeta.getName());
		int total = m_ctx.getCfg().getRows().size();
		if (m_ctx.getCfg().getGroupFootersMode()>0 &&
				index < total-2)
			span+=r.nodesCount();
		return span;
	}

	/**
	 * Null when the row has no aggregates, or has none for this column.
	 */
	public HashMap<String, DataField> getAggsForCell(PivotRow row, PivotColumn col) {
		HashMap<PivotColumn, HashMap<String, DataField>> cols = m_grid.get(row);
		if (cols != null)
			return cols.get(col);
		return null;
	}
}
