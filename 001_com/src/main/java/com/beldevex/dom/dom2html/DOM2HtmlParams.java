/*
 * Picks, for each element type, the params object that renders it, and defines the steps those
 * objects provide. getParams tests the element against a fixed list of types and returns a new
 * instance every call, so state such as the append separator lasts only while the caller keeps
 * that instance. The converter reads getOptions through isOptionEnabled to handle paragraphs and
 * line breaks, then calls doStartTag, doContent and doEndTag in that order with itself as context.
 * The default doContent recurses into container elements.
 */
package com.beldevex.dom.dom2html;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketDatasetBody;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketEscaped;
import com.beldevex.document.elements.TicketHeader;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.TicketJson;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.document.elements.TicketList;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketText;
import com.beldevex.document.elements.TicketTextEffect;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.dom.dom2html.params.TicketAggregateFieldDefParams;
import com.beldevex.dom.dom2html.params.TicketCodeParams;
import com.beldevex.dom.dom2html.params.TicketContainerMacroParams;
import com.beldevex.dom.dom2html.params.TicketDatasetBodyParams;
import com.beldevex.dom.dom2html.params.TicketDatasetDefParams;
import com.beldevex.dom.dom2html.params.TicketDatasetFieldDefParams;
import com.beldevex.dom.dom2html.params.TicketDatasetFooterParams;
import com.beldevex.dom.dom2html.params.TicketDatasetGroupingParams;
import com.beldevex.dom.dom2html.params.TicketDatasetHeaderParams;
import com.beldevex.dom.dom2html.params.TicketDatasetParamParams;
import com.beldevex.dom.dom2html.params.TicketEscapedParams;
import com.beldevex.dom.dom2html.params.TicketHeaderParams;
import com.beldevex.dom.dom2html.params.TicketImageParams;
import com.beldevex.dom.dom2html.params.TicketJsonParams;
import com.beldevex.dom.dom2html.params.TicketLinkParams;
import com.beldevex.dom.dom2html.params.TicketListParams;
import com.beldevex.dom.dom2html.params.TicketNewLineParams;
import com.beldevex.dom.dom2html.params.TicketParagraphParams;
import com.beldevex.dom.dom2html.params.TicketSimpleMacroParams;
import com.beldevex.dom.dom2html.params.TicketTableParams;
import com.beldevex.dom.dom2html.params.TicketTextEffectParams;
import com.beldevex.dom.dom2html.params.TicketTextParams;

public abstract class DOM2HtmlParams {

	/**
	 * Access to parameters
	 * 
	 */
	public static DOM2HtmlParams getParams(TicketElement element) {
		// The first matching instanceof wins, so an element of several listed types gets the
		// params of the earliest one; a null element matches none and reaches the exception.
		if (element instanceof AggregateFieldDef) return new TicketAggregateFieldDefParams();
		if (element instanceof TicketCode) return new TicketCodeParams();
		if (element instanceof TicketJson) return new TicketJsonParams();
		if (element instanceof DatasetDef) return new TicketDatasetDefParams();
		if (element instanceof TicketDatasetBody) return new TicketDatasetBodyParams();
		if (element instanceof DatasetFieldDef) return new TicketDatasetFieldDefParams();
		if (element instanceof HeaderDef) return new TicketDatasetHeaderParams();
		if (element instanceof FooterDef) return new TicketDatasetFooterParams();
		if (element instanceof DatasetGroupingDef) return new TicketDatasetGroupingParams();
		if (element instanceof DatasetParam) return new TicketDatasetParamParams();
		if (element instanceof TicketEscaped) return new TicketEscapedParams();
		if (element instanceof TicketHeader) return new TicketHeaderParams();
		if (element instanceof TicketImage) return new TicketImageParams();
		if (element instanceof TicketLink) return new TicketLinkParams();
		if (element instanceof TicketList) return new TicketListParams();
		if (element instanceof TicketNewLine) return new TicketNewLineParams();
		if (element instanceof TicketParagraph) return new TicketParagraphParams();
		if (element instanceof TicketTable) return new TicketTableParams();
		if (element instanceof TicketTextEffect) return new TicketTextEffectParams();
		if (element instanceof TicketText) return new TicketTextParams();
		if (element instanceof TicketSimpleMacro) return new TicketSimpleMacroParams();
		if (element instanceof TicketContainerMacro) return new TicketContainerMacroParams();
		throw new RuntimeException("DOM2HtmlParams: Converting rules not found for class "+element); 
	}

	/**
	 * Options of the element as a bit mask
	 */
	public abstract int getOptions(TicketElement element);

	/**
	 * Every bit of option must be set: with options 5 (1|4), options 1 and 4 are true, 2 is false,
	 * and 3 is false because bit 2 is missing.
	 */
	public final boolean isOptionEnabled(int option, TicketElement element) {
		int options = getOptions(element);
		boolean result = ( options & option ) == option;
		return result;
	}

	/**
	 * Writes the element's opening markup while current() returns that element.
	 */
	public abstract void doStartTag(IDOM2HtmlContext context);

	/**
	 * For a container element, converts its children through the context; other elements produce
	 * nothing here.
	 */
	public void doContent(IDOM2HtmlContext context) {
		if (context.current() instanceof ICContainer){   
			ICContainer c = (ICContainer)context.current(); 
			context.convertInnerElements(c);
		}
	}

	/**
	 * Writes the closing markup; the converter sets current() back to the element before this
	 * call.
	 */
	public abstract void doEndTag(IDOM2HtmlContext context);

    /**
     * True when the element lacks option bit 1, which makes the converter close and reopen
     * paragraphs around it.
     */
    public static boolean isParagraphFriend(TicketElement e) {
        return !DOM2HtmlParams.getParams(e).isOptionEnabled(1, e);
    }

    /**
	 * Utility method for append parameter to core 
	 */
	private char m_sep = ':';
	/**
	 * Writes name="value" prefixed by ':' on the first call and '|' on later calls to the same
	 * instance; null or empty values are skipped and do not advance the separator. Example: (a, x)
	 * then (b, y) gives :a="x"|b="y", with the value written as given.
	 */
	protected void append(IDOM2HtmlContext context, String name, String value){
		if (value==null || "".equals(value)) return;
		context.append(m_sep+name+"=\""+value+"\"");
		if (m_sep==':') m_sep='|';
	}

}
