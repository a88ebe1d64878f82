/*
 * Turns a ticket document tree into wiki markup text, one element at a time, by appending to a
 * single output buffer. convert starts a fresh buffer and hands the root collection to
 * convertTicketCollection, which dispatches on each element's type and recurses into nested
 * collections for paragraphs, macros, tables, lists, headers, datasets and text effects. The
 * current tab indent, the stack of open datasets and the prefixes saved by pending text effects
 * live in fields that every method shares during one convert call. Text effects are finished
 * lazily: a buffer listener wraps the effect once the next character written after it is known.
 */
package com.beldevex.dom;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;
import com.beldevex.document.elements.TicketEscaped;
import com.beldevex.document.elements.TicketHeader;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.TicketJson;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.document.elements.TicketList;
import com.beldevex.document.elements.TicketListItem;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketTableCell;
import com.beldevex.document.elements.TicketTableRow;
import com.beldevex.document.elements.TicketText;
import com.beldevex.document.elements.TicketTextEffect;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.wiki.WikiOptions;
import com.beldevex.wiki.WikiParserUtils;

import java.util.List;
import java.util.Stack;

public class DOM2WikiConverter {
     /**
      * Output buffer for the current convert call; handleTextEffect may replace its contents
      * through setBuffer.
      */
     private TfStringBuffer m_wiki;
     /**
      * Text written before each pending text effect, pushed when the effect starts and popped by
      * that effect's listener.
      */
     private Stack<TfStringBuffer> m_tmp = new Stack<TfStringBuffer>();
     /**
      * Datasets being written, innermost on top; isCurrentDataset compares field dataset names
      * against the top entry.
      */
     private Stack<DatasetDef> m_datasets = new Stack<DatasetDef>();
     /**
      * Number of tabs written after every line break; raised and lowered in pairs around nested
      * blocks.
      */
     private int m_ident = 0;
     private int m_wikiSyntaxVersion;
     /**
      * Separators for macro tags: m_pd1 goes between the tag name and the first parameter, m_pd2
      * between later parameters.
      */
     private String m_pd1,m_pd2;
     
