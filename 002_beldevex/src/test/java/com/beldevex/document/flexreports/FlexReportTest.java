package com.beldevex.document.flexreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.SystemMacrosInstaller;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.flexreports.config.FlexReportColumnCfg;
import com.beldevex.document.flexreports.config.FlexReportDeserializer;
import com.beldevex.document.flexreports.config.FlexReportResultCfg;
import com.beldevex.document.flexreports.pivot.PivotReportGenerator;
import com.beldevex.document.flexreports.plain.PlainReportGenerator;
import com.beldevex.document.render.ViewRendererTest.Factory;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.server.flexrept.ServerJSONParser;
import com.beldevex.services.reports.ReportRendererConfig;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/**
 * Flex reports as the report servlet builds them: a JSON config, read back, rendered to an HTML
 * page over the ten project overview rows of TestDatasetFactory.
 */
public class FlexReportTest {

	static final String DS = "com.beldevex.server.plugins.kernel.cd.ProjectOverview";

	@Before
	public void installMacros() {
		RegisteredMacros.setInstaller(new SystemMacrosInstaller());
	}

	static FlexReportCfg read(String json) {
		return new FlexReportDeserializer(new ServerJSONParser()).deserialize(json);
	}

	static ReportRendererConfig renderConfig() {
		return new ReportRendererConfig(Locale.ENGLISH, new LocaleStrings(), "SID1");
	}

	@Test
	public void pivotReportRendersFromJsonConfig() {
		FlexReportCfg cfg = read("{\"dataset\":\"" + DS + "\",\"kind\":0,\"showRowsGrandTotal\":true,"
				+ "\"showColsGrandTotal\":true,\"cols\":[{\"column\":\"actor_state\"}],\"rows\":[\"status\"],"
				+ "\"result\":[{\"field\":\"severity\",\"agg\":\"sum\"}]}");
		FlexReportGenerator g = new PivotReportGenerator(new Factory(), renderConfig(), cfg);
		g.generate();
		String html = g.getHTML();

		assertTrue(html, html.startsWith("<!DOCTYPE html>"));
		// status 0 by actor state 0..3, then its total
		assertTrue(html, html.contains("<tr class=\"data\" data-group=\"r1\"><td class=\"num\"><b>0</b></td>"
				+ "<td class=\"num\">500</td><td class=\"num\">800</td><td class=\"num\">2100</td>"
				+ "<td class=\"num\">1000</td><td class=\"num\"><b>4400</b></td></tr>"));
		// grand totals per actor state and overall
		assertTrue(html, html.contains("<td class=\"num\"><b>3400</b></td><td class=\"num\"><b>1000</b></td>"
				+ "<td class=\"num\"><b>5700</b></td></tr>"));
		assertTrue(html, html.endsWith("</table></body></html>"));
	}

	@Test
	public void pivotWithoutColumnsPrintsValueCells() {
		// rows and a count result only, as the tasks report is first built
		FlexReportCfg cfg = read("{\"dataset\":\"" + DS + "\",\"kind\":0,"
				+ "\"rows\":[\"status\"],\"result\":[{\"field\":\"id\",\"agg\":\"count\"}]}");
		FlexReportGenerator g = new PivotReportGenerator(new Factory(), renderConfig(), cfg);
		g.generate();
		String html = g.getHTML();

		// status 0 has 8 of the 10 records
		assertTrue(html, html.contains("<tr class=\"data\" data-group=\"r1\"><td class=\"num\"><b>0</b></td><td>8</td></tr>"));
	}

