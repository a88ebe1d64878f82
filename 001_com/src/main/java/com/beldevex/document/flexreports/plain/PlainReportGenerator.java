/*
 * Builds a plain grouped table report in two passes over one dataset run. calcRows executes the
 * ticket through a DatasetProcessor, then walks the resulting item tree into a tree of PlainGroup
 * nodes under m_root, using m_group as a cursor that descends on each grouping start and climbs
 * back on its finish, gathering records and aggregates on the way. build then sends m_printer a
 * heading row and the group tree, printed recursively with spanning group cells, optional subtotal
 * rows and an optional grand total. buildReport runs the passes in that order, because printing
 * reads the tree and bHasArgs that the walk fills.
 */
package com.beldevex.document.flexreports.plain;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.flexreports.FlexCell;
import com.beldevex.document.flexreports.FlexReportGenerator;
import com.beldevex.document.flexreports.FlexRowKind;
import com.beldevex.document.flexreports.SpanInfo;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.flexreports.config.FlexReportColumnCfg;
import com.beldevex.document.flexreports.pivot.PivotRow;
import com.beldevex.document.flexreports.printers.FlexReportPrinter;
import com.beldevex.document.render.BaseRendererConfig;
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

import java.util.HashMap;

public class PlainReportGenerator extends FlexReportGenerator{

    /**
     * Created afresh on each calcRows call; its ticket item tree is what the walker reads.
     */
    DatasetProcessor m_dp;
    
    /**
     * Prints HTML, read with getHTML().
     */
    public PlainReportGenerator(IDatasetFactory factory, BaseRendererConfig config, FlexReportCfg cfg){
        super(factory, config, cfg);
    }

    public PlainReportGenerator(IDatasetFactory factory, BaseRendererConfig config, FlexReportCfg cfg, FlexReportPrinter printer){
        super(factory, config, cfg);
        m_printer = printer;
    }

    /**
     * Root of the grouping tree; it has no value or metadata, so it never prints a cell of its
     * own, and the dataset-level aggregates are stored on it.
     */
    PlainGroup m_root = new PlainGroup(null, null, false, null);
    /**
     * Cursor used while walking: the group that new child groups and records are attached to.
     */
    PlainGroup m_group;

    /**
     * Set when the dataset has any aggregate field; without it no subtotal or grand total rows are
     * printed and getRowSpan adds no footer rows.
     */
    boolean bHasArgs = false; 
    