     public int getWikiSyntaxVersion() {
         return m_wikiSyntaxVersion;
     }
     public void setWikiSyntaxVersion(int wikiSyntaxVersion) {
        m_wikiSyntaxVersion = wikiSyntaxVersion;
        // For version 0 a tag reads {dataset:name="a"|id="b"}; for version 1 or higher it reads
        // {dataset name="a" id="b"}.
        m_pd1 = m_wikiSyntaxVersion<1?":":" ";
        m_pd2 = m_wikiSyntaxVersion<1?"|":" ";
    }
     /**
      * Defaults to syntax version 0, so tags use the colon and pipe separators.
      */
     protected DOM2WikiConverter(){
         this(0);
     }
     public DOM2WikiConverter(int wikiSyntaxVersion) {
         super();
         setWikiSyntaxVersion(wikiSyntaxVersion);
     }
     public String convert(TicketDef ticket) throws EWrongDOMException {
         // A new buffer per call, so the markup of an earlier convert call is not carried over.
         m_wiki = new TfStringBuffer();
         if(ticket!=null){
             convertTicketCollection(ticket.getElementCollection());
         }
         // Appending an empty string fires any listener still pending from a trailing text effect,
         // which then treats the end as a space and closes the effect before the text is read out.
         m_wiki.append("");
         return m_wiki.getBuffer().toString();
    }
     private void addCRLF(boolean paragraph) {
         if (paragraph)
             m_wiki.append("\n\n");
         else
             m_wiki.append("\n");
         // Each line break is followed by the current indent as tabs, so the next line starts
         // inside the enclosing block.
         for (int i = 0; i < m_ident; i++)
             m_wiki.append("\t");
     }
     private void addNewLine(boolean skipIfLast) {
         // Writes a break unless skipIfLast is set and the output already ends in a line break
         // followed only by tabs.
         if ((skipIfLast && !isLastNewLine()) || !skipIfLast)
             addCRLF(false);
     }
     private void incIdent() {
         m_ident++;
     }
     private void decIdent(boolean addNewLine) {
         // With addNewLine set and no break at the end, the break is written after the decrement,
         // so it carries the outer indent.
         m_ident--;
         if (addNewLine && !isLastNewLine())
             addNewLine(true);
         else {
             // Otherwise the line already started with the inner indent; dropping one trailing tab
             // lines the closing tag up with its opening tag.
             StringBuffer buf = m_wiki.getBuffer();
             if (buf.length() > 1) {
                 if (buf.charAt(buf.length() - 1) == '\t')
                     buf.deleteCharAt(buf.length() - 1);
             }
         }
     }
    /**
     * Writes a dataset as nested blocks: parameters, the top-level header, one group-by block per
     * grouping level, the body, then the footers in reverse order so each group-by closes inside
     * out.
     */
    public void convertDataset(final DatasetDef dataset)  {
        addNewLine(true);
        // Pushed before any child is written, so fields inside this dataset that name it can leave
        // out their dataset attribute.
        m_datasets.push(dataset);
        m_wiki.append("{dataset");
        if (dataset.getName() != null) {
            m_wiki.append(m_pd1);
            m_wiki.append("name=\"" + dataset.getName() + "\"");
            if (dataset.getId() != null) {
                m_wiki.append(m_pd2);
                m_wiki.append("id=\"" + dataset.getId() + "\"");
            }
            // Attributes at their default are left out: count only when positive, visible only
            // when false, orderby only when non-empty.
            if (dataset.getCount() > 0) {
                m_wiki.append(m_pd2);
                m_wiki.append("count=\"" + dataset.getCount() + "\"");
            }
            if (!dataset.isVisible()) {
                m_wiki.append(m_pd2);
                m_wiki.append("visible=\"" + dataset.isVisible() + "\"");
            }
            if (dataset.getOrderBy() != null && !"".equals(dataset.getOrderBy())) {
                m_wiki.append(m_pd2);
                m_wiki.append("orderby=\"" + dataset.getOrderBy() + "\"");
            }
            m_wiki.append("}");
            incIdent();
            addNewLine(false);
            for (DatasetParam p : dataset.getDatasetParams()) {
                m_wiki.append("{param");
                m_wiki.append(m_pd1);
                m_wiki.append("name=\"");
                m_wiki.append(p.getName());
                m_wiki.append("\"");
                // The cond attribute is written only when it differs from "eq"; value is always
                // written and value2 only when set.
                if (!p.getCond().equals("eq")) {
                    m_wiki.append(m_pd2);
                    m_wiki.append("cond=\"");
                    m_wiki.append(p.getCond());
                    m_wiki.append("\"");
                }
                m_wiki.append(m_pd2);
                m_wiki.append("value=\"");
                m_wiki.append(p.getValue());
                m_wiki.append("\"");
                if (p.getValue2() != null) {
                    m_wiki.append(m_pd2);
                    m_wiki.append("value2=\"");
                    m_wiki.append(p.getValue2());
                    m_wiki.append("\"");
                }
                m_wiki.append("}");
                addNewLine(false);
            }
            // Grouping 0 holds the header and footer of the dataset as a whole; groupings from
            // index 1 up are the group-by levels.
            if (dataset.groupingByIndex(0).getHeader() != null) {
                m_wiki.append("{header}");
                incIdent();
                HeaderDef header = dataset.groupingByIndex(0).getHeader();
                convertTicketCollection(header.getElementCollection(), true);
                decIdent(true);
                m_wiki.append("{header}");
                addNewLine(false);
            }
            // Each group-by level raises the indent and stays open; it is closed in the descending
            // loop after the body.
            for (int j = 1; j < dataset.getGroupingsCount(); j++) {
                DatasetGroupingDef group = dataset.groupingByIndex(j);
                m_wiki.append("{group-by");
                m_wiki.append(m_pd1);
                m_wiki.append("field=\"");
                m_wiki.append(group.getGroupingFieldName());
                m_wiki.append("\"}");
                incIdent();
                addNewLine(false);
                if (group.getHeader() != null) {
                    m_wiki.append("{header}");
                    incIdent();
                    HeaderDef header = group.getHeader();
                    convertTicketCollection(header.getElementCollection(), true);
                    decIdent(true);
                    m_wiki.append("{header}");
                    addNewLine(false);
                }
            }
            m_wiki.append("{dbody}");
            incIdent();
            // Content blocks start on a new line unless their first element is itself a line
            // break.
            convertTicketCollection(dataset.getBody().getElementCollection(),true);
            decIdent(true);
            m_wiki.append("{dbody}");
            addNewLine(false);
            // Walks the levels from the innermost down to 1, so a dataset with groupings 0, 1 and
            // 2 closes level 2's footer and tag before level 1's.
            for (int j = dataset.getGroupingsCount()-1; j > 0; j--) {
                DatasetGroupingDef group = dataset.groupingByIndex(j);
                if (group.getFooter() != null) {

                    m_wiki.append("{footer}");
                    incIdent();
                    convertTicketCollection(dataset.groupingByIndex(j).getFooter().getElementCollection(), true);
                    decIdent(true);
                    m_wiki.append("{footer}");
                    addNewLine(false);
                }
                // Undoes the indent raised when this group-by was opened.
                decIdent(false);
                m_wiki.append("{group-by}");
                addNewLine(false);
            }
            if (dataset.groupingByIndex(0).getFooter() != null) {
                m_wiki.append("{footer}");
                incIdent();
                convertTicketCollection(dataset.groupingByIndex(0).getFooter().getElementCollection(), true);
                decIdent(true);
                m_wiki.append("{footer}");
                addNewLine(false);
            }
            // Closes the indent raised after the opening dataset tag, then pops the stack pushed
            // above.
            decIdent(false);
            m_wiki.append("{dataset}");
            m_datasets.pop();
        }
        else throw new EWrongDOMException("Dataset without name");
    }
    /**
     * Compares case-insensitively with the innermost open dataset; with no dataset open, every
     * named dataset counts as different.
     */
    private boolean isCurrentDataset(String datasetName) {
        if (m_datasets.size() == 0)
            return false;
        else {
            DatasetDef dataset = m_datasets.peek();
            return datasetName.equalsIgnoreCase(dataset.getName());
        }
    }
    
