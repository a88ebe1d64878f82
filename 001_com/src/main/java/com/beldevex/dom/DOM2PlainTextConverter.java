/*
 * Turns a TicketDef's element tree into plain text by recursive descent over element collections,
 * appending to one StringBuilder per convert call. Lists, tables, paragraphs, headers and
 * container macros add line breaks or spaces. Links become a caption plus a URL built through the
 * optional ConvertParameters, and datasets become a marker line. The result is trimmed and runs of
 * spaces are collapsed.
 */
package com.beldevex.dom;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;
import com.beldevex.document.elements.TicketEscaped;
import com.beldevex.document.elements.TicketHeader;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.document.elements.TicketList;
import com.beldevex.document.elements.TicketListItem;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketTableCell;
import com.beldevex.document.elements.TicketTableRow;
import com.beldevex.document.elements.TicketText;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.wiki.WikiOptions;

public class DOM2PlainTextConverter {
	private StringBuilder m_text;
	private ConvertParameters m_convertParameters;
	
	public ConvertParameters getConvertParameters() {
		return m_convertParameters;
	}

	public void setConvertParameters(ConvertParameters convertParameters) {
		m_convertParameters = convertParameters;
	}

	/**
	 * The builder is replaced on each call, and a null ticket yields an empty string.
	 */
	public String convert(TicketDef ticket) {
		m_text = new StringBuilder();
		if (ticket != null)
			convertCollection(ticket.getElementCollection());
		return cleanText(m_text.toString().trim());
	}
	
	
	/**
	 * Collapses each run of spaces to one space, so "a   b" becomes "a b". Only space characters
	 * are merged; tabs and newlines stay as they are.
	 */
	private String cleanText(String input) {
		for(int i=input.indexOf(' '); i>-1 && i+1 < input.length(); ) {
			if (input.charAt(i+1) == ' ')
				input = input.substring(0,i)+input.substring(i+1);
			else
				i++;
			i = input.indexOf(' ',i);
		}
		return input;
	}


	/**
	 * The first matching type wins, and unmatched element types add no text.
	 */
	private void convertCollection(TicketElementCollection col) {
		for (int i =0; i<col.size(); i++) {
			TicketElement e = col.getElementAt(i);
			if (e instanceof DatasetDef)
				convertDataset((DatasetDef)e);
			else if (e instanceof ICContainer)
				convertCContainer((ICContainer) e);
			else if (e instanceof TicketList)
				converList((TicketList)e);
			else if (e instanceof TicketTable)
				convertTable((TicketTable)e);
			else if (e instanceof TicketEscaped) 
				m_text.append(((TicketEscaped)e).getSymbol()+"");
			else if (e instanceof TicketCode)
				m_text.append(((TicketCode)e).getText());
			else if (e instanceof TicketLink)
				convertLink((TicketLink)e);
			else if (e instanceof TicketText)
				m_text.append(((TicketText)e).getText());
			else if (e instanceof TicketNewLine)
				m_text.append("\n");
		}
	}
	
	/**
	 * Types 3 and 2 are built through ConvertParameters. Without parameters, or for any other
	 * type, the raw link text is used if it is non-empty; otherwise the URL stays empty.
	 */
	private void convertLink(TicketLink link) {
		String url = ""; 
		// link type 3: attachment, link type 2: static file
		if (3 == link.getType() && m_convertParameters != null) {
			String pid = link.getAttFileId();
			// An empty attachment file id falls back to the parameters' file id. If that is null
			// too, the id is passed on as it was found.
			if (pid==null || "".equals(pid)) {
				Long fileId = m_convertParameters.getFileId();
				if (fileId != null) {
					pid = fileId.toString();
				}
			}
			url = m_convertParameters.getAttachmentLink(pid, link.getLink());
		}else if (2 == link.getType() && m_convertParameters != null){
			url = m_convertParameters.getStaticLink(link.getLink());
		}else if (link.getLink() != null && !"".equals(link.getLink())) 
			url += link.getLink();
		
		// For example, caption "Docs" and URL "app/x" give "Docs ( app/x )".
		if (link.getCaption() != null) {
			m_text.append(link.getCaption() + " ( " + url + " )");
		} else 
			m_text.append(url);
	}


	/**
	 * Cells in a row are separated by one space, and each row ends with a newline.
	 */
	private void convertTable(TicketTable t) {
		for (int j = 0; j< t.getRowsCount(); j++) {
			TicketTableRow r = t.getRowByNumber(j);
			for (int k=0; k<r.getCellsCount(); k++) {
				TicketTableCell c = r.getCell(k);
				convertCollection(c.getElementCollection());
				if (k!=r.getCellsCount()-1) m_text.append(" ");
			}
			m_text.append("\n");
		}
	}

	private void converList(TicketList l) {
		for (int j = 0; j<l.getItemCount(); j++) {
			TicketListItem it = l.getItem(j);
			convertCollection(it.getElementCollection());
			m_text.append("\n");
		}
	}

	/**
	 * Dataset contents are not rendered, only a marker line.
	 */
	private void convertDataset(DatasetDef dataset) {
		m_text.append("\n[dataset]\n");
	}

	private void convertCContainer(ICContainer e) {
		// Ensures a blank line before a paragraph: after "abc" it appends "\n\n", and after
		// "abc\n" it appends one more "\n".
		if (e instanceof TicketParagraph) {
			if (m_text.toString().endsWith("\n"))
				m_text.append("\n");
			else
				m_text.append("\n\n");
		}
		convertCollection(e.getElementCollection());
		if (e instanceof TicketHeader)
			m_text.append("\n");
		else if(e instanceof TicketContainerMacro){
			TicketContainerMacro cm = (TicketContainerMacro) e;
			ITicketMacroDef m = RegisteredMacros.byName(cm.getMacroDefName(), true);
			// When the macro definition has wiki option 16 enabled, a line break follows its
			// content. Otherwise a space separates it from the text that follows, unless the
			// output is empty or already ends with a line break.
			if (WikiOptions.isOptionEnabled(m.getWikiOptions(), 16) && !m_text.toString().endsWith("\n"))
				m_text.append("\n");
			else{
				String s = m_text.toString();
				if (s.length() > 0)
					if (!s.endsWith("\n"))
						m_text.append(" ");
			}
		}
	}

}
