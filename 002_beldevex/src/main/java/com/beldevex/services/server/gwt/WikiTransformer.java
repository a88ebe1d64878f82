/*
 * Converts text between wiki markup, HTML and a TicketDef document tree, and dispatches on an
 * algorithm name for callers that pass one. Wiki is parsed by a WikiParser that pushes events to a
 * registered DOMGenerator, whose ticket becomes the tree. HTML goes to wiki through
 * HtmlWikiParser, is parsed again and is re-rendered by DOM2WikiConverter, so the output is
 * normalised wiki. html2dom chains html2wiki and wiki2dom. No state is kept between calls; each
 * call builds new parsers and converters.
 */
package com.beldevex.services.server.gwt;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.dom.DOMGenerator;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.EWrongDOMException;
import com.beldevex.dom.dom2html.DOM2HtmlConverter;
import com.beldevex.gwtintf.core.GwtString;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.misc.WikiUrlResolver;
import com.beldevex.server.GwtUrlEncoder;
import com.beldevex.server.HtmlWikiParser;
import com.beldevex.wiki.WikiParser;

import org.apache.log4j.Logger;
import org.htmlparser.util.ParserException;

public class WikiTransformer {
	private static Logger m_logger = Logger.getLogger(WikiTransformer.class);

	/**
	 * The generator must be registered before parse so that it receives the parse events; its
	 * ticket is read only after parsing ends.
	 */
	private TicketDef parseWiki(String wiki) throws EWikiError{
		WikiParser parser = new WikiParser();
		DOMGenerator generator = new DOMGenerator();
		parser.registerListener(generator);
		parser.parse(wiki);
		return generator.getTicket();
	}

	/**
	 * The exit debug line sits in finally, so it is logged even when parsing throws.
	 */
	public TicketDef wiki2dom(String wikiText) throws EWikiError {
		m_logger.debug(">> wiki2dom");
		try{
			return parseWiki(wikiText);
		} finally {
			m_logger.debug("<< wiki2dom");
		}
	}

	/**
	 * Parses the text into a tree and renders it with DOM2HtmlConverter, using GwtUrlEncoder and
	 * the given parameters unchanged.
	 */
	public String wiki2html(String wikiText, ConvertParameters convParams1) throws EWikiError, EWrongDOMException {
		m_logger.debug(">> wiki2html");
		TicketDef ticket;
		String html;

		m_logger.debug(">> wiki2html:parseWiki");
		ticket = parseWiki(wikiText);
		m_logger.debug("<< wiki2html:parseWiki");

		ConvertParameters convParams = convParams1;

		m_logger.debug(">> DOM2HtmlConverter");
		html = new DOM2HtmlConverter(convParams, new GwtUrlEncoder(), 1).convert(ticket);
		m_logger.debug("<< DOM2HtmlConverter");

		m_logger.debug("<< wiki2html");
		return html;
	}

	/**
	 * Works in three stages: HTML to raw wiki with links resolved against the application base
	 * URL, raw wiki to a tree, then the tree back to wiki. The returned text is
	 * DOM2WikiConverter's output, not the raw parser output. convParams must be non-null because
	 * getAppBaseURL is called on it.
	 */
	public String html2wiki(String htmlText, ConvertParameters convParams) throws ParserException, EWikiError {
		m_logger.debug(">> html2wiki");
		String wikiText;

		WikiUrlResolver wikiUrlResolver = new WikiUrlResolver(convParams.getAppBaseURL());
		HtmlWikiParser parser = new HtmlWikiParser(wikiUrlResolver, 1);

		wikiText = parser.parse(htmlText);

		DOMGenerator genDOM = new DOMGenerator();
		WikiParser parser1 = new WikiParser();
		parser1.registerListener(genDOM);
		parser1.parse(wikiText);

		DOM2WikiConverter converter = new DOM2WikiConverter(1);
		wikiText = converter.convert(genDOM.getTicket());

		m_logger.debug("<< html2wiki");
		return wikiText;
	}

	/**
	 * Goes through wiki: the HTML becomes normalised wiki first and is then parsed into a tree, so
	 * the wiki parser runs twice.
	 */
	public TicketDef html2dom(String html, ConvertParameters convParams) throws ParserException, EWikiError {
		m_logger.debug(">> html2xml");

		String wiki;
		m_logger.debug(">> html2xml:html2wiki");
		wiki = html2wiki(html, convParams);
		m_logger.debug("<< html2xml:html2wiki");

		TicketDef ticket;
		m_logger.debug(">> html2xml:wiki2dom");
		ticket = wiki2dom(wiki);
		m_logger.debug("<< html2xml:wiki2dom");

		m_logger.debug("<< html2xml");
		return ticket;
	}

	/**
	 * Matches the algorithm name ignoring case, so "HTML2Wiki" selects html2wiki. Tree results are
	 * wrapped in GwtTicketDef and text results in GwtString; any other name, null included, throws
	 * RuntimeException.
	 */
	public GwtVariant transform(String data, String algorithm, ConvertParameters convParams) throws Exception {
		if ("wiki2dom".equalsIgnoreCase(algorithm))
			return new GwtTicketDef(wiki2dom(data));
		else if ("wiki2html".equalsIgnoreCase(algorithm))
			return new GwtString(wiki2html(data, convParams));
		else if ("html2wiki".equalsIgnoreCase(algorithm))
			return new GwtString(html2wiki(data, convParams));
		else if ("html2dom".equalsIgnoreCase(algorithm))
			return new GwtTicketDef(html2dom(data, convParams));

		throw new RuntimeException("Unknown trnasform algorythm: " + algorithm);
	}

}