    /**
     * Converts a collection with no macro filter and no leading line break.
     */
    private void convertTicketCollection(TicketElementCollection ticketCollection) {
        convertTicketCollection(ticketCollection, null, false);
    }
    
    private void convertTicketCollection(TicketElementCollection ticketCollection, boolean bStartWithNewLine){
        convertTicketCollection(ticketCollection, null, bStartWithNewLine);  
    }
    
    private void convertTicketCollection(TicketElementCollection ticketCollection, List<String> onlyAllowMacros){
        convertTicketCollection(ticketCollection, onlyAllowMacros, false);
    }
    /**
     * Writes a macro start tag from its registered definition, listing only parameters that carry
     * information.
     */
    private void convertMacroTag(ITicketMacro macro) {
        ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
        m_wiki.append("{"+def.getName());
        int n = 0;
        // Short form: a macro with exactly one mandatory parameter whose value has only letters,
        // digits and hyphens is written as {name:value} (or {name value} for version 1 and
        // higher), with no parameter name or quotes.
        if (def.getParamDefs().size() == 1 && def.getParamDefs().get(0).isMandatory()) {
            String value = macro.getParams().get(def.getParamDefs().get(0).getName());
            if (value != null && value.matches("([A-Za-z0-9-]+)")) {
                m_wiki.append(m_pd1);
                m_wiki.append(value);
                m_wiki.append("}");
                return;
            }
        }
        // Otherwise each public parameter whose value is set and not its default is written as
        // name="value"; the first one follows m_pd1, later ones m_pd2.
        for (TicketMacroParamDef pd : def.getParamDefs()) {
            if (!pd.isPublic())
                continue;
            String value = macro.getParams().get(pd.getName());
            if (value != null && !pd.isDefault(value)) {
                if (n == 0) 
                    m_wiki.append(m_pd1);
                else 
                    m_wiki.append(m_pd2);
                m_wiki.append(pd.getName());
                m_wiki.append("=");
                m_wiki.append("\"" + value + "\"");
                n++;
            }
        }
        m_wiki.append("}");        
    }
    /**
     * Main dispatcher: writes every element of the collection in order, choosing the markup by the
     * element's runtime type. When onlyAllowMacros is non-null, a macro whose name is not listed
     * ends the whole call, so the remaining elements of this collection are not written.
     */
    private void convertTicketCollection(TicketElementCollection ticketCollection, List<String> onlyAllowMacros, boolean bStartWithNewLine) throws EWrongDOMException{
        if (bStartWithNewLine)
            if (!isFirstElementNewLine(ticketCollection))
                addNewLine(false);
        for (int i = 0; i < ticketCollection.size(); i++) {
            TicketElement el = ticketCollection.getElementAt(i);
            if (el instanceof DatasetDef) {
                DatasetDef dataset = (DatasetDef) el;
                convertDataset(dataset);
                // Skips the trailing break when the next element is a line break, which writes its
                // own.
                addNewLineIfNotNext(ticketCollection, i);
            }
            else if (el instanceof AggregateFieldDef) {
                AggregateFieldDef afield = (AggregateFieldDef) el;
                m_wiki.append("{afield");
                if (afield.getName() != null) {
                    m_wiki.append(m_pd1);
                    m_wiki.append("name=\"" + afield.getName() + "\"");
                    if (afield.getAggregateFunc() != null) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("func=\"" + afield.getAggregateFunc() + "\"");
                    }
                    if (afield.getFormat() != null) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("format=\"" + afield.getFormat() + "\"");
                    }
                    // The dataset attribute is written only when the field points at a dataset
                    // other than the innermost one being written.
                    if (afield.getDatasetName() != null && !isCurrentDataset(afield.getDatasetName())) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("dataset=\"" + afield.getDatasetName() + "\"");
                    }
                    if (!afield.isVisible()) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("visible=\"" + afield.isVisible() + "\"");
                    }
                    if (afield.getId() != null && !"".equals(afield.getId())) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("id=\"" + afield.getId() + "\"");
                    }
                } else {
                    // EWrongDOMException is thrown from methods without a throws clause, so it is
                    // an unchecked exception.
                    throw new EWrongDOMException("AggregateField without name");
                }
                m_wiki.append("}");
            }
            else if (el instanceof DatasetFieldDef) {
                DatasetFieldDef field = (DatasetFieldDef) el;
                m_wiki.append("{field");
                if (field.getName() != null) {
                    m_wiki.append(m_pd1);
                    m_wiki.append("name=\"" + field.getName() + "\"");
                    if (field.getFormat() != null) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("format=\"" + field.getFormat() + "\"");
                    }
                    if (field.getDatasetName() != null && !isCurrentDataset(field.getDatasetName())) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("dataset=\"" + field.getDatasetName() + "\"");
                    }
                    if (!field.isVisible()) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("visible=\"" + field.isVisible() + "\"");
                    }
                    if (field.getId() != null && !"".equals(field.getId())) {
                        m_wiki.append(m_pd2);
                        m_wiki.append("id=\"" + field.getId() + "\"");
                    }
                } else {
                    throw new EWrongDOMException("DatasetField without name");
                }
                m_wiki.append("}");
            }
            else if (el instanceof TicketParagraph) {
                TicketParagraph paragraph = (TicketParagraph)el;
                convertTicketCollection(paragraph.getElementCollection());
                // Paragraphs are separated by a blank line; the last one in the collection gets
                // none.
                if (ticketCollection.size()-1 != i)
                    addCRLF(true);
            }
            else if( el instanceof TicketContainerMacro) {
                TicketContainerMacro cm = (TicketContainerMacro)el;
                if(onlyAllowMacros!=null && !onlyAllowMacros.contains(cm.getMacroDefName())){
                    return;
                }
                ITicketMacroDef def = RegisteredMacros.byName(cm.getMacroDefName(), true);
                // The DOM options of the definition may restrict which macros may appear inside
                // this container.
                DOMOptions opt = def.getDOMOptions(cm);
                // The definition's wiki option bits choose the layout: indenting the body, and
                // breaks before the start tag (bit 2), after it (bit 4), before the end tag (bit
                // 8) and after it (bit 16).
                boolean idents = WikiOptions.isOptionEnabled(def.getWikiOptions(), WikiOptions.HANDLE_IDENTS);
                // Macros that must start on a new line get a break both before their start tag and
                // after their end tag.
                boolean brBeforeST = WikiParserUtils.isMacroStartedFromNewLine(cm.getMacroDefName());
                brBeforeST = brBeforeST || WikiOptions.isOptionEnabled(def.getWikiOptions(), 2);
                boolean brAfterST = WikiOptions.isOptionEnabled(def.getWikiOptions(), 4);
                boolean brBeforeET = WikiOptions.isOptionEnabled(def.getWikiOptions(), 8);
                boolean brAfterET = WikiParserUtils.isMacroStartedFromNewLine(cm.getMacroDefName());
                brAfterET = brAfterET || WikiOptions.isOptionEnabled(def.getWikiOptions(), 16);
                if (brBeforeST)
                    addNewLineIfNotLast();
                convertMacroTag(cm);
                if (idents)
                    incIdent();
                if (brAfterST)
                    addNewLineIfNotNext(cm.getElementCollection(), -1);
                convertTicketCollection(cm.getElementCollection(), opt!=null?opt.getAllowedChildMacros():null);
                if (idents)
                    decIdent(brBeforeET);
                else if (brBeforeET)
                    addNewLineIfNotLast();
                m_wiki.append("{" + def.getName() + "}");
                if (brAfterET)
                    addNewLineIfNotNext(ticketCollection, i);
            }
            else if (el instanceof TicketCode) {
                TicketCode code = (TicketCode)el;
                // Code and json blocks always start on their own line; their text is copied as it
                // is, with no escaping.
                addNewLineIfNotLast();
                if (code.getLang() != null) {
                    m_wiki.append("{"); m_wiki.append("code"); m_wiki.append(m_pd1); m_wiki.append("lang=\""); m_wiki.append(code.getLang()); m_wiki.append("\"}");
                } else {
                    m_wiki.append("{"); m_wiki.append("code"); m_wiki.append("}");
                }
                m_wiki.append(code.getText());
                m_wiki.append("{"); m_wiki.append("code"); m_wiki.append("}");
                addNewLineIfNotNext(ticketCollection, i);
            }
            else if (el instanceof TicketJson) {
                TicketJson code = (TicketJson)el;
                addNewLineIfNotLast();
                m_wiki.append("{"); m_wiki.append("json");  m_wiki.append(m_pd1); m_wiki.append("name=\""); m_wiki.append(code.getName()); m_wiki.append("\"}");
                m_wiki.append(code.getCode());
                m_wiki.append("{"); m_wiki.append("json"); m_wiki.append("}");
                addNewLineIfNotNext(ticketCollection, i);
            }
            else if (el instanceof TicketText) {
                TicketText text = (TicketText)el;
                m_wiki.append(text.getText());
            }
            else if (el instanceof TicketLink) {
                TicketLink link = (TicketLink)el;
                m_wiki.append("[");
                // A caption is written before a pipe, so a link reads [caption|target]; an empty
                // caption leaves out the pipe.
                if (link.getCaption() != null && !"".equals(link.getCaption())) {
                    String caption = link.getCaption();
                    caption = caption==null?"":WikiParserUtils.escapeLinkOrImageBody(caption, true);
                    m_wiki.append(caption);
                    m_wiki.append("|");
                }
                if (link.getLink() != null && !"".equals(link.getLink())) {
                    // Type 3 targets get the attachment file id and ^ before the target, type 2
                    // targets get a $ prefix, and other types get no prefix.
                    if (3 == link.getType())
                        m_wiki.append(link.getAttFileId()+"^");
                    else if (2 == link.getType())
                        m_wiki.append("$");
                    m_wiki.append(WikiParserUtils.escapeLinkOrImageBody(link.getLink(), false));
                }
                m_wiki.append("]");
            }
            else if (el instanceof TicketImage) {
                TicketImage image = (TicketImage)el;
                // Type 1 writes !target, type 2 !$target and type 3 !fileId^target; any other type
                // is rejected.
                switch (image.getType()) {
                case 1:
                    m_wiki.append("!"+WikiParserUtils.escapeLinkOrImageBody(image.getLink(), false));
                    break;
                case 2:
                    m_wiki.append("!$"+WikiParserUtils.escapeLinkOrImageBody(image.getLink(), false));
                    break;
                case 3:
                    m_wiki.append("!"+image.getAttFileId()+"^"+WikiParserUtils.escapeLinkOrImageBody(image.getLink(), false));
                    break;
                default:
                    throw new EWrongDOMException("TicketImage object has unknown type");
                }
                // The first attribute follows a pipe and later ones follow commas, so align "left"
                // and width 100 give !pic.png|align=left,width=100!.
                char sep = '|';
                int n = 0;
                if (image.getAlign() != null) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "align=" + WikiParserUtils.escapeLinkOrImageBody(image.getAlign(), false));
                    n++;
                }
                if (image.getAlt() != null) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "alt=" + WikiParserUtils.escapeLinkOrImageBody(image.getAlt(), false));
                    n++;
                }
                // Border, height and width are numbers and are written only when positive; the
                // other attributes only when non-null.
                if (image.getBorder() > 0) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "border=");
                    m_wiki.append(String.valueOf(image.getBorder()));
                    n++;
                }
                if (image.getBordercolor() != null) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "bordercolor=" + WikiParserUtils.escapeLinkOrImageBody(image.getBordercolor(), false));
                    n++;
                }
                if (image.getHeight() > 0) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "height=" + image.getHeight());
                    n++;
                }
                if (image.getHspace() != null) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "hspace=" + WikiParserUtils.escapeLinkOrImageBody(image.getHspace(), false));
                    n++;
                }
                if (image.getTitle() != null) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "title=" + WikiParserUtils.escapeLinkOrImageBody(image.getTitle(), false));
                    n++;
                }
                if (image.getVspace() != null) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "vspace=" + WikiParserUtils.escapeLinkOrImageBody(image.getVspace(), false));
                    n++;
                }
                if (image.getWidth() > 0) {
                    if (n > 0)
                        sep = ',';
                    m_wiki.append(sep + "width=" + image.getWidth());
                    n++;
                }
                m_wiki.append("!");
            }
            else if (el instanceof TicketNewLine) {
                TicketNewLine newLine = (TicketNewLine)el;
                if (newLine.isInline())
                    m_wiki.append("\\\\");
                else
                    addNewLine(false);
            }
            else if (el instanceof TicketTable) {
                TicketTable table = (TicketTable)el;
                for (int j=0;j<table.getRowsCount();j++) {
                    // Each row starts on its own line; a break already at the end of the output is
                    // reused.
                    addNewLine(true);
                    TicketTableRow row = table.getRowByNumber(j);
                    for (int k=0;k<row.getCellsCount();k++) {
                        TicketTableCell cell = row.getCell(k);
                        // Border type 1 writes a single pipe before the cell, type 2 a double pipe
                        // and type 0 a backslash; any other type writes nothing before the cell
                        // content.
                        if (cell.getBorderType() == 1)
                            m_wiki.append("|");
                        else if (cell.getBorderType() == 2)
                            m_wiki.append("||");
                        else if (cell.getBorderType() == 0)
                            m_wiki.append("\\");
                        convertTicketCollection(cell.getElementCollection());
                    }
                }
                addNewLine(false);
            }
            else if (el instanceof TicketTextEffect) {
                TicketTextEffect effect = (TicketTextEffect)el;
                handleTextEffect(effect);
            }
            else if (el instanceof TicketEscaped) {
                TicketEscaped escape = (TicketEscaped)el;
                // An escaped symbol is written with a percent sign in front of it.
                m_wiki.append("%"+escape.getSymbol());
            }
            else if (el instanceof TicketHeader) {
                TicketHeader header = (TicketHeader)el;
                addNewLine(true);
                // A level 2 header with text Intro becomes h2.Intro on its own line, followed by a
                // break unless it is the last element.
                m_wiki.append("h"+header.getNumber()+".");
                convertTicketCollection(header.getElementCollection());
                if (i + 1 < ticketCollection.size())
                    addNewLine(false);
            }
            else if (el instanceof TicketList) {
                TicketList list = (TicketList)el;
                for (int j=0;j<list.getItemCount();j++) {
                    addNewLine(true);
                    TicketListItem item = list.getItem(j);         
                    // Item type 2 uses '#', type 3 '-' and all others '*'; the marker is repeated
                    // once per indent level, so a type 2 item at indent 2 starts with "## ".
                    char type = '*';
                    if (item.getType() == 2)
                        type = '#';
                    else if (item.getType() == 3)
                        type = '-';
                    for (int k=0;k<item.getIndent();k++)
                        m_wiki.append(type+"");
                    m_wiki.append(" ");
                    convertTicketCollection(item.getElementCollection());
                    addNewLine(false);
                }
            }
            else if (el instanceof TicketSimpleMacro) {
                TicketSimpleMacro tr = (TicketSimpleMacro)el;
                if(  onlyAllowMacros!=null && !onlyAllowMacros.contains(tr.getMacroDefName()) ){
                    return;
                }
                convertMacroTag(tr);               
            }
        }
    }
    
    /**
     * Writes a styled run. When the character before it does not allow a bare style marker, the
     * run is wrapped at once in {e} tags. Otherwise the run is written into an emptied buffer and
     * closed later by a listener, because the bare or braced marker form also depends on the
     * character that follows.
     */
    private void handleTextEffect(final TicketTextEffect ticketEffect) throws EWrongDOMException {
        final char e = getWikiEffect(ticketEffect.getEffect());
        // A pending listener of an earlier effect is fired first, with the '{' this effect then
        // starts with, so it takes its own prefix from m_tmp before this one is pushed.
        m_wiki.append("{");
        // The brace was only written to fire listeners; removing it leaves the output as it was
        // before this effect.
        m_wiki.getBuffer().deleteCharAt(m_wiki.getBuffer().length() - 1);
            StringBuffer buf = m_wiki.getBuffer();
        boolean isFirstClosed = false;
        if (buf.length() > 0) {
            // An empty buffer counts as allowing a bare marker, so a run at the very start of the
            // output takes the deferred path.
            if (!WikiParserUtils.isCharBeforeStyleAllowed(buf.charAt(buf.length() - 1))) {
                isFirstClosed = true;
                m_wiki.append("{"+e+"}");
                convertTicketCollection(ticketEffect.getElementCollection());
                m_wiki.append("{"+e+"}");
            }
        }
        if (!isFirstClosed) {
            // Saves the text written so far and clears the live buffer, so the converted run can
            // later be read out alone and wrapped.
            m_tmp.push(new TfStringBuffer(m_wiki));
            buf.delete(0, buf.length());
            convertTicketCollection(ticketEffect.getElementCollection());
            // The listener fires on the next append to m_wiki and removes itself, so each deferred
            // effect is finished exactly once, by the first write after it.
            m_wiki.addListener(new TfStringBuffer.IListener() {
                public void onAppend(String s) {
                    if (s.length() > 0) {
                        analyze(s.charAt(0));
                    }
                    else {
                        // An empty append, as at the end of convert, is judged as if a space
                        // followed.
                        analyze(' ');
                    }
                    m_wiki.removeListener(this);
                }
                private void analyze(char ch) {
                    StringBuffer wikiBuf = m_wiki.getBuffer();
                    // Braced markers are needed when the next character does not allow a bare
                    // marker or when the run spans lines.
                    boolean wrap = !WikiParserUtils.isCharAfterStyleAllowed(ch) || wikiBuf.toString().contains("\n");
                    StringBuffer t = new StringBuffer();
                    if (wrap)
                        t.append(m_tmp.pop().getBuffer()).append("{"+e+"}").append(wikiBuf).append("{"+e+"}");
                    else
                        t.append(m_tmp.pop().getBuffer()).append(e+"").append(wikiBuf).append(e+"");
                    m_wiki.setBuffer(t);
                }
            });
        }
    }
    /**
     * Maps effect codes to marker characters: 1 to '_', 2 to '+', 3 to '~', 4 to '^', 5 to '-',
     * and any other code to '*'.
     */
    private char getWikiEffect(int effect) {
        char c;
        switch (effect) {
        case 1:
            c = '_';
            break;
        case 2:
            c = '+';
            break;
        case 3:
            c = '~';
            break;
        case 4:
            c = '^';
            break;
        case 5:
            c = '-';
            break;
        default:
            c = '*';
            break;
        }
        return c;
    }
    private void addNewLineIfNotNext(TicketElementCollection collection, int i) {
        // Adds a break only when another element follows index i and that element is not a line
        // break, since a line break element writes its own.
        if (collection!=null && i < collection.size()-1 && !(collection.getElementAt(i+1) instanceof TicketNewLine))
            addNewLine(false);
    }
    private void addNewLineIfNotLast() {
        if (!isLastNewLine())
            addCRLF(false);
    }
    private boolean isLastNewLine() {
        StringBuffer buf = m_wiki.getBuffer();
        // A buffer of zero or one character counts as ending in a line break; otherwise trailing
        // tabs are skipped and the last remaining character must be '\n'.
        if (buf.length() > 1) {
            int lastIndex = buf.length()-1;
            while (buf.charAt(lastIndex) == '\t')
                lastIndex--;
            if (buf.charAt(lastIndex) != '\n')
                return false;
        }
        return true;
    }
    private boolean isFirstElementNewLine(TicketElementCollection e) {
        // An empty collection counts as not starting with a line break, so callers asking for a
        // leading break still write one.
        if (e.size() > 0) {
            if (e.getElementAt(0) instanceof TicketNewLine)
                return true;
        }
        return false;
    }
}
