package com.beldevex.dom.dom2html;

import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.ConvertParameters;

import java.util.Map;

public interface IDOM2HtmlContext {

	/**
	 * Appends given html code to the converted html
	 */ 
	void append(String html);
	/**
	 * Appends given text plus escaped special characters to the converted html 
	 */
	void appendText(String text);
	
	/**
	 * Appends open tag to the converted html, for example 
	 * <TABLE> -> <TABLE border=0 .......>
	 */
	void openTag(String tag, Map params);
	/**
	 * Appends close tag to the converted html, for example
	 * <TABLE ........> -> </TABLE>
	 */
	void closeTag(String tag);
	/**
	 * Appends single tag to the converted html, for example
	 * <BR />
	 */
	void singleTag(String tag, Map params);

	/**
	 * Converts element and appends it to the converted html
	 */
	void convertElement(TicketElement element, ICContainer container, int elementIndex);
	
	/**
	 * Converts inner elements of container and appends them to the converted html
	 */
	void convertInnerElements(ICContainer container);
	/**
	 * The converting parameters
	 */
	ConvertParameters getConvertParameters();
	IUrlEncoder getUrlEncoder();
	
	/**
	 * The element whose start tag, content or end tag is being produced; nested conversion changes
	 * it.
	 */
	TicketElement current();
	
	ICContainer currentContainer();

	// Context atributes
	void setContextAttribute(String key, Object value);
	/**
	 * Attributes are shared by every element converted with this context.
	 */
	Object getContextAttribute(String key);

	/**
	 * Fixed by the constructor, but the converter can still change it through
	 * setWikiSyntaxVersion.
	 */
	int getWikiSyntaxVersion();
}
