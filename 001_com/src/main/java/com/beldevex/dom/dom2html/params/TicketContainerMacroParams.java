/*
 * Renders a container macro either as a custom HTML element or as a pair of wiki-style {name ...}
 * and {name} markers. Each call looks up the definition in RegisteredMacros by the macro's
 * definition name. The definition's DOMOptions decide which form is used: a custom tag is opened
 * in doStartTag and closed in doEndTag, and otherwise the markers are written. Optional
 * pre-content code follows the opening and post-content code comes before the closing, both with
 * %name% placeholders filled in.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketContainerMacroParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		TicketContainerMacro tr = (TicketContainerMacro) context.current();
		ITicketMacroDef def = RegisteredMacros.byName(
				tr.getMacroDefName(), true);
		
		// With null options there is no custom tag and no post-content, so only the plain {name}
		// closing marker is written.
		DOMOptions options = def.getDOMOptions(tr);
		String customTag = options != null ?
				options.getCustomHtmlTag() : null;

		if (options != null) {
			String postContent = options.getPostContentCode();
			if (postContent != null)
				context.append(replaceParams(postContent, def, tr));
		}

		if (customTag != null) {
			context.closeTag(customTag);
		}else
			context.append("{" + def.getName() + "}");
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		TicketContainerMacro tr = (TicketContainerMacro) context.current();
		ITicketMacroDef def = RegisteredMacros.byName(
				tr.getMacroDefName(), true);
		DOMOptions options = def.getDOMOptions(tr);

		String customTag = options != null ?
			options.getCustomHtmlTag() : null;
		
		if (null != customTag) {
			// options is non-null here, because customTag is only set when options exists.
			context.openTag(customTag, options.getCustomHtmlTagParams());
		} else {
			context.append("{");
			context.append(def.getName());

			int n = 0;
			// Only public parameters whose value is present and differs from the definition's
			// default are written. n counts those written, so the first gets ":" and later ones
			// "|", or a space each from version 1. Example at version 0: a="1" and b="2" give
			// {m:a="1"|b="2"}.
			for (TicketMacroParamDef pdef : def.getParamDefs()) {
				if (!pdef.isPublic())
					continue;
				String value = (String) tr.getParams().get(pdef.getName());
				if (value == null || pdef.isDefault(value))
					continue;

				if (n == 0)
					context.append(context.getWikiSyntaxVersion() < 1 ? ":" : " ");
				else
					context.append(context.getWikiSyntaxVersion() < 1 ? "|" : " ");
				context.append(pdef.getName());
				context.append("=");
				context
						.append("\""
								+ value
								+ "\"");
				n++;
			}

			context.append("}");
		}

		// Appended after the opening tag or marker, so the pre-content lands inside the container.
		if (options != null) {
			String preContent = options.getPreContentCode();
			if (preContent != null)
				context.append(replaceParams(preContent, def, tr));
		}

	}

	/**
	 * Replaces each %name% placeholder for every parameter definition, public or not. Example:
	 * title="a<b" turns %title% into a&lt;b.
	 */
	private String replaceParams(String source, ITicketMacroDef def,
			TicketContainerMacro tr) {
		for (TicketMacroParamDef pdef : def.getParamDefs()) {
			String name = pdef.getName();
			String value = (String) tr.getParams().get(name);

			// substitution of %name% placeholders with HTML-escaped values
			source = source.replace("%" + name + "%", escapeHtml(value));
		}
		return source;
	}

	/**
	 * Replaces & < > " and ' with entities in one pass and returns null for null. For example,
	 * a&'b becomes a&amp;&#39;b.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int getOptions(TicketElement e) {
		TicketContainerMacro tr = (TicketContainerMacro) e;
		ITicketMacroDef def = RegisteredMacros
				.byName(tr.getMacroDefName(), true);

		return def.getWikiOptions();
	}

}
