package com.beldevex.server;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;
import com.beldevex.document.elements.TicketEscaped;
import com.beldevex.document.elements.TicketHeader;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.TicketJson;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.document.elements.TicketList;
import com.beldevex.document.elements.TicketListItem;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketTableCell;
import com.beldevex.document.elements.TicketTableRow;
import com.beldevex.document.elements.TicketText;
import com.beldevex.document.elements.TicketTextEffect;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.container.TicketTableCellMacroDefBase;
import com.beldevex.document.elements.macros.def.container.TicketTdMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketThMacroDef;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.TicketElementXmlTags;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML written by WikiDOMSerializer back into a ticket document. Element names are
 * matched without case and without namespace prefix, and a missing element means "no value", so
 * the element keeps its default. The same names mean different things by position: "items" holds
 * list items under a list and elements elsewhere, and "param" is a dataset filter under a dataset
 * but a name/value pair under a macro.
 */
public class WikiDOMDeserializer {

	/**
	 * Open datasets, innermost on top, so a nested dataset learns its parent.
	 */
	private Stack<DatasetDef> m_datasets = new Stack<DatasetDef>();

	public WikiDOMDeserializer() {
	}

	/**
	 * Null or empty text gives an empty ticket. Text that is no serialized ticket throws
	 * WikiDeserializerException carrying the XML.
	 */
	public TicketDef deserialize(String xml) {
		TicketDef ticket = new TicketDef();
		if (xml == null || xml.trim().length() == 0)
			return ticket;
		m_datasets.clear();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// errors are thrown, not printed
			builder.setErrorHandler(new DefaultHandler());
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			Element root = doc.getDocumentElement();
			if (!is(root, TicketElementXmlTags.TICKET_DEF))
				throw new WikiDeserializerException("Unexpected root element <" + root.getNodeName() + ">");
			ticket.setName(text(root, "name", null));
			readItems(child(root, "items"), ticket);
			return ticket;
		} catch (WikiDeserializerException e) {
			e.setXML(xml);
			throw e;
		} catch (Exception e) {
			WikiDeserializerException we = new WikiDeserializerException("Can't read ticket XML: " + e.toString());
			we.initCause(e);
			we.setXML(xml);
			throw we;
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String localName(Node n) {
		String name = n.getNodeName();
		int i = name.indexOf(':');
		return i >= 0 ? name.substring(i + 1) : name;
	}

	private static boolean is(Node n, String name) {
		return localName(n).equalsIgnoreCase(name);
	}

	/**
	 * Child elements in document order.
	 */
	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<Element>();
		if (e == null)
			return result;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				result.add((Element) n);
		}
		return result;
	}

	private static Element child(Element e, String name) {
		for (Element c : children(e)) {
			if (is(c, name))
				return c;
		}
		return null;
	}

	private static String text(Element e, String name, String def) {
		Element c = child(e, name);
		return c == null ? def : c.getTextContent();
	}

	private static int intValue(Element e, String name, int def) {
		String s = text(e, name, null);
		if (s == null || s.trim().length() == 0)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			throw new WikiDeserializerException("Element <" + name + "> holds no number: " + s);
		}
	}

	private static boolean boolValue(Element e, String name, boolean def) {
		String s = text(e, name, null);
		if (s == null)
			return def;
		s = s.trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	// ------------------------------------------------------------------ elements

	/**
	 * Adds the elements held by an "items" element to the container, in order. A null items
	 * element adds nothing.
	 */
	private void readItems(Element items, ICContainer container) {
		for (Element e : children(items)) {
			TicketElement element = readElement(e);
			if (element != null)
				container.addElement(element);
		}
	}

	private TicketElementCollection readCollection(Element items) {
		TicketElementCollection c = new TicketElementCollection();
		for (Element e : children(items)) {
			TicketElement element = readElement(e);
			if (element != null)
				c.addElement(element);
		}
		return c;
	}

	private TicketElement readElement(Element e) {
		if (is(e, TicketElementXmlTags.TICKET_TEXT))
			return readText(e);
		if (is(e, TicketElementXmlTags.TICKET_LINK))
			return readLink(e);
		if (is(e, TicketElementXmlTags.TICKET_IMAGE))
			return readImage(e);
		if (is(e, TicketElementXmlTags.TICKET_NEW_LINE))
			return new TicketNewLine(boolValue(e, "inline", false));
		if (is(e, TicketElementXmlTags.TICKET_CODE))
			return readCode(e);
		if (is(e, TicketElementXmlTags.TICKET_JSON))
			return readJson(e);
		if (is(e, TicketElementXmlTags.TICKET_TABLE))
			return readTable(e);
		if (is(e, TicketElementXmlTags.TICKET_LIST))
			return readList(e);
		if (is(e, TicketElementXmlTags.TICKET_TEXT_EFFECT)) {
			TicketTextEffect effect = new TicketTextEffect(intValue(e, "effect", 0));
			readItems(child(e, "items"), effect);
			return effect;
		}
		if (is(e, TicketElementXmlTags.TICKET_HEADER)) {
			TicketHeader header = new TicketHeader(intValue(e, "number", 1));
			readItems(child(e, "items"), header);
			return header;
		}
		if (is(e, TicketElementXmlTags.TICKET_PARAGRAPH)) {
			TicketParagraph p = new TicketParagraph();
			readItems(child(e, "items"), p);
			return p;
		}
		if (is(e, TicketElementXmlTags.TICKET_ESCAPED)) {
			String s = text(e, "symbol", "");
			return s.length() > 0 ? new TicketEscaped(s.charAt(0)) : new TicketEscaped();
		}
		if (is(e, TicketElementXmlTags.DATASET_DEF))
			return readDataset(e);
		if (is(e, TicketElementXmlTags.AGGREGATE_FIELD_DEF))
			return readAggregateField(e);
		if (is(e, TicketElementXmlTags.DATASET_FIELD_DEF))
			return readField(e);
		return readMacro(e);
	}

	private TicketText readText(Element e) {
		TicketText t = new TicketText();
		String s = text(e, "text", null);
		if (s != null)
			t.setText(s);
		return t;
	}

	private TicketLink readLink(Element e) {
		TicketLink link = new TicketLink();
		link.setCaption(text(e, "caption", null));
		link.setLink(text(e, "link", null));
		link.setType(intValue(e, "type", 0));
		link.setAttFileId(text(e, "attfileid", null));
		return link;
	}

	private TicketImage readImage(Element e) {
		TicketImage image = new TicketImage();
		image.setLink(text(e, "link", null));
		image.setType(intValue(e, "type", 0));
		image.setAttFileId(text(e, "attfileid", null));
		if (boolValue(e, "border", false))
			image.setBorder(intValue(e, "borderwidth", 0));
		if (child(e, "width") != null)
			image.setWidth(intValue(e, "width", 0));
		if (child(e, "height") != null)
			image.setHeight(intValue(e, "height", 0));
		image.setAlign(text(e, "align", image.getAlign()));
		image.setHspace(text(e, "hspace", image.getHspace()));
		image.setVspace(text(e, "vspace", image.getVspace()));
		image.setBordercolor(text(e, "bordercolor", image.getBordercolor()));
		image.setTitle(text(e, "title", image.getTitle()));
		image.setAlt(text(e, "alt", image.getAlt()));
		return image;
	}

	private TicketCode readCode(Element e) {
		TicketCode code = new TicketCode();
		String s = text(e, "text", null);
		if (s != null)
			code.setText(s);
		s = text(e, "lang", null);
		if (s != null)
			code.setLang(s);
		return code;
	}

	private TicketJson readJson(Element e) {
		TicketJson json = new TicketJson();
		String s = text(e, "name", null);
		if (s != null)
			json.setName(s);
		s = text(e, "code", null);
		if (s != null)
			json.setCode(s);
		return json;
	}

	private TicketTable readTable(Element e) {
		TicketTable table = new TicketTable();
		for (Element r : children(child(e, "rows"))) {
			if (!is(r, TicketElementXmlTags.TICKET_TABLE_ROW))
				continue;
			TicketTableRow row = new TicketTableRow();
			for (Element c : children(child(r, "cells"))) {
				if (!is(c, TicketElementXmlTags.TICKET_TABLE_CELL))
					continue;
				TicketTableCell cell = new TicketTableCell(intValue(c, "border", TicketTableCell.TABLE_CELL_BORDER));
				readItems(child(c, "items"), cell);
				row.addCell(cell);
			}
			table.addRow(row);
		}
		return table;
	}

	private TicketList readList(Element e) {
		TicketList list = new TicketList();
		list.setType(intValue(e, "type", list.getType()));
		for (Element i : children(child(e, "items"))) {
			if (!is(i, TicketElementXmlTags.TICKET_LIST_ITEM))
				continue;
			TicketListItem item = new TicketListItem();
			item.setIndent(intValue(i, "indent", 0));
			item.setType(intValue(i, "type", item.getType()));
			readItems(child(i, "items"), item);
			list.add(item);
		}
		return list;
	}

	// ------------------------------------------------------------------ datasets

	private DatasetDef readDataset(Element e) {
		DatasetDef dataset = new DatasetDef(text(e, "name", null));
		String id = text(e, "id", null);
		if (id != null)
			dataset.setId(id);
		dataset.setVisible(boolValue(e, "visible", true));
		dataset.setCount(intValue(e, "count", 0));
		String orderBy = text(e, "orderby", null);
		if (orderBy != null)
			dataset.setOrderBy(orderBy);
		if (!m_datasets.isEmpty())
			dataset.setParentDataset(m_datasets.peek());

		m_datasets.push(dataset);
		try {
			readItems(child(e, "items"), dataset.getBody());

			for (Element p : children(child(e, "params"))) {
				if (!is(p, TicketElementXmlTags.DATASET_PARAM))
					continue;
				DatasetParam param = new DatasetParam();
				param.setName(text(p, "name", null));
				param.setValue(text(p, "value", null));
				// an absent cond is the "eq" the serializer leaves out
				param.setCond(text(p, "cond", "eq"));
				String value2 = text(p, "value2", null);
				if (value2 != null)
					param.setValue2(value2);
				dataset.addParam(param);
			}

			for (Element g : children(child(e, "groupings"))) {
				if (!is(g, TicketElementXmlTags.DATASET_GROUPING_DEF))
					continue;
				DatasetGroupingDef grouping = new DatasetGroupingDef(text(g, "fieldName", null));
				Element header = child(g, TicketElementXmlTags.HEADER);
				if (header != null)
					grouping.setHeader(new HeaderDef(readCollection(child(header, "items"))));
				Element footer = child(g, TicketElementXmlTags.FOOTER);
				if (footer != null)
					grouping.setFooter(new FooterDef(readCollection(child(footer, "items"))));
				dataset.addGrouping(grouping);
			}
		} finally {
			m_datasets.pop();
		}
		// the generator always opens one unnamed grouping
		if (dataset.getGroupingsCount() == 0)
			dataset.addGrouping(new DatasetGroupingDef());
		return dataset;
	}

	private DatasetFieldDef readField(Element e) {
		DatasetFieldDef field = new DatasetFieldDef(text(e, "name", null));
		String id = text(e, "uid", null);
		if (id != null)
			field.setId(id);
		field.setFormat(text(e, "format", null));
		field.setDatasetName(text(e, "dataset", null));
		field.setVisible(boolValue(e, "visible", true));
		return field;
	}

	private AggregateFieldDef readAggregateField(Element e) {
		AggregateFieldDef afield = new AggregateFieldDef(text(e, "name", null), text(e, "aggregateFunction", null));
		String id = text(e, "uid", null);
		if (id != null)
			afield.setId(id);
		afield.setFormat(text(e, "format", null));
		afield.setDatasetName(text(e, "datasetName", null));
		afield.setVisible(boolValue(e, "visible", true));
		return afield;
	}

	// ------------------------------------------------------------------ macros

	/**
	 * User macros are found by the name they carry (PKMacroDef: a name child; UserMacroDef: the
	 * native macro_name param), td and th by their type param since both use one XML tag, other
	 * macros by their XML tag.
	 */
	private ITicketMacroDef findMacroDef(Element e) {
		String tag = localName(e);
		if (tag.equalsIgnoreCase(TicketElementXmlTags.TICKET_USER_MACRO)
				|| tag.equalsIgnoreCase(TicketElementXmlTags.TICKET_USER_CONTAINER_MACRO)) {
			String name = text(e, "name", null);
			if (name == null)
				throw new WikiDeserializerException("User macro without name");
			return RegisteredMacros.byName(name, false);
		}
		if (tag.equalsIgnoreCase("userMacro")) {
			String name = text(e, "macro_name", null);
			return name == null ? null : RegisteredMacros.byName(name, false);
		}
		if (tag.equalsIgnoreCase("tableCellMacro")) {
			String type = text(e, TicketTableCellMacroDefBase.TYPE, null);
			boolean th = type != null && TicketTableCellMacroDefBase.CELL_TYPE.TH.toString().equalsIgnoreCase(type.trim());
			return RegisteredMacros.byName(th ? TicketThMacroDef.MACRO : TicketTdMacroDef.MACRO, false);
		}
		return RegisteredMacros.byXmlTagName(tag);
	}

	private TicketElement readMacro(Element e) {
		ITicketMacroDef def = findMacroDef(e);
		if (def == null)
			throw new WikiDeserializerException("Unknown element or macro <" + e.getNodeName() + ">");
		TicketElement element = def.getInstance();
		HashMap<String, String> params;
		if (element instanceof TicketSimpleMacro)
			params = ((TicketSimpleMacro) element).getParams();
		else if (element instanceof TicketContainerMacro)
			params = ((TicketContainerMacro) element).getParams();
		else
			throw new WikiDeserializerException("Macro {" + def.getName() + "} can't be read from <" + e.getNodeName() + ">");

		List<TicketMacroParamDef> pDefs = def.getParamDefs();
		if (pDefs != null) {
			// native params are child elements named by their XML field name
			for (TicketMacroParamDef pDef : pDefs) {
				if (!pDef.isNative())
					continue;
				String value = text(e, pDef.getXmlFieldName(), null);
				if (value != null)
					params.put(pDef.getName(), value);
			}
			// the others are name/value pairs in the params wrapper
			for (Element p : children(child(e, "params"))) {
				if (!is(p, "param"))
					continue;
				String xmlName = text(p, "name", null);
				String value = text(p, "value", null);
				if (xmlName == null || value == null)
					continue;
				for (TicketMacroParamDef pDef : pDefs) {
					if (!pDef.isNative() && xmlName.equals(pDef.getXmlFieldName())) {
						params.put(pDef.getName(), value);
						break;
					}
				}
			}
		}

		if (element instanceof TicketContainerMacro)
			readItems(child(e, "items"), (TicketContainerMacro) element);
		return element;
	}
}
