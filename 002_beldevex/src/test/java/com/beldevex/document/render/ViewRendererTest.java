package com.beldevex.document.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevex.common.testdata.TestDatasetFactory;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.meta.ProjectOverviewMetaData;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.SystemMacrosInstaller;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.dom.DOMGenerator;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.WikiDOMSerializer;
import com.beldevex.services.reports.ReportRendererConfig;
import com.beldevex.wiki.WikiParser;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/**
 * The view rendering job: a stored description with the system macros becomes HTML with the
 * data of its datasets (the ten project overview rows of TestDatasetFactory).
 */
public class ViewRendererTest {

	static final String DS = "com.beldevex.server.plugins.kernel.cd.ProjectOverview";

	/** The test rows, described by the project overview metadata (FlexReportTest uses them too). */
	public static class Factory extends TestDatasetFactory {
		@Override
		public DatasetMetadata getDatasetMeta(String dsName) {
			return new ProjectOverviewMetaData();
		}
	}

	@Before
	public void installMacros() {
		RegisteredMacros.setInstaller(new SystemMacrosInstaller());
	}

	/** Parsed, stored and read back, as a description is before it is viewed. */
	static TicketDef stored(String wiki) throws Exception {
		WikiParser parser = new WikiParser();
		DOMGenerator generator = new DOMGenerator();
		parser.registerListener(generator);
		parser.parse(wiki);
		return new WikiDOMDeserializer().deserialize(new WikiDOMSerializer().serialize(generator.getTicket()));
	}

	static String render(ViewRenderer r, ReportRendererConfig cfg, TicketDef t) {
		ConvertParameters cp = new ConvertParameters();
		cp.setAppBaseURL("http://host/app");
		cp.setFileId(77L);
		r.render(t, null, cp);
		return cfg.getResult();
	}

	@Test
	public void descriptionWithEverySystemMacroRendersWithItsData() throws Exception {
		TicketDef t = stored("{a action=\"registration-dialog\" text=\"Sign up\"}\n"
				+ "{translate text=\"Loading\"}\n"
				+ "{html-include url=\"http://inc.example/x\"}\n"
				+ "{html-iframe src=\"http://frame.example/\" width=\"100\" height=\"50\"}\n"
				+ "{render-param name=\"page-margin\" value=\"5px\"}\n"
				+ "{arg id=\"st\" type=\"Number\"}\n"
				+ "{report id=\"5\" fileid=\"9\" width=\"400\"}\n"
				+ "{report-link id=\"5\" fileid=\"9\" text=\"Open report\"}\n"
				+ "{align side=\"center\"}centered{align}\n"
				+ "{table border=\"true\"}{tr}{td}A{td}{th}B{th}{tr}{table}\n"
				+ "{section border=\"true\"}{column width=\"50%\"}left{column}{column}right{column}{section}\n"
				+ "{quote name=\"Ann\"}quoted{quote}\n"
				+ "{color value=\"red\"}red{color}\n"
				+ "{code lang=\"java\"}int a;{code}\n"
				+ "{json name=\"opts\"}{\"lines\":{\"show\":true}}{json}\n"
				+ "{cloak name=\"More\"}hidden{cloak}\n"
				+ "{dataset name=\"" + DS + "\" id=\"ds1\"}{param name=\"status\" value=\":st\"}"
				+ "{header}Total {afield name=\"severity\" func=\"sum\"}{header}"
				+ "{dbody}<{field name=\"name\"}={field name=\"severity\"}>{dbody}{dataset}\n"
				+ "{diag data=\"ds1\" options=\"opts\"}\n");
		LocaleStrings strings = new LocaleStrings();
		ReportRendererConfig cfg = new ReportRendererConfig(Locale.ENGLISH, strings, "SID1");
		String html = render(new ViewRenderer(new Factory(), cfg), cfg, t);

		assertTrue(html, html.contains(">Sign up</a>"));
		assertTrue(html, html.contains("<iframe src=\"http://frame.example/\" width=\"100\" height=\"50\""));
		assertTrue(html, html.contains("style=\"height:300px;width:400px;\""));
		assertTrue(html, html.contains("<iframe src=\"http://host/app/report?id=5&amp;fid=9"));
		assertTrue(html, html.contains("<a href=\"http://host/app/report?id=5&fid=9"));
		assertTrue(html, html.contains(">Open report</a>"));
		assertTrue(html, html.contains("centered</div>"));
		assertTrue(html, html.contains("<td >A</td><th >B</th>"));
		assertTrue(html, html.contains("<td class=\"wikicolumn\" width=\"50%\">left</td>"));
		assertTrue(html, html.contains("<div class=\"bqbody\">quoted</div>"));
		assertTrue(html, html.contains("<span style=\"color:red\">red</span>"));
		assertTrue(html, html.contains("<pre class=\"brush: java;"));
		assertTrue(html, html.contains(">More</td>"));
		// the dataset: one line per row, the sum in the header
		assertTrue(html, html.contains(">Requirement #1</span>=<span"));
		assertTrue(html, html.contains(">Issue G</span>"));
		assertTrue(html, html.contains(">5700</span>"));
		// the chart reads the dataset as JSON
		assertTrue(html, html.contains("var dd = {\"fields\":[\"name\",\"severity\"]"));
		assertTrue(html, html.contains("[0,950]"));
		assertTrue(html, html.contains("$.plot(div, dd.data, oo);"));
		assertTrue(html, html.contains("$.get(\"http://inc.example/x\""));
		assertTrue(!html.contains("{"+"json"));
	}

	@Test
	public void reportLinkTakesThisFileAndKeepsItsParametersWhole() throws Exception {
		TicketDef t = stored("{report-link id=\"5\" params=\"client:A&B\" text=\"Open report\"}\n");
		ReportRendererConfig cfg = new ReportRendererConfig(Locale.ENGLISH, new LocaleStrings(), "SID1");
		String html = render(new ViewRenderer(new Factory(), cfg), cfg, t);
		assertTrue(html, html.contains("<a href=\"http://host/app/report?id=5&fid=77&par=client%3AA%26B\""));
	}

	@Test
	public void renderingAgainStartsFromAnEmptyPage() throws Exception {
		TicketDef t = stored("{html-include url=\"http://inc.example/x\"}\n");
		ReportRendererConfig cfg = new ReportRendererConfig(Locale.ENGLISH, new LocaleStrings(), "SID1");
		ViewRenderer r = new ViewRenderer(new Factory(), cfg);
		render(r, cfg, t);
		String html = render(r, cfg, t);
		assertEquals(html, 1, html.split("\\$\\.get\\(").length - 1);
	}

	@Test
	public void sectionsInARowShareOneTable() throws Exception {
		TicketDef t = stored("{section}{column}a{column}{section}{section}{column}b{column}{section}\n");
		ReportRendererConfig cfg = new ReportRendererConfig(Locale.ENGLISH, new LocaleStrings(), "SID1");
		String html = render(new ViewRenderer(new Factory(), cfg), cfg, t);
		assertEquals(html, 1, html.split("<table").length - 1);
	}

	@Test
	public void datasetErrorIsShownInPlaceOfTheData() throws Exception {
		TicketDef t = stored("{dataset name=\"unknown.Dataset\" id=\"x\"}{dbody}{field name=\"name\"}{dbody}{dataset}\n");
		ReportRendererConfig cfg = new ReportRendererConfig(Locale.ENGLISH, new LocaleStrings(), "SID1");
		String html = render(new ViewRenderer(new Factory(), cfg), cfg, t);
		assertTrue(html, html.contains("Error: Dataset unknown.Dataset not registered"));
	}
}
