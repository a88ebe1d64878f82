/*
 * Renders a tree of ticket elements as HTML into a single buffer. convert walks the root's
 * children through convertInnerElements and convertElement. For each element, convertElement gets
 * a DOM2HtmlParams object for its type and has it write the start tag, content and end tag,
 * passing itself as the context so that object can call back into openTag, appendText or
 * convertInnerElements for nested containers. Around each element it reads the params' option bits
 * to drop a newline, close or reopen a P paragraph, or insert BR breaks, using the last closed or
 * single tag to avoid redundant breaks. A shared attribute map lets params objects exchange values
 * for the converter's whole life.
 */
package com.beldevex.dom.dom2html;

import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.dom.EWrongDOMException;
import com.beldevex.dom.HTMLTags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Converts a given DOM tree to HTML. 
 *
 */

public class DOM2HtmlConverter implements IDOM2HtmlContext {

	/**
	 * Collects all output; convert never resets it, and getResult hands out this same buffer.
	 */
	private StringBuffer m_result = new StringBuffer();
	/**
	 * Tag name from the latest closeTag or singleTag call; openTag and append leave it unchanged,
	 * and addNewLineIfNeeded compares it with the end of the buffer.
	 */
	private String m_lastClosedTag;
	private ConvertParameters m_params;
	/**
	 * Element whose params are running, exposed through current(); convertElement sets it again
	 * before the end tag because nested conversion in doContent overwrites it.
	 */
	private TicketElement m_current; 
	private IUrlEncoder m_urlEncoder;
	/**
	 * Container last passed to convertInnerElements; it is not restored when a nested call
	 * returns.
	 */
	private ICContainer m_currentContainer;
	
	public StringBuffer getResult() {
		return m_result;
	}
	

	/**
	 * Contents for IDOM2HtmlContext
	 */
	private HashMap<String, Object> m_attributes = new HashMap<String, Object>();  	//IDOM2HtmlContext		
	private int m_wikiSyntaxVersion; 
	public void setWikiSyntaxVersion(int wikiSyntaxVersion) {
		m_wikiSyntaxVersion = wikiSyntaxVersion;
	}

	/**
	 * Constructor
	 * 
	 * @param params - converting params
	 * @param urlEncoder - interface for url encoding
	 */
	public DOM2HtmlConverter(ConvertParameters params, IUrlEncoder urlEncoder, int wikiSyntaxVersion) {
		m_params = params;
		m_urlEncoder = urlEncoder;
		m_wikiSyntaxVersion = wikiSyntaxVersion;
	}

	@Override
	public IUrlEncoder getUrlEncoder() {
		return m_urlEncoder;
	}

	/**
	 * Converts the DOM tree to HTML
	 * 
	 * @param ticket - root element of DOM tree 
	 * @return HTML 
	 */
	public String convert(TicketDef ticket) throws EWrongDOMException {
		m_current = null;
		
		// With a null root no elements are converted, but convertFinished still runs.
		if (ticket != null)
			convertInnerElements(ticket);
		convertFinished();
		return m_result.toString();
	}

	private void convertFinished() {
		// Only the exact upper- or lower-case forms match, so a mixed-case closing tag gets no
		// break.
		if(m_result.toString().endsWith("</pre>") || m_result.toString().endsWith("</PRE>")) {
			//a trailing </PRE> is followed by a line break
			append("<br />");
		}
	}

	/**
	 * Reports whether the container's first child has option bit 32; an empty container gives
	 * false. convertElement uses this to leave out the BR it would otherwise add after a start
	 * tag.
	 */
	private boolean isFirstElementWikiStartedNewLineEnabled(ICContainer container) {
		TicketElementCollection ec = container.getElementCollection();
		if (ec.size() > 0) {
			TicketElement nextElement = container.getElementAt(0);
			DOM2HtmlParams nextParams = DOM2HtmlParams.getParams(nextElement);
			return nextParams.isOptionEnabled(32, nextElement);
		}
		return false;
	}

