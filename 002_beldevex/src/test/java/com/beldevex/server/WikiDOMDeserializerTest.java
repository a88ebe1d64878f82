package com.beldevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketText;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.SystemMacrosInstaller;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroParamDef;
import com.beldevex.document.elements.macros.def.user.intf.SimpleMacroDef;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.dom.DOMGenerator;
import com.beldevex.wiki.WikiParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Wiki descriptions are stored as the XML of WikiDOMSerializer and read back through
 * WikiDOMDeserializer: the two must be exact inverses.
 */
public class WikiDOMDeserializerTest {

	static final String DS = "com.beldevex.server.plugins.kernel.cd.ProjectOverview";

	@Before
	public void installMacros() {
		RegisteredMacros.setInstaller(new SystemMacrosInstaller());
	}

	static TicketDef parse(String wiki) throws Exception {
		WikiParser parser = new WikiParser();
		DOMGenerator generator = new DOMGenerator();
		parser.registerListener(generator);
		parser.parse(wiki);
		return generator.getTicket();
	}

	/**
	 * First element of the class, depth first (the generator wraps lines in paragraphs).
	 */
	@SuppressWarnings("unchecked")
	static <T> T first(ICContainer c, Class<T> cls) {
		for (int i = 0; i < c.getElementCollection().size(); i++) {
			TicketElement e = c.getElementAt(i);
			if (cls.isInstance(e))
				return (T) e;
			if (e instanceof ICContainer) {
				T found = first((ICContainer) e, cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static String xml(TicketDef t) {
		return new WikiDOMSerializer().serialize(t);
	}

	@Test
	public void everyElementKindSurvivesTheStorageXml() throws Exception {
		String wiki = "h2. Head & <tail>\n"
				+ "Text *bold* _it_ +u+ -del- %{ a [caption|http://x.example/?a=1&b=2] and !http://x.example/i.png! \\\\ end\n"
				+ "# one\n# two\n"
				+ "||h1||h2||\n|c1|c2|\n"
				+ "{color value=\"red\"}red{color}\n"
				+ "{table border=\"true\"}{tr}{td colspan=\"2\"}A{td}{th}B{th}{tr}{table}\n"
				+ "{section}{column width=\"50%\"}L{column}{column}R{column}{section}\n"
				+ "{quote name=\"Ann\"}q{quote}\n"
				+ "{code lang=\"java\"}if (a < b && c > d) {}\n  next line{code}\n"
				+ "{json name=\"opts\"}{\"a\":[1,2]}{json}\n"
				+ "{dataset name=\"" + DS + "\" id=\"ds1\" orderby=\"name\"}"
				+ "{param name=\"status\" value=\"0\"}{param name=\"created\" cond=\"between\" value=\"1\" value2=\"2\"}"
				+ "{header}Total {afield name=\"severity\" func=\"sum\" format=\"0.0\" id=\"t1\"}{header}"
				+ "{group-by field=\"status\"}{header}{afield name=\"status\"}{header}"
				+ "{dbody}{field name=\"name\" id=\"f1\"} {field name=\"created\" format=\"d\" visible=\"false\"}{dbody}"
				+ "{footer}n={afield name=\"id\" func=\"count\"}{footer}{group-by}"
				+ "{dataset}\n"
				+ "{diag data=\"ds1\" options=\"opts\" width=\"200px\"}\n";
		TicketDef ticket = parse(wiki);
		String xml1 = xml(ticket);
		TicketDef back = new WikiDOMDeserializer().deserialize(xml1);

		assertEquals(xml1, xml(back));
		assertEquals(new DOM2WikiConverter(1).convert(ticket), new DOM2WikiConverter(1).convert(back));
		// the quirks of the storage format are in the XML the reader understood
		assertTrue(xml1.contains("<uid>t1</uid>"));
		assertTrue(xml1.contains("<datasetName>" + DS + "</datasetName>"));
		assertTrue(xml1.contains("<aggregateFunction>sum</aggregateFunction>"));
		assertTrue(xml1.contains("<ticketTextColor><color>red</color>"));
	}

	@Test
	public void tdAndThShareOneTagAndAreToldApartByTheirType() throws Exception {
		TicketDef ticket = parse("{table}{tr}{th}H{th}{td}D{td}{tr}{table}");
		String xml = xml(ticket);
		assertTrue(xml.contains("<tableCellMacro><type>TH</type>"));

		TicketDef back = new WikiDOMDeserializer().deserialize(xml);
		TicketContainerMacro table = first(back, TicketContainerMacro.class);
		TicketContainerMacro row = (TicketContainerMacro) table.getElementAt(0);
		assertEquals("th", ((TicketContainerMacro) row.getElementAt(0)).getMacroDefName());
		assertEquals("td", ((TicketContainerMacro) row.getElementAt(1)).getMacroDefName());
	}

	@Test
	public void userMacroIsFoundByTheNameItCarries() throws Exception {
		SimpleMacroDef chart = new SimpleMacroDef();
		chart.setMacroName("chart");
		List<PKMacroParamDef> params = new ArrayList<PKMacroParamDef>();
		PKMacroParamDef kind = new PKMacroParamDef();
		kind.setName("kind");
		params.add(kind);
		chart.setMacroParamDefs(params);
		RegisteredMacros.put(chart);

		String xml = xml(parse("{chart kind=\"pie\"}"));
		assertTrue(xml, xml.contains("<macro><name>chart</name><params><param><name>kind</name><value>pie</value>"));

		TicketSimpleMacro macro = first(new WikiDOMDeserializer().deserialize(xml), TicketSimpleMacro.class);
		assertEquals("chart", macro.getMacroDefName());
		assertEquals("pie", macro.getParam("kind"));
	}

	@Test
	public void legacyRootAndAbsentElementsReadAsDefaults() {
		TicketDef t = new WikiDOMDeserializer().deserialize(
				"<TicketDef><items><ticketText></ticketText>"
				+ "<datasetDef><name>outer</name><items><datasetDef><name>inner</name></datasetDef></items>"
				+ "<params><param><name>p</name><value>1</value></param></params></datasetDef></items></TicketDef>");
		assertNull(t.getName());
		assertTrue(t.getElementAt(0) instanceof TicketText);
		DatasetDef outer = (DatasetDef) t.getElementAt(1);
		assertTrue(outer.isVisible());
		assertEquals(0, outer.getCount());
		assertEquals(1, outer.getGroupingsCount());
		DatasetParam p = outer.getDatasetParams().get(0);
		assertEquals("eq", p.getCond());
		DatasetDef inner = (DatasetDef) outer.getBody().getElementAt(0);
		assertSame(outer, inner.getParentDataset());
	}

	@Test
	public void aggregateFieldKeepsItsOwnDatasetTag() {
		TicketDef t = new WikiDOMDeserializer().deserialize("<ticketDef><items><aggregateFieldDef><name>n</name>"
				+ "<uid>u</uid><datasetName>D</datasetName><aggregateFunction>max</aggregateFunction>"
				+ "<visible>false</visible></aggregateFieldDef></items></ticketDef>");
		AggregateFieldDef a = (AggregateFieldDef) t.getElementAt(0);
		assertEquals("u", a.getId());
		assertEquals("D", a.getDatasetName());
		assertEquals("max", a.getAggregateFunc());
		assertTrue(!a.isVisible());
	}

	@Test
	public void textThatIsNoTicketFailsWithTheXmlAttached() {
		try {
			new WikiDOMDeserializer().deserialize("<ticketDef><items><noSuchThing/></items></ticketDef>");
			fail();
		} catch (WikiDeserializerException e) {
			assertTrue(e.getMessage().contains("noSuchThing"));
			assertTrue(e.getMessage().contains("XMLSTART"));
		}
		try {
			new WikiDOMDeserializer().deserialize("<ticketDef><items>");
			fail();
		} catch (WikiDeserializerException e) {
			assertTrue(e.getMessage().contains("XMLSTART"));
		}
	}
}