    /**
     * Passed to the DatasetProcessor; its callbacks are empty, so data are gathered only
     * afterwards by walking the ticket item tree.
     */
    IDatasetProcessorListener m_dplistener = new IDatasetProcessorListener() {
        
        @Override
        public void onTicketComplete(TicketItem item) {

        }
        
        @Override
        public void onNewAfield(AggDatasetFieldItem afield,
                DataRecordSetItem item) {

        }
        
        @Override
        public void onHeader(HeaderDef header,  DataItem group) {

        }
        
        @Override
        public void onFooter(FooterDef footer, DataItem group) {

        }
        
        @Override
        public void onDatasetRow(DatasetRecordItem item) {

        }
        
        @Override
        public void onDatasetRequestError(DatasetItem dataset, Throwable error) {
            
        }
        
        @Override
        public void onDatasetRendered(DatasetItem dataset) {

        }
        
        @Override
        public void endGrouping(DatasetGroupingItem grouping) {

        }
        
        @Override
        public void endDataset(DatasetItem dataset) {

        }
        
        @Override
        public void beginGrouping(DatasetGroupingItem grouping) {

        }
        
        @Override
        public void beginDataset(DatasetItem dataset) {

        }
    };
    
    
    /**
     * Counts the table rows a group's cell must span: a bottom group spans its records, any other
     * group the sum of its children's spans plus, when footer rows are printed, one per child for
     * that child's subtotal row. Example: two bottom children with 3 and 2 records and footers on
     * give 3 + 2 + 2 = 7; the group's own subtotal row falls below its cell, outside the span.
     */
    public int getRowSpan(PlainGroup r){
        if(r.bottom)
            return r.getRecords().size();
        int span = 0;
        for(PivotRow cc:r.getNodes()){
            span += getRowSpan((PlainGroup)cc);
        }
        
        // Position of this group's field among the configured row levels; a group at the last
        // level adds no footer rows.
        int index = m_ctx.getCfg().getRows().indexOf(r.fmeta.getName());
        int total = m_ctx.getCfg().getRows().size();
        
        // Footer rows exist only when the footer mode is positive and the dataset has aggregates,
        // the same conditions under which printGroup and printRowSubtotal print them.
        boolean footers = (m_ctx.getCfg().getGroupFootersMode()) > 0 && bHasArgs;
        
        if (footers && (index < total - 1)){
            span += r.nodesCount();
        }        
        return span;        
    }
    
    
    /**
     * Prints the closing total row from the aggregates stored on m_root: a label cell spanning all
     * row-level columns, then one aggregate cell per configured column.
     */
    void printGrantTotal(){
        if(bHasArgs == false)
            return;
        m_printer.rowBegin(null, FlexRowKind.GRANDTOTAL);
            if(m_ctx.getCfg().getRows().size() > 0){
                int colspan = Math.max(1, m_ctx.getCfg().getRows().size());
                m_printer.cell(null, new SpanInfo(colspan, 1), new FlexCell( m_ctx.getRenderConfig().getString("PivotTotal") , FieldDataType.STRING, true));
            }
            
            for(FlexReportColumnCfg col:m_ctx.getCfg().getColumns()){
                // A column with no matching aggregate gets null from the map, and that null is
                // passed on to createDataCell.
                DataField data = m_root.getAggs().get(col.getColumn());
                FieldMetadata fmeta = m_ctx.getFieldMeta(col.getColumn());
                m_printer.cell(null, new SpanInfo(), m_ctx.createDataCell(data, fmeta, true));
            }
        m_printer.rowEnd();        
        
        
    }
    /**
     * Prints the footer row after a group: its value cell spans from the group's level to the last
     * row-level column, since columns to its left are covered by ancestor cells spanning down,
     * followed by one aggregate cell per column. Example: with three row levels and the group at
     * level 1, the cell spans 3 - 1 = 2 columns.
     */
    void printRowSubtotal(PlainGroup group){
        if(bHasArgs == false)
            return;
        
        m_printer.rowBegin(group, FlexRowKind.SUBTOTAL);    
            int colspan = 0;
            if (group != m_root)
                colspan = m_ctx.getCfg().getRows().size()  - m_ctx.getCfg().getRows().indexOf(group.fmeta.getName());
            else
                colspan = m_ctx.getCfg().getRows().size();
            
            FlexCell cell =  m_ctx.createDataCell(group.value, group.fmeta, true);
            // Footer mode 1 makes the cell collapsible; other positive modes print it fixed.
            cell.setCollapsible(m_ctx.getCfg().getGroupFootersMode() == 1);
            m_printer.cell(group, new SpanInfo(colspan, 1), cell);
            
            for(FlexReportColumnCfg col:m_ctx.getCfg().getColumns()){
                DataField data = group.getAggs().get(col.getColumn());
                FieldMetadata fmeta = m_ctx.getFieldMeta(col.getColumn());
                m_printer.cell(group, new SpanInfo(), m_ctx.createDataCell(data, fmeta, true));
            }
        m_printer.rowEnd();
    }
    
    
    /**
     * Prints one record of a bottom group as one data cell per configured column, and always
     * closes the row.
     */
    void printDataRow(PlainGroup group, int rowIndex){
        
        // the first record continues the row opened for its group
        if(rowIndex > 0){
            m_printer.rowBegin(group, FlexRowKind.DATA);
        }
        
        for(FlexReportColumnCfg col:m_ctx.getCfg().getColumns()){
            // Each configured column is looked up by name in the record's field map.
            DataField data = group.getRecords().get(rowIndex).get(col.getColumn()).getData();
            FieldMetadata fmeta = m_ctx.getFieldMeta(col.getColumn());
            m_printer.cell(group, new SpanInfo(), m_ctx.createDataCell(data, fmeta, false));
        }

        m_printer.rowEnd();
    }
    
    /**
     * Prints a group and everything under it depth first. index is the group's position among its
     * siblings: the first child continues the row its parent opened, so its spanning cell sits
     * beside the parent's, while each later sibling starts a new row. The root always opens a row
     * but prints no cell.
     */
    void printGroup(PlainGroup group, int index){
        boolean top = group == m_root;

        boolean newRow = top || (index > 0);        
        boolean hasChildGroups = group.nodesCount() > 0;
        boolean hasRecords = group.getRecords().size() > 0; 
        boolean hasChildren = hasChildGroups || hasRecords;
        
        if(newRow)
            m_printer.rowBegin(group, FlexRowKind.DATA);

        if(!top){
            FlexCell cell = m_ctx.createDataCell(group.value, group.fmeta, true);
            // The value cell spans every row counted by getRowSpan vertically, and is collapsible
            // only in footer mode 1 when something lies beneath it.
            cell.setCollapsible(hasChildren && m_ctx.getCfg().getGroupFootersMode() == 1);
            m_printer.cell(group, new SpanInfo(1, getRowSpan(group)), cell);
        }
        
        // Child groups take precedence; records are printed only for a group that has no child
        // groups.
        if (hasChildGroups){
            for(int i = 0; i < group.nodesCount(); ++ i){
                printGroup((PlainGroup)group.getNode(i), i);
            }
        }else if (hasRecords){
            for(int i =0; i < group.getRecords().size(); i ++){
                printDataRow(group,i);
            }
        }
        
        // The subtotal follows the group's content, so it lands inside the parent's span, as
        // getRowSpan counts it.
        if (m_ctx.getCfg().getGroupFootersMode() > 0 && group != m_root)
            printRowSubtotal(group);
        // The grand total is printed once, after the whole tree.
        if (group == m_root && m_ctx.getCfg().isShowRowsGrandTotal()){
            printGrantTotal();
        }
    }
    