	@Test
	public void pivotAverageSubtotalsCountOnlyTheCellsBelow() {
		FlexReportCfg cfg = read("{\"dataset\":\"" + DS + "\",\"kind\":0,\"groupFootersMode\":1,\"showRowsGrandTotal\":true,"
				+ "\"cols\":[{\"column\":\"actor_state\"}],\"rows\":[\"status\",\"name\"],"
				+ "\"result\":[{\"field\":\"severity\",\"agg\":\"avg\"}]}");
		FlexReportGenerator g = new PivotReportGenerator(new Factory(), renderConfig(), cfg);
		g.generate();
		String html = g.getHTML();

		// status 0 averages its four cells of actor state 2: 2100 / 4
		assertTrue(html, html.contains("<td class=\"num\">525</td>"));
		// the six cells of actor state 2: 3400 / 6
		assertTrue(html, html.contains("<td class=\"num\"><b>567</b></td>"));
	}

	@Test
	public void plainReportRendersGroupsWithSubtotals() {
		FlexReportCfg cfg = read("{\"dataset\":\"" + DS + "\",\"kind\":1,\"groupFootersMode\":1,"
				+ "\"showRowsGrandTotal\":true,\"reportName\":\"By <status>\",\"cols\":[{\"column\":\"name\",\"width\":\"200px\"},"
				+ "{\"column\":\"severity\",\"plainReportFunc\":\"sum\"}],\"rows\":[\"status\"]}");
		FlexReportGenerator g = new PlainReportGenerator(new Factory(), renderConfig(), cfg);
		g.generate();
		String html = g.getHTML();

		assertTrue(html, html.contains("<h3>By &lt;status&gt;</h3>"));
		assertTrue(html, html.contains("<td style=\"width:200px\">"));
		// group status 0 spans its 8 records; its subtotal row can collapse them
		assertTrue(html, html.contains("<td rowspan=\"8\" class=\"num collapsible\" onclick=\"pkToggleGroup(this,'r1')\"><b>0</b></td>"
				+ "<td>Requirement #1</td><td class=\"num\">950</td>"));
		assertTrue(html, html.contains("<tr class=\"subtotal\" data-group=\"r1\">"));
		assertTrue(html, html.contains("<td class=\"num\"><b>4400</b></td></tr>"));
		assertTrue(html, html.contains("<tr class=\"grandtotal\">"));
		assertTrue(html, html.contains("<td class=\"num\"><b>5700</b></td></tr>"));
	}

	@Test
	public void configSurvivesJsonWithQuotesAndBackslashes() {
		FlexReportCfg cfg = new FlexReportCfg();
		cfg.setDatasetName("a\"b");
		cfg.setReportName("Report \"x\" \\ y");
		cfg.setReportKind(FlexReportCfg.KIND_PLAIN_REPORT);
		cfg.setGroupFootersMode(FlexReportCfg.GROUP_FOOTERS_ENABLED);
		cfg.setShowRowsGrandTotal(true);
		cfg.setPlainReportOrderBy("name \"desc\"");
		cfg.setPeriod("2020\n2021");
		cfg.getRows().add("status");
		FlexReportColumnCfg col = new FlexReportColumnCfg("name", "count");
		col.setWidth("10\"");
		cfg.getColumns().add(col);
		cfg.getResults().add(new FlexReportResultCfg("severity", "sum"));
		DatasetFactoryParam p = new DatasetFactoryParam();
		p.setName("created");
		p.setCond("between");
		p.setValue("1");
		p.setValue2("2");
		cfg.getParams().add(p);

		String json = cfg.toJson(new StringBuilder());
		FlexReportCfg back = read(json);
		assertEquals(json, back.toJson(new StringBuilder()));
		assertEquals("a\"b", back.getDatasetName());
		assertEquals("2020\n2021", back.getPeriod());
		assertEquals("10\"", back.getColumns().get(0).getWidth());
		assertEquals("between", back.getParams().get(0).getCond());
	}

	@Test
	public void olderConfigWithMissingKeysReadsAsDefaults() {
		FlexReportCfg cfg = read("{\"dataset\":\"" + DS + "\"}");
		assertEquals(DS, cfg.getDatasetName());
		assertEquals("", cfg.getPeriod());
		assertEquals(0, cfg.getRows().size());
		assertEquals(0, cfg.getReportKind());
		assertTrue(!cfg.isShowRowsGrandTotal());
	}
}
