/*
 * Renders a link element as an HTML anchor whose href depends on the link type: an attachment
 * link, a static page link, or the raw link text. doStartTag builds the href URL-encoded and opens
 * the A tag, doContent writes either the caption, an inline image parsed from a "!...!" caption,
 * or the unencoded href as visible text, and doEndTag closes the anchor. The encoded flag is
 * shared state between the href builder and doStartTag.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.DOM2HtmlUtils;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;
import com.beldevex.wiki.WikiParserUtils;

import java.util.LinkedHashMap;

public class TicketLinkParams extends DOM2HtmlParams {
	/**
	 * Set to true by getLinkHref whenever it has to URL-encode an href; it is never reset in this
	 * class.
	 */
	private boolean m_encoded;

	public void doEndTag(IDOM2HtmlContext context) {
		context.closeTag("A");
	}

	public void doStartTag(IDOM2HtmlContext context) {
		TicketLink link = (TicketLink)context.current();
		
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String href = getLinkHref(link, context);
		params.put("href", href);
		// The flag is read only after getLinkHref has run for this element, so the order of these
		// two steps matters.
		if (m_encoded) {
			params.put("_pk_ue", "UTF-8");
		}
		// Attachment links also carry their file id and link in an alt attribute, e.g. id "12" and
		// link "report.pdf" give "12^report.pdf", HTML-cleared.
		if(3 == link.getType()) params.put("alt", DOM2HtmlUtils.clearHTML(link.getAttFileId()+"^"+link.getLink()));
		context.openTag("A", params);
	}

	public void doContent(IDOM2HtmlContext context) {

 		TicketLink link = (TicketLink)context.current();
		
		String cap = link.getCaption();

		// All four known types print the unencoded href, so the visible text stays readable; any
		// other type prints nothing.
		if(cap == null || "".equals(cap)) { //no caption, use link according to its type
			switch(link.getType()){
			case 0:
			case 1: //use http link
				context.append(DOM2HtmlUtils.clearHTML(getLinkHref(link, context, false)));
				break;
			case 2: //use static page name link
				context.append(DOM2HtmlUtils.clearHTML(getLinkHref(link, context, false)));  
				break;
			case 3: //use attachment name link
				context.append(DOM2HtmlUtils.clearHTML(getLinkHref(link, context, false)));
				break;
			}
		} else { //we have caption...
		    //for figures - !pict.jpg!
		    if(cap.startsWith("!")&&cap.endsWith("!")) { //for figures - !pict.jpg!
		    	// A caption like "!pict.jpg!" loses both bangs, becomes "pict.jpg", fills a new
		    	// image element and is converted in place of the text.
		    	TicketImage image = new TicketImage();
		    	cap = cap.substring(1);
		    	cap = cap.substring(0, cap.length()-1);
		    	WikiParserUtils.setTicketImageParams(image, cap);
		    	context.convertElement(image, context.currentContainer(), 0);
		    } 
		    else { //regular caption
		    	context.append(DOM2HtmlUtils.clearHTML(cap));
		    }
		}
	}

	private String getLinkHref(TicketLink link, IDOM2HtmlContext context) {
		return getLinkHref(link, context, true);
	}

	/**
	 * With encode false the URL is returned exactly as built, which doContent uses for visible
	 * text.
	 */
	private String getLinkHref(TicketLink link, IDOM2HtmlContext context, boolean encode) {
		String url = "";
		if(3 == link.getType()) {
			String pid = link.getAttFileId();
			// An attachment without its own file id falls back to the file id of the conversion,
			// if there is one.
			if (null == pid || "".equals(pid)) {
				final Long fileId = context.getConvertParameters().getFileId();
				if (null != fileId)
					pid = fileId.toString();
			}
			url = context.getConvertParameters().getAttachmentLink(pid, link.getLink());
		} else if(2 == link.getType()) {
			url = context.getConvertParameters().getStaticLink(link.getLink());
		} else if(null != link.getLink() && !"".equals(link.getLink())) {
			// Types other than 2 and 3 use the link as is; a null or empty link leaves the href
			// empty.
			url = url+link.getLink();
		}
		if (encode) {
			// Encoding is skipped when the encoder reports the URL as already encoded, so an href
			// is never encoded twice.
			if (!context.getUrlEncoder().isUrlEncoded(url)) {
				url = context.getUrlEncoder().urlEncode(url);
				m_encoded = true;
			}
		}
		return url;
	}

	public int getOptions(TicketElement e) {
		return 0;
	}

	public Class getConvertClass() {
		return TicketLink.class;
	}

}
