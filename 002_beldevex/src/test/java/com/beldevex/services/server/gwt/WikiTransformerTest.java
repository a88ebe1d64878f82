package com.beldevex.services.server.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.SystemMacrosInstaller;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.gwtintf.core.GwtString;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.WikiDOMSerializer;

import org.junit.Before;
import org.junit.Test;

/**
 * The wikiTransform job: wiki text to the ticket DOM, the editor HTML and the stored XML, and back.
 */
public class WikiTransformerTest {

	static final String WIKI = "h1. Plan\n"
			+ "Some *bold* and _italic_ text, a [link|http://example.com/x?a=1&b=2] and a < b & c.\n"
			+ "* one\n* two\n"
			+ "||head1||head2||\n|cell1|cell2|\n"
			+ "{color value=\"red\"}red text{color}\n"
			+ "{dataset name=\"com.beldevex.server.plugins.kernel.cd.ProjectOverview\" id=\"ds1\"}"
			+ "{header}Sum: {afield name=\"severity\" func=\"sum\" format=\"0\"}{header}"
			+ "{dbody}{field name=\"name\"}{dbody}{dataset}\n";

	@Before
	public void installMacros() {
		RegisteredMacros.setInstaller(new SystemMacrosInstaller());
	}

	@Test
	public void wikiGoesToEditorHtmlAndStoredXmlAndBack() throws Exception {
		WikiTransformer t = new WikiTransformer();
		ConvertParameters cp = new ConvertParameters();
		cp.setAppBaseURL("http://host/app");

		String html = ((GwtString) t.transform(WIKI, "wiki2html", cp)).getValue();
		assertTrue(html, html.contains("<H1> Plan</H1>"));
		assertTrue(html, html.contains("<B>bold</B>"));
		assertTrue(html, html.contains("<A href=\"http://example.com/x?a=1&amp;b=2\">link</A>"));
		assertTrue(html, html.contains("a &lt; b &amp; c."));
		assertTrue(html, html.contains("<FONT color=\"red\">red text</FONT>"));
		// a macro without an editor form stays wiki text, with all its params
		assertTrue(html, html.contains("{afield name=\"severity\" func=\"sum\" format=\"0\"}"));

		String wiki = ((GwtString) t.transform(html, "html2wiki", cp)).getValue();
		TicketDef original = ((GwtTicketDef) t.transform(WIKI, "wiki2dom", cp)).getValue();
		TicketDef edited = t.wiki2dom(wiki);
		// the editor's paragraphs come back as blank lines; the content is the same
		assertEquals(wiki(original), wiki(edited).replaceAll("\n\\s*\n", "\n"));

		String xml = new WikiDOMSerializer().serialize(edited);
		TicketDef stored = new WikiDOMDeserializer().deserialize(xml);
		assertEquals(xml, new WikiDOMSerializer().serialize(stored));
		assertEquals(wiki(edited), wiki(stored));
	}

	@Test
	public void attachmentLinkTitleIsEscapedOnce() throws Exception {
		ConvertParameters cp = new ConvertParameters();
		cp.setAppBaseURL("http://host/app");
		cp.setFileId(7L);
		String html = new WikiTransformer().wiki2html("See [doc|^a&b.txt] here", cp);
		assertTrue(html, html.contains("alt=\"^a&amp;b.txt\">doc</A>"));
	}

	@Test
	public void textEffectsInARowKeepTheirOrder() throws Exception {
		String w = "a {_}text {_}{*}b{*} c";
		assertEquals(w, wiki(new WikiTransformer().wiki2dom(w)));
	}

	@Test(timeout = 20000)
	public void lastLineWithLoneHeaderStartEnds() throws Exception {
		WikiTransformer t = new WikiTransformer();
		assertTrue(wiki(t.wiki2dom("Plan\nh")).contains("h"));
		assertTrue(wiki(t.wiki2dom("Plan\nh1")).contains("h1"));
	}

	private static String wiki(TicketDef t) throws Exception {
		return new DOM2WikiConverter(1).convert(t);
	}
}