	/**
	 * Decides whether a TicketNewLine is dropped: at index 0 when the following element has bit
	 * 32, or between two elements that both have bit 1. Example: in [Table, NewLine, Table] with
	 * bit 1 on both tables, the newline at index 1 is skipped; a newline in the last position is
	 * never skipped.
	 */
	private boolean skipNewLine(TicketElement element, ICContainer container, int elementIndex) {
		if(element instanceof TicketNewLine && (elementIndex == 0) && container.getElementCollection().size() > 1 ) {
			TicketElement nextElement = container.getElementAt(1);
			DOM2HtmlParams nextParams = DOM2HtmlParams.getParams(nextElement);
			if(nextParams.isOptionEnabled(32, nextElement))
				return true;
		};
		if(element instanceof TicketNewLine && (elementIndex > 0) && elementIndex < container.getElementCollection().size() - 1) {
			TicketElement prevElement = container.getElementAt(elementIndex - 1);
			TicketElement nextElement = container.getElementAt(elementIndex + 1);
			DOM2HtmlParams prevParams = DOM2HtmlParams.getParams(prevElement);
			DOM2HtmlParams nextParams = DOM2HtmlParams.getParams(nextElement);
			if(prevParams.isOptionEnabled(1, prevElement) && nextParams.isOptionEnabled(1, nextElement))
				return true;
		};
		return false;
	}

	/**
	 * @see com.beldevex.dom.dom2html.IDOM2HtmlContext#convertElement(com.beldevex.document.elements.TicketElement, com.beldevex.document.elements.ICContainer, int)
	 */
	@Override
	public void convertElement(TicketElement element, ICContainer container, int elementIndex) {
		// A negative index means the caller does not know the position, so it is looked up in the
		// container.
		if (elementIndex<0)
			elementIndex = container.indexOfElement(element);
		if (skipNewLine(element, container, elementIndex)) return;
		DOM2HtmlParams params = DOM2HtmlParams.getParams(element);
		// Bit 1 elements first close an open P; the bit 2 break is only tried when no </P> was
		// written.
		if (params.isOptionEnabled(1, element)) {
			
			// close paragraph
			boolean paraBroken = closeParagraph(container, elementIndex);
			if (!paraBroken)
			{
				//Paragraph is not broken, check if 2 new lines behavior has to be applied 
				if (params.isOptionEnabled(2, element))
					addNewLineIfNeeded(); 
			}
		} else {
			if (params.isOptionEnabled(2, element))
				addNewLineIfNeeded();
		}
		m_current = element;
		params.doStartTag(this);
		// Set again because doStartTag may have converted other elements and changed it.
		m_current = element;
		// Bit 4 adds a BR right after a container's start tag unless its first child has bit 32 or
		// is a TicketNewLine; an empty container gets none because index -1 is not below size - 1
		// = -1.
		if (params.isOptionEnabled(4, element)){
			if((element instanceof ICContainer)) {
				if(!isFirstElementWikiStartedNewLineEnabled((ICContainer)element)) {
					addNewLineIfNotNext((ICContainer)element, -1);
				}
			}
		}
		params.doContent(this);
		
		// Bit 8 puts a break before the end tag unless addNewLineIfNeeded finds the output already
		// ends with one or with a block closing tag.
		if (params.isOptionEnabled(8, element)){
			addNewLineIfNeeded();
		}
		
		m_current = element;
		params.doEndTag(this);

		// Bit 16 adds a BR after the element unless it is last in its container or the next
		// element is a TicketNewLine.
		if (params.isOptionEnabled(16, element)){
			addNewLineIfNotNext(container, elementIndex);
		}
		
		// open paragraph
		if (params.isOptionEnabled(1, element)){
			openParagraph(container, elementIndex);
		}
	}