    /**
     * Runs the dataset for m_ticket and converts the result into the PlainGroup tree.
     */
    private void calcRows() {
        m_dp = new DatasetProcessor(m_dplistener, m_ctx.getFactory());
        // Resetting the cursor makes the walk attach its first groups under the root.
        m_group = m_root;
        m_dp.execute(m_ticket, new HashMap<>());
         
        DataTreeWalker w = new DataTreeWalker(){
            @Override
            protected void groupingStarted(DatasetGroupingItem gr) {
                super.groupingStarted(gr);
                
                String name = gr.getDefinition().getGroupingFieldName();
                int rowIndex = m_ctx.getCfg().getRows().indexOf(name);
                // A group is bottom when its field is the last configured row level; records, not
                // groups, then sit beneath it.
                PlainGroup r = new PlainGroup(m_group, gr.getGroupingValue(), rowIndex == m_ctx.getCfg().getRows().size() - 1, m_ctx.getFieldMeta(name));
                m_group.addNode(r);
                m_group = r;
            }
            @Override
            protected void recordFound(DatasetRecordItem row) {
                super.recordFound(row);
                // Records attach to whichever group is current, that is the innermost open
                // grouping.
                m_group.getRecords().add(row.getItems());
            }
            
            @Override
            protected void groupingFinished(DatasetGroupingItem gr) {
                super.groupingFinished(gr);
                
                // Only AggDatasetFieldItem values are kept, keyed by the aggregate's definition
                // name, which the print methods look up by column name.
                HashMap<String, DataField> aggs = new HashMap<String, DataField>();
                for(CalcFieldItem item : gr.getCalcFields().values()){
                    if((item instanceof AggDatasetFieldItem)){
                        AggDatasetFieldItem ai = (AggDatasetFieldItem)item;
                        aggs.put(ai.getDefinition().getName(), ai.getValue()); 
                    }
                }
                m_group.setAggs(aggs);
                // Climbing back to the parent lets the next sibling grouping attach at the right
                // level; this depends on every groupingStarted being matched by a
                // groupingFinished.
                m_group = (PlainGroup)m_group.parent;
            }
            
            @Override
            protected void datasetFound(DatasetItem dataset) {
                super.datasetFound(dataset);
                
                // Dataset-level aggregates become the grand total values, and finding any of them
                // turns on subtotal and total printing.
                HashMap<String, DataField> aggs = new HashMap<String, DataField>();
                for(CalcFieldItem item : dataset.getCalcFields().values()){
                    if((item instanceof AggDatasetFieldItem)){
                        AggDatasetFieldItem ai = (AggDatasetFieldItem)item;
                        aggs.put(ai.getDefinition().getName(), ai.getValue());
                        bHasArgs = true;
                    }
                }
                m_root.setAggs(aggs);
            }
        }; 
        
        w.walk(m_dp.getTicketItem());        
    }

    /**
     * Returns the text before the last dot of a class name, so "a.b.Report" gives "a.b"; null
     * gives null and a name without a dot gives "?". build uses the result as the namespace for
     * column display names.
     */
    public static String  extractPkg(String className){
        if(className == null)
            return null;
        
        int i = className.lastIndexOf('.');
        if(i > -1)
            return className.substring(0, i);
        
        return "?";
    }

    /**
     * Prints the report from the built tree, or only the empty-report output when the root has
     * neither groups nor records.
     */
    private void build(){
        m_printer.setCtx(m_ctx);
        
        // Number of row-level columns at the left, where group value cells go.
        int rowlev = m_ctx.getCfg().getRows().size();
        
        if(m_root.nodesCount() == 0 && m_root.getRecords().size() == 0)
            m_printer.emptyReport();
    else{

        m_printer.reportBegin();
        
        m_printer.rowBegin(null, FlexRowKind.HEADING);
        
        if(rowlev > 0){
            // A blank heading cell covers all row-level columns so that the column headings line
            // up above the data cells.
            m_printer.cell(null, new SpanInfo(rowlev, 1), new FlexCell("", FieldDataType.STRING, true));
        }
        
        
        String packageStr = extractPkg(m_ctx.getDatasetMeta().getExtentionClassName());
        
        for(FlexReportColumnCfg col: m_ctx.getCfg().getColumns()){
            FieldMetadata fmeta = m_ctx.getFieldMeta(col.getColumn());
            // Heading text comes from the field's display name key, resolved through the render
            // config under the dataset extension's package.
            String colName = m_ctx.getRenderConfig().getString(packageStr, fmeta.getFieldUI().getDisplayNameKey());
            FlexCell cell = new FlexCell(colName, FieldDataType.STRING, true);
            cell.setWidth(col.getWidth());
            m_printer.cell(null, new SpanInfo(), cell );
            
        }
        
        m_printer.rowEnd();

        // The index is not consulted for the root, which always opens a row.
        printGroup(m_root, 0);
        
        
        
        m_printer.reportEnd();
        }
    }
    @Override
    protected void buildReport() {
        // Nothing is printed when neither row levels nor columns are configured.
        if(m_ctx.getCfg().getRows().size() == 0 && m_ctx.getCfg().getColumns().size() == 0)
            return;
        calcRows();
        build();
    }

}
