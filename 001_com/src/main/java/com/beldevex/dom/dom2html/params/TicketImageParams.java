/*
 * Renders an image as a single IMG tag with no content or closing tag. doStartTag builds src
 * through getImageSrc, then adds optional attributes to a LinkedHashMap. They are therefore
 * written in the order src, _pk_ue, width, height, title, alt, style.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.LinkedHashMap;

public class TicketImageParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		
	}
	
	/**
	 * Set by getImageSrc when it had to URL-encode the source. doStartTag reads it after that call
	 * to decide on _pk_ue.
	 */
	private boolean m_encoded = false;

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		TicketImage image = (TicketImage) context.current();
		
		params.put("src", getImageSrc(image, context));
		
		if (m_encoded){
			params.put("_pk_ue", "UTF-8");
		}
		
		// Only positive sizes are written, so 0 leaves the attribute out; width 120 gives
		// width="120".
		if (image.getWidth() > 0)
			params.put("width", image.getWidth() + "");

		if (image.getHeight() > 0)
			params.put("height", image.getHeight() + "");

		if (image.getTitle() != null)
			params.put("title", image.getTitle());

		if (image.getAlt() != null)
			params.put("alt", image.getAlt());
		
		String style = image.getCssStyle();
		// An empty style is dropped; getCssStyle must not return null here.
		if(style.length() > 0)
			params.put("style", style);
		context.singleTag("IMG", params);

	}
	
	private String getImageSrc(TicketImage image, IDOM2HtmlContext context) {
		String url = "";
		// Type 3 asks the convert parameters for an attachment link, falling back to their file id
		// when the image has none. Type 2 prefixes the link with "$", and any other type uses the
		// link as it is.
		if (3 == image.getType()){
			String pid = image.getAttFileId();
			if (pid == null || "".equals(pid)){
				Long fileId = context.getConvertParameters().getFileId();
				if (fileId != null)
					pid = fileId.toString();
			}
			
			url = context.getConvertParameters().getAttachmentLink(pid, image.getLink());
		}else if (2 == image.getType()){
			url = "$" + image.getLink();
		}else{
			url = url + image.getLink();
		}
		
		if (!context.getUrlEncoder().isUrlEncoded(url)){
			url = context.getUrlEncoder().urlEncode(url);
			m_encoded = true;
		}
		
		return url;
	}
	
	@Override
	public void doContent(IDOM2HtmlContext context) {
	}
	
	

	@Override
	public int getOptions(TicketElement e) {
		return 0;
	}

	public Class getConvertClass() {
		return TicketImage.class;
	}
}
