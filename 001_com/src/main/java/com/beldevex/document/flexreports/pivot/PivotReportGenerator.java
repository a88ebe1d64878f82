/*
 * Renders a pivot report through a FlexReportPrinter. buildReport first builds a PivotReportStruct
 * from the context and the ticket, which provides the row tree, the column tree, the bottom
 * columns and the aggregates per cell. It then builds a PivotSubtotalCalc over that structure, and
 * only then runs build, which needs both. build collects the column header rows in m_headerRows
 * and prints them as heading rows. It then walks the row tree with printRow, so that nested group
 * labels share a printed row with their first child, and ends with an optional grand total row.
 * Each bottom column takes one printed cell per configured result, and an optional total column
 * follows them.
 */
package com.beldevex.document.flexreports.pivot;

import com.google.web.bindery.requestfactory.server.Pair;
import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.document.flexreports.FlexCell;
import com.beldevex.document.flexreports.FlexReportGenerator;
import com.beldevex.document.flexreports.FlexRowKind;
import com.beldevex.document.flexreports.SpanInfo;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.flexreports.config.FlexReportResultCfg;
import com.beldevex.document.flexreports.printers.FlexReportPrinter;
import com.beldevex.document.render.BaseRendererConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class PivotReportGenerator extends FlexReportGenerator {
    
    PivotSubtotalCalc m_subCalc;

    PivotReportStruct m_struct;
    
    /**
     * Prints HTML, read with getHTML().
     */
    public PivotReportGenerator(IDatasetFactory datasetFactory, BaseRendererConfig renderConfig, 
            FlexReportCfg cfg) {
        super(datasetFactory, renderConfig, cfg);
    }

    /**
     * Stores the given printer in m_printer after the base constructor has run, so build writes
     * through it.
     */
    public PivotReportGenerator(IDatasetFactory datasetFactory, BaseRendererConfig renderConfig, 
            FlexReportCfg cfg, FlexReportPrinter printer) {
        super(datasetFactory, renderConfig, cfg);
        m_printer = printer;
    }

    /**
     * A bottom column spans one cell per result; any other column spans the sum of its children.
     * Example: with 3 results, a column with two bottom children spans 6.
     */
    private int getColSpan(PivotColumn c) {
        if(c.bottom)
            return m_ctx.getCfg().getResults().size();
        int span = 0;
        for (PivotColumn cc : c.nodes) {
            span += getColSpan(cc);
        }
        return span;
    }

    /**
     * Adds c's header cell to the header row at its depth, then recurses into its children one row
     * lower; build must have created all header rows first. With one result, the bottom columns
     * fill the last header row; with more, the row below them holds the result names.
     */
    private void printColumnHeader(PivotColumn c, int headerRowIndex) {
        int colspan = 1;
        if(c.bottom)
            colspan = m_ctx.getCfg().getResults().size();
        else {
            colspan = getColSpan(c);
        }
        
        ArrayList<Pair<SpanInfo,FlexCell>> headerRow = m_headerRows.get(headerRowIndex);
        headerRow.add(new Pair<SpanInfo, FlexCell>(new SpanInfo(colspan, 1), m_ctx.createDataCell(c.value, c.fmeta, true)));
        
        if(! c.bottom){
            for (PivotColumn child : c.nodes) {
                printColumnHeader(child, headerRowIndex+1);
            }
        }
    }
    
    /**
     * Writes one cell per configured result for a row and column pair. When the structure has no
     * aggregates for the pair, blank cells are written instead, so the column count stays the
     * same.
     */
    private void printCell(PivotRow row, PivotColumn col, boolean strong) {
        HashMap<String,DataField> aggs = m_struct.getAggsForCell(row,col);
        if(aggs != null){
            for (FlexReportResultCfg agg : m_ctx.getCfg().getResults()) {
                DataField data = aggs.get(agg.getField());
                m_printer.cell(row, new SpanInfo(), m_ctx.createDataCell(data, agg.getField(), agg.getAggFunc(), strong));
            }
        } else {
            for (FlexReportResultCfg agg : m_ctx.getCfg().getResults()) {
                m_printer.cell(row, new SpanInfo(), new FlexCell(" ", FieldDataType.STRING, strong) );
            }
        }
    }

    /**
     * The label cell spans every row field column. Subtotals are computed from the rows root, so
     * each bottom column shows its total over all rows; the optional total column uses the rows
     * root and the columns root together.
     */
    public void printGrandTotalRow() {
        m_printer.rowBegin(null, FlexRowKind.GRANDTOTAL);
        m_printer.cell(null, new SpanInfo(m_ctx.getCfg().getRows().size(), 1), 
                new FlexCell(m_ctx.getRenderConfig().getString("PivotTotal"), FieldDataType.STRING, true) );
        
        for (PivotColumn c : m_struct.getBottomCols()) {
                HashMap<String,DataField> subtotals = m_subCalc.calcCellSubtotals(m_struct.getRowsRoot(), c);
                for (FlexReportResultCfg agg : m_ctx.getCfg().getResults()) {
                    DataField subtotal = subtotals.get(agg.getField());
                    if(subtotal != null)
                        m_printer.cell(null, new SpanInfo(), m_ctx.createDataCell(subtotal, agg.getField(), agg.getAggFunc(), true));
                    else
                        m_printer.cell(null, new SpanInfo(), new FlexCell(" ", FieldDataType.STRING, true) );
                }
        }
        if(m_ctx.getCfg().isShowColsGrandTotal()){
            printCell(m_struct.getRowsRoot(), m_struct.getColumnsRoot(), true);
        }
        
        m_printer.rowEnd();
    }
    
    public void printRowSubtotal(PivotRow row) {
        m_printer.rowBegin(row, FlexRowKind.SUBTOTAL);
        // The label cell covers the column of this row's field and of every row field after it.
        // Example: with rows [region, city, store], a city subtotal has colspan 3 - 1 = 2.
        int colspan = m_ctx.getCfg().getRows().size() - m_ctx.getCfg().getRows().indexOf(row.fmeta.getName()); 
        FlexCell cell = m_ctx.createDataCell(row.value, row.fmeta, true);
        cell.setCollapsible(m_ctx.getCfg().getGroupFootersMode()==FlexReportCfg.GROUP_FOOTERS_COLLAPSIBLE);
		m_printer.cell(row, new SpanInfo(colspan, 0), cell);
        // Subtotal value cells are not bold, though the label and the optional total column are.
        for (PivotColumn c : m_struct.getBottomCols()) {
            HashMap<String,DataField> subtotals = m_subCalc.calcCellSubtotals(row, c);
            for (FlexReportResultCfg agg : m_ctx.getCfg().getResults()) {
                DataField subtotal = subtotals.get(agg.getField());
                if(subtotal != null)
                    m_printer.cell(row, new SpanInfo(), m_ctx.createDataCell(subtotal, agg.getField(), agg.getAggFunc(), false));
                else
                    m_printer.cell(row, new SpanInfo(), new FlexCell(" ", FieldDataType.STRING) );
            }
        }
        if(m_ctx.getCfg().isShowColsGrandTotal()){
            printCell(row, m_struct.getColumnsRoot(), true);
        }
        m_printer.rowEnd();
    }

    private void printRow(PivotRow row, int index){
        // top means the node hangs directly off the rows root.
        boolean top = ( row.parent == m_struct.getRowsRoot() );
        boolean bottom = row.bottom;
        boolean group = (row.nodesCount() > 0);
        // the first child of a group continues its parent's printed row
        boolean newRow = top || index > 0;
        if(newRow)
            m_printer.rowBegin(row, FlexRowKind.DATA);
        SpanInfo span = new SpanInfo();
        FlexCell cell = m_ctx.createDataCell(row.value, row.fmeta, true);
        cell.setCollapsible(group && m_ctx.getCfg().getGroupFootersMode()==FlexReportCfg.GROUP_FOOTERS_COLLAPSIBLE);
		if(group) {
            // A group's label cell spans the number of printed rows the structure counts for it.
            span.setRowSpan( m_struct.getRowSpan(row) );
        } 
        cell.setCollapsible(group && m_ctx.getCfg().getGroupFootersMode()==FlexReportCfg.GROUP_FOOTERS_COLLAPSIBLE);
		m_printer.cell(row, span, cell);
        
        // Children are printed with their index, so only the first one continues this row.
        // Subtotal rows follow for both the collapsible and the enabled footer modes.
        if(group) {
            for( int i=0; i < row.nodesCount(); i++ ){
                printRow(row.getNode(i), i);
            }
            if(m_ctx.getCfg().getGroupFootersMode()>FlexReportCfg.GROUP_FOOTERS_DISABLED)
            	printRowSubtotal(row);
        }else if(bottom){
            for (PivotColumn c : m_struct.getBottomCols()) {
                printCell(row, c, false);
            }
            if(m_ctx.getCfg().isShowColsGrandTotal()){
                printCell(row, m_struct.getColumnsRoot(), true);
            }
            m_printer.rowEnd();
        }
    }
    
    /**
     * Header rows are collected by build before any of them is printed, since column headers of
     * different depths are added in one tree walk.
     */
    private ArrayList<ArrayList<Pair<SpanInfo, FlexCell>>> m_headerRows = new ArrayList<ArrayList<Pair<SpanInfo, FlexCell>>>();

    private void build() {
        m_printer.setCtx(m_ctx);
        // With no row fields nothing is printed, not even the report start; with row fields but no
        // data, the printer's empty-report output is used.
        int rowlev = m_ctx.getCfg().getRows().size();
        if(rowlev == 0)
            return;
        if(m_struct.getRowsRoot().nodesCount() == 0){
            m_printer.emptyReport();
            return;
        }
            
        int collev = m_ctx.getCfg().getColumns().size();
        // There is one header row per column field, plus one extra when there is more than one result.
        // Example: 2 column fields and 2 results give 3 rows, with the result names in the last.
        int headerrows = collev;
        if(m_ctx.getCfg().getResults().size() > 1){
            headerrows += 1;
        }
        m_printer.reportBegin();
        // headerrows is zero only with no column fields and at most one result; then no heading is
        // printed.
        if(headerrows > 0){
            for (int i = 0; i < headerrows; i++) {
                m_headerRows.add(new ArrayList<Pair<SpanInfo, FlexCell>>());
            }

            // The top-left corner cell spans the row label columns and every header row.
            m_headerRows.get(0).add(new Pair<SpanInfo, FlexCell>(new SpanInfo(rowlev, headerrows), new FlexCell("", FieldDataType.STRING, true)));
            
            for (PivotColumn col : m_struct.getColumnsRoot().nodes) {
                printColumnHeader(col, 0);
            }
            
            // One total header per result spans all header rows; with several results, its text is
            // the total label, a line break and the result's display name.
            if(m_ctx.getCfg().isShowColsGrandTotal()){
                for (FlexReportResultCfg agg : m_ctx.getCfg().getResults()) {
                    FieldMetadata fmeta = m_ctx.getFieldMeta(agg.getField());
                    StringBuilder cellText = new StringBuilder();
                    cellText.append(m_ctx.getRenderConfig().getString("PivotTotal"));
                    if(m_ctx.getCfg().getResults().size() > 1){
                        cellText.append('\n');
                        cellText.append(m_ctx.getRenderConfig().getString(fmeta.getFieldUI().getDisplayNameKey()));
                    }
                    m_headerRows.get(0).add(new Pair<SpanInfo, FlexCell>(new SpanInfo(1, headerrows), new FlexCell(cellText.toString(), FieldDataType.STRING, true)));
                }                
            }
            
            // The result-name row repeats the result names under each bottom column, in the same
            // order in which printCell writes the values.
            if(m_ctx.getCfg().getResults().size() > 1){
                ArrayList<Pair<SpanInfo, FlexCell>> resultsRow = m_headerRows.get(headerrows-1);
                for (PivotColumn col : m_struct.getBottomCols()) {
                    for (FlexReportResultCfg agg : m_ctx.getCfg().getResults()) {
                        FieldMetadata fmeta = m_ctx.getFieldMeta(agg.getField());
                        String text = m_ctx.getRenderConfig().getString(fmeta.getFieldUI().getDisplayNameKey());
                        resultsRow.add(new Pair<SpanInfo, FlexCell>(new SpanInfo(), new FlexCell(text, FieldDataType.STRING, true)));
                    }
                }
            }
            
            // Header rows are printed only now, after every cell has been placed.
            for (ArrayList<Pair<SpanInfo, FlexCell>> headerRow : m_headerRows) {
                m_printer.rowBegin(null, FlexRowKind.HEADING);
                for(Pair<SpanInfo, FlexCell> pair : headerRow)
                    m_printer.cell(null, pair.getA(), pair.getB());
                m_printer.rowEnd();
            }
        }
            
       
        
        // Each top-level row starts its own printed row, since its parent is the rows root.
        for( int i=0; i < m_struct.getRowsRoot().nodesCount(); i++ ){
            printRow(m_struct.getRowsRoot().getNode(i), i);
        }
        if(m_ctx.getCfg().isShowRowsGrandTotal()){
            printGrandTotalRow();
        }
        m_printer.reportEnd();
    }

    @Override
    protected void buildReport() {
        // The structure must be prepared before the subtotal calculator is made, because the
        // calculator is given the structure and build reads both.
        m_struct = new PivotReportStruct(m_ctx);
        m_struct.prepare(m_ticket);
        
        m_subCalc = new PivotSubtotalCalc(m_ctx, m_struct);
        
        build();
    }



}