	@Override
	public void singleTag(String tag, Map params){
		// Recorded as the last closed tag so that a trailing <BR /> can be detected.
		m_lastClosedTag = tag;
		if (params != null) {
			String paramStr = "";
			Set keys = params.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Attributes follow the map's iteration order; values are escaped, keys are
				// written as given.
				paramStr+=" "+key+"=\""+escapeAttribute(params.get(key))+"\"";
			}
			m_result.append("<"+m_lastClosedTag+paramStr+" />");
		} else
			m_result.append("<"+m_lastClosedTag+" />");
	}

	private void openParagraph(ICContainer container, int elementIndex) {
		// There is nothing to reopen outside a paragraph or after its last element.
		if (!(container instanceof TicketParagraph)
				|| elementIndex == container.getElementCollection().size() - 1)
			return;

		TicketElement element = container
				.getElementCollection().getElementAt(elementIndex + 1);
		DOM2HtmlParams params = DOM2HtmlParams.getParams(element);

		if (!params.isOptionEnabled(1, element)) {
			openTag("P", null);
		}
	}

	/**
	 * Writes </P> and returns true when the element follows paragraph content inside a
	 * TicketParagraph. At index 0, outside a paragraph, or after another bit 1 element, it writes
	 * nothing and returns false.
	 */
	private boolean closeParagraph(ICContainer container, int elementIndex) {
		if (!(container instanceof TicketParagraph) || elementIndex == 0)
			return false;
	
		TicketElement element = container
			.getElementCollection().getElementAt(elementIndex - 1);
		DOM2HtmlParams params = DOM2HtmlParams.getParams(element);
	
		if (!params.isOptionEnabled(1, element)) {
			closeTag("P");
			return true;
		}
		return false;
	}

	/**
	 * Writes a BR unless elementIndex is the last position or the next element is a TicketNewLine;
	 * a null collection writes nothing.
	 */
	private void addNewLineIfNotNext(ICContainer container, int elementIndex) {
		TicketElementCollection collection = container.getElementCollection();
		if (collection == null) return;

		if (elementIndex < collection.size() - 1 
				&& !(collection.getElementAt(elementIndex + 1) instanceof TicketNewLine)) {
			singleTag("BR", null);
		}
	}

	/**
	 * Appends a BR unless the buffer is empty, already ends with the closing tag of a heading,
	 * TABLE, P, UL or OL, or ends with <BR />. Matching is case-sensitive and only sees tags
	 * written through closeTag or singleTag.
	 */
	private void addNewLineIfNeeded() {
		if (m_result.length() < 1)
			return;

		// The end check compares positions. Example: for tag P and a buffer of length 10 ending in
		// </P>, the text P> must start at 10 - 1 - 1 = 8; for BR, the text BR /> must start at
		// length - 3 - 2.
		if (m_lastClosedTag!=null){
			//result ends with the last closed tag
			if (m_result.lastIndexOf(m_lastClosedTag+">") == (m_result.length() - 1 - m_lastClosedTag.length())){
				//Wiki H
				for(int i = 0; i<HTMLTags.H.length; i++)
					if (m_lastClosedTag.equals(HTMLTags.H[i]))
						return;
				//Wiki TABLE
				if (m_lastClosedTag.equals("TABLE"))
					return;
				//Wiki P
				if (m_lastClosedTag.equals("P"))
					return;
				//Wiki UL
				if (m_lastClosedTag.equals("UL"))
					return;
				//Wiki OL
				if (m_lastClosedTag.equals("OL"))
					return;
			}
			//result already ends with <BR />
			if (m_result.lastIndexOf(m_lastClosedTag+" />") == (m_result.length() - 3 - m_lastClosedTag.length()) && m_lastClosedTag.equals("BR"))
				return;
		}
		
		singleTag("BR", null);
	}

	@Override
	public void openTag(String tag, Map params){
		// Unlike singleTag and closeTag, an opening tag does not update m_lastClosedTag.
		if (params != null) {
			String paramStr = "";
			Set keys = params.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				paramStr+=" "+key+"=\""+escapeAttribute(params.get(key))+"\"";
			}
			m_result.append("<"+tag+paramStr+">");
		} else
			m_result.append("<"+tag+">");
	}

	private static String escapeAttribute(Object value) {
		// String.valueOf turns a null value into the text null; & is replaced first so the
		// entities added afterwards are not escaped twice.
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}


	@Override
	public void closeTag(String tag) {
		m_lastClosedTag = tag;
		m_result.append("</"+m_lastClosedTag+">");
	}

	
	
	@Override
	public void append(String html){
		m_result.append(html);
	}
	

	@Override
	public void appendText(String text) {
		// A null text adds nothing.
		if (text != null) {
			// & is replaced first so the &lt; and &gt; added after it are not escaped a second
			// time.
			text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");
			m_result.append(text);
		} else {
			m_result.append("");
		}
	}

	@Override
	public void convertInnerElements(ICContainer container)
	{
		m_currentContainer =  container;
		TicketElementCollection collection = container.getElementCollection();
		// Passing the loop index spares convertElement the index lookup.
		for (int i=0; i<collection.size(); i++){
			convertElement(collection.getElementAt(i), container, i);
		}
	}
	@Override
	public TicketElement current() {
		return m_current;
	}
	@Override
	public ConvertParameters getConvertParameters() {
		return m_params;
	}

	/**
	 * Contents for IDOM2HtmlContext
	 */

	@Override
	public void setContextAttribute(String key, Object value) {
		m_attributes.put(key, value);
	}
	@Override
	public Object getContextAttribute(String key) {
		return m_attributes.get(key);
	}
	
	@Override
	public ICContainer currentContainer() {
		return m_currentContainer;
	}
	
	@Override
	public int getWikiSyntaxVersion() {
		return m_wikiSyntaxVersion;
	}
}
