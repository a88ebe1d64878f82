/*
 * Turns a parsed wiki document tree into an XML string by walking its element collections
 * recursively and writing each element as tags into one shared StringBuilder. serialize is the
 * entry point: it wraps the document name and items in a root element. Each nested collection goes
 * through append(name, collection), which calls serializeCollection. That method picks a per-type
 * method by instanceof, and the per-type method writes its fields and nested collections through
 * the append overloads, which escape markup characters in text. Output builds up across calls
 * until reset replaces the builder, and subclasses can add per-element data by overriding
 * serializeTicketElement.
 */
package com.beldevex.server;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketDatasetGroupingSummaryDef;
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
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.dom.TicketElementXmlTags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class WikiDOMSerializer {
	
	/**
	 * Single output sink written by every method; serialize never clears it, only reset replaces
	 * it.
	 */
	private StringBuilder m_builder = new StringBuilder();

	/**
	 * Writes only the opening tag; callers must pair it with end using the same name, since
	 * nothing here checks that tags balance.
	 */
	protected void start(String tagName) {
		m_builder.append("<");
		m_builder.append(tagName);
		m_builder.append(">");
	}
	
	protected void end(String tagName) {
		m_builder.append("</");
		m_builder.append(tagName);
		m_builder.append(">");
	}
	
	/**
	 * Null or empty values produce no element at all, so optional string fields vanish from the
	 * output rather than appearing as empty tags; non-empty text is escaped by clearText.
	 */
	protected void append(String name, String value) {
		if ((value != null) && !"".equals(value)) {
			start(name);
			m_builder.append(clearText(value));
			end(name);
		}
	}
	
	/**
	 * Numbers are always written, even zero, unlike the string overload.
	 */
	protected void append(String name, int value) {
		start(name);
		m_builder.append(value);
		end(name);
	}
	
	/**
	 * Escapes the three markup characters one at a time, so '<' becomes &lt; while 'a' is written
	 * as itself; every other character, quotes included, passes through unchanged.
	 */
	protected void append(String name, char value) {
		start(name);
		if (value == '<')
			m_builder.append("&lt;");
		else
			if (value == '>')
				m_builder.append("&gt;");
			else
				if (value == '&')
					m_builder.append("&amp;");
				else
					m_builder.append(value);
		end(name);
	}
	
	/**
	 * Always written, so false appears explicitly as an element rather than being omitted.
	 */
	protected void append(String name, boolean value) {
		start(name);
		m_builder.append(value);
		end(name);
	}
	
	protected void append(String name, TicketElementCollection collection) {
		start(name);
		serializeCollection(collection);
		end(name);
	}
	
	/**
	 * Writes one param element per key, with name and value children. The order follows HashMap
	 * iteration, not insertion, and a key whose value is null or empty gets a param holding only a
	 * name child.
	 */
	protected void append(String name, HashMap<String, String> params) {
		start(name);
		Collection<String> keys = params.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()) {
			String paramName = iter.next();
			start("param");
			append("name", paramName);
			append("value", params.get(paramName));
			end("param");
		}
		end(name);
	}
	
	/**
	 * Splits a macro's parameters into two groups by walking the registered definition twice.
	 * Native parameters are written first as direct child elements of the macro, named by their
	 * XML field name. The rest are written afterwards as param entries inside a wrapper element.
	 * In both passes a parameter is skipped when it is absent from the map or equals its
	 * definition's default. Only parameters listed in the definition are considered, so extra map
	 * keys are ignored.
	 */
	protected void appendMacroParams(String name, ITicketMacro macro, HashMap<String, String> params) {
		ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
		for (TicketMacroParamDef pDef : def.getParamDefs() ) {
			if (pDef.isNative()) {
				String pName = pDef.getName();
				String pValue = params.get(pName);
				if (pValue != null && !pDef.isDefault(pValue))
					append(pDef.getXmlFieldName(), pValue);
			}
		}
		// The wrapper is opened lazily on the first regular parameter actually written, so a macro
		// with none gets no empty wrapper; two non-default regular parameters yield one wrapper
		// holding two param elements.
		boolean bHasRegularParams = false;
		for (TicketMacroParamDef pDef : def.getParamDefs() ) {
			if (!pDef.isNative()) {
				String pName = pDef.getName();
				String pValue = params.get(pName);
				if (pValue != null && !pDef.isDefault(pValue)) {
					if (!bHasRegularParams) {
						start(name);
						bHasRegularParams = true;
					}
					start("param");
					// The XML field name is written here, not the name used to look the value up
					// in the map.
					append("name", pDef.getXmlFieldName());
					append("value", pValue);
					end("param");
				}
			}
		}
		if (bHasRegularParams) {
			end(name);
		}
	}
	
	protected void append(String name, TicketDatasetGroupingSummaryDef item) {
		start(name);
		append("items", item.getElementCollection());
		end(name);
	}
	
	// Hook for subclasses to write common element data; does nothing here
	protected void serializeTicketElement(TicketElement element) {
		
	}
	
	/**
	 * Dispatches each element by its runtime type. Branches are tested in order and the first
	 * match wins, so a subtype must be checked before any type it extends. An element matching no
	 * branch produces no output.
	 */
	protected void serializeCollection(TicketElementCollection collection) {		
		for(int i = 0; i < collection.size(); i++) {
			TicketElement o = collection.getElementAt(i);
			if (o instanceof TicketText)
				serializeTicketText((TicketText)o);
			else if (o instanceof TicketLink)
				serializeTicketLink((TicketLink)o);
			else if (o instanceof TicketImage)
				serializeTicketImage((TicketImage)o);
			else if (o instanceof TicketNewLine)
				serializeTicketNewLine((TicketNewLine)o);
			else if (o instanceof TicketCode)
				serializeTicketCode((TicketCode)o);
			else if (o instanceof TicketJson)
				serializeTicketJson((TicketJson)o);
			else if (o instanceof TicketTable)
				serializeTicketTable((TicketTable)o);
			else if (o instanceof TicketList)
				serializeTicketList((TicketList)o);
			else if (o instanceof TicketTextEffect)
				serializeTicketTextEffect((TicketTextEffect)o);
			else if (o instanceof TicketHeader)
				serializeTicketHeader((TicketHeader)o);
			else if (o instanceof TicketParagraph)
				serializeTicketParagraph((TicketParagraph)o);
			else if (o instanceof TicketEscaped)
				serializeTicketEscaped((TicketEscaped)o);
			else if (o instanceof DatasetDef)
				serializeDataset((DatasetDef)o);
			else if (o instanceof AggregateFieldDef)
				serializeAggregateFieldDef((AggregateFieldDef)o);
			else if (o instanceof DatasetFieldDef)
				serializeDatasetFieldDef((DatasetFieldDef)o);
			else if (o instanceof TicketSimpleMacro)
				serializeSimpleMacro((TicketSimpleMacro)o);
			else if (o instanceof TicketContainerMacro)
				serializeContainerMacro((TicketContainerMacro)o);
		}
	}

	/**
	 * The element tag comes from the registered macro definition rather than a fixed constant;
	 * definitions of type PKMacroDef also write the macro name before the parameters.
	 */
	protected void serializeSimpleMacro(TicketSimpleMacro macro) {
		ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
		start(def.getXmlTag());
		serializeTicketElement(macro);
		if (def instanceof PKMacroDef)
			append("name", ((PKMacroDef)def).getMacroName());
		appendMacroParams("params", macro, macro.getParams());
		end(def.getXmlTag());
	}

	/**
	 * Same layout as a simple macro, with the nested items written recursively after the
	 * parameters.
	 */
	protected void serializeContainerMacro(TicketContainerMacro macro) {
		ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
		start(def.getXmlTag());
		serializeTicketElement(macro);
		if (def instanceof PKMacroDef)
			append("name", ((PKMacroDef)def).getMacroName());
		appendMacroParams("params", macro, macro.getParams());
		append("items", macro.getElementCollection());
		end(def.getXmlTag());
	}
	
	/**
	 * The null check on the name matches what append already does for a null string; visible is
	 * always written, since boolean values are never skipped.
	 */
	protected void serializeAggregateFieldDef(AggregateFieldDef afield) {
		start(TicketElementXmlTags.AGGREGATE_FIELD_DEF);
		serializeTicketElement(afield);

		if (afield.getName() != null)
			append("name", afield.getName());
		
		append("uid", afield.getId());

		append("format", afield.getFormat());

		append("datasetName", afield.getDatasetName());

		append("aggregateFunction", afield.getAggregateFunc());

		append("visible", afield.isVisible());
		
		end(TicketElementXmlTags.AGGREGATE_FIELD_DEF);
	}

	/**
	 * The symbol goes through the char overload, so markup characters are escaped and the
	 * serializeTicketElement hook is not called for this element.
	 */
	protected void serializeTicketEscaped(TicketEscaped e) {
	    start(TicketElementXmlTags.TICKET_ESCAPED);
	    append("symbol", e.getSymbol());
	    end(TicketElementXmlTags.TICKET_ESCAPED);
	}

	/**
	 * Writes the dataset's name, id, visibility and body items, then count and order, then params
	 * and groupings wrappers. These two wrappers are always emitted, even with no entries, unlike
	 * the optional string fields.
	 */
	protected void serializeDataset(DatasetDef dataset) {
		start(TicketElementXmlTags.DATASET_DEF);
		serializeTicketElement(dataset);
		
		if (dataset.getName() != null)
			append("name", dataset.getName());
		if (dataset.getId() != null)
		    append("id", dataset.getId());
		
		
		append("visible", dataset.isVisible());
		
		// b o d y
		append("items", dataset.getBody().getElementCollection());
		
		append("count", dataset.getCount());
		append("orderby", dataset.getOrderBy());
		
		start("params");
		// p a r a m s
		for (DatasetParam p : dataset.getDatasetParams()) {
			start(TicketElementXmlTags.DATASET_PARAM);
			append("name", p.getName());
			append("value", p.getValue());
			// A condition equal to "eq" is left out, so only other conditions appear in the
			// output.
			if (!"eq".equals(p.getCond()))
				append("cond", p.getCond());
			if (p.getValue2() != null)
				append("value2", p.getValue2());
			end(TicketElementXmlTags.DATASET_PARAM);
		}
		end("params");

		start("groupings");
		// g r o u p i n g s
		for (int i = 0; i < dataset.getGroupingsCount(); i++) {
			serializeDatasetGrouping(dataset.groupingByIndex(i));
		}
		end("groupings");

		end(TicketElementXmlTags.DATASET_DEF);
	}
	
	protected void serializeDatasetFieldDef(DatasetFieldDef field) {
		start(TicketElementXmlTags.DATASET_FIELD_DEF);
		serializeTicketElement(field);

		if (field.getName() != null)
			append("name", field.getName());
		
		append("uid", field.getId());

		append("format", field.getFormat());
		
		append("dataset", field.getDatasetName());

		append("visible", field.isVisible());

		
		end(TicketElementXmlTags.DATASET_FIELD_DEF);
	}

	/**
	 * Header and footer are each omitted when null and otherwise written through the append
	 * overload matching their type; this element does not call the serializeTicketElement hook.
	 */
	protected void serializeDatasetGrouping(DatasetGroupingDef grouping) {
		start(TicketElementXmlTags.DATASET_GROUPING_DEF);
		append("fieldName", grouping.getGroupingFieldName());
		
		if (grouping.getHeader() != null)
			append(TicketElementXmlTags.HEADER, grouping.getHeader());
		
		if (grouping.getFooter() != null)
			append(TicketElementXmlTags.FOOTER, grouping.getFooter());
		
		end(TicketElementXmlTags.DATASET_GROUPING_DEF);
		
	}
	
	/**
	 * A null or empty text still yields a text element, just with no text child inside it.
	 */
	protected void serializeTicketText(TicketText text) {
		start(TicketElementXmlTags.TICKET_TEXT);
		
		serializeTicketElement(text);

		String str = text.getText();
		
		append("text", str);
		
		end(TicketElementXmlTags.TICKET_TEXT);
	}
	
	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again:
	 * "a<b&c" becomes "a&lt;b&amp;c". Null and empty input are returned unchanged.
	 */
	private String clearText(String toClear) {
		if ((toClear == null) || ("".equals(toClear)))
			return toClear;
		String result = toClear.replaceAll("&", "&amp;");
		result = result.replaceAll("<", "&lt;");
		result = result.replaceAll(">", "&gt;");
		return result;
	}

	protected void serializeTicketLink(TicketLink link) {
		start(TicketElementXmlTags.TICKET_LINK);
		
		serializeTicketElement(link);
		
		append("caption", link.getCaption());
		append("link", link.getLink());
		append("type", link.getType());
		append("attfileid", link.getAttFileId());
		
		end(TicketElementXmlTags.TICKET_LINK);
	}
	
	/**
	 * A positive border writes both a border flag and its width. A border, width or height of zero
	 * or less omits those elements entirely, so an image with width 0 carries no width tag.
	 */
	protected void serializeTicketImage(TicketImage image) {
		start(TicketElementXmlTags.TICKET_IMAGE);
		
		serializeTicketElement(image);

		append("link", image.getLink());
		append("type", image.getType());
		append("attfileid", image.getAttFileId());
		if (image.getBorder() > 0) {
			append("border", true);
			append("borderwidth", image.getBorder());
		}
		if (image.getWidth() > 0)
			append("width", image.getWidth());
		if (image.getHeight() > 0)
			append("height", image.getHeight());
		append("align", image.getAlign());
		append("hspace", image.getHspace());
		append("vspace", image.getVspace());
		append("bordercolor", image.getBordercolor());
		append("title", image.getTitle());
		append("alt", image.getAlt());
		end(TicketElementXmlTags.TICKET_IMAGE);
	}
	
	protected void serializeTicketNewLine(TicketNewLine nl) {
		start(TicketElementXmlTags.TICKET_NEW_LINE);
		serializeTicketElement(nl);
		
		append("inline", nl.isInline());
		
		end(TicketElementXmlTags.TICKET_NEW_LINE);
	}
	
	protected void serializeTicketCode(TicketCode code) {
		start(TicketElementXmlTags.TICKET_CODE);
		serializeTicketElement(code);
		
		append("text", code.getText());
		if (code.getLang() != null)
			append("lang", code.getLang());
		end(TicketElementXmlTags.TICKET_CODE);
	}

	protected void serializeTicketJson(TicketJson json) {
		start(TicketElementXmlTags.TICKET_JSON);
		serializeTicketElement(json);
		
		append("name", json.getName());
		append("code", json.getCode());
		end(TicketElementXmlTags.TICKET_JSON);
	}
	
	
	/**
	 * The rows wrapper is appended directly and always present, so a table with zero rows still
	 * serializes as an empty rows element.
	 */
	protected void serializeTicketTable(TicketTable table) {
		start(TicketElementXmlTags.TICKET_TABLE);
		
		serializeTicketElement(table);
		
		
		m_builder.append("<rows>");
		for(int i=0; i<table.getRowsCount();i++) {
			serializeTicketTableRow(table.getRowByNumber(i));
		}
		m_builder.append("</rows>");
		
		end(TicketElementXmlTags.TICKET_TABLE);
	}
	
	/**
	 * Rows, cells and list items do not call serializeTicketElement, so subclass data is written
	 * only for the enclosing table or list.
	 */
	protected void serializeTicketTableRow(TicketTableRow row) {
		start(TicketElementXmlTags.TICKET_TABLE_ROW);
		
		m_builder.append("<cells>");
		for(int i=0; i<row.getCellsCount();i++) {
			serializeTicketTableCell(row.getCell(i));
		}
		m_builder.append("</cells>");
		
		end(TicketElementXmlTags.TICKET_TABLE_ROW);
	}
	
	/**
	 * The border type is written before the cell's nested items, which are serialized recursively.
	 */
	protected void serializeTicketTableCell(TicketTableCell cell) {
		start(TicketElementXmlTags.TICKET_TABLE_CELL);
		
		append("border", cell.getBorderType());
		append("items", cell.getElementCollection());
		
		end(TicketElementXmlTags.TICKET_TABLE_CELL);
	}


	/**
	 * Items sit inside a fixed items wrapper after the list type; each is written by
	 * serializeTicketListItem in index order.
	 */
	protected void serializeTicketList(TicketList list) {
		start(TicketElementXmlTags.TICKET_LIST);
		serializeTicketElement(list);
		
		append("type", list.getType());
		
		m_builder.append("<items>");
		for(int i=0; i<list.getItemCount();i++) {
			serializeTicketListItem(list.getItem(i));
		}
		m_builder.append("</items>");
		
		end(TicketElementXmlTags.TICKET_LIST);
	}
	
	/**
	 * Nested items are written between indent and type, so the field order here differs from the
	 * other container elements.
	 */
	protected void serializeTicketListItem(TicketListItem item) {
		start(TicketElementXmlTags.TICKET_LIST_ITEM);
		
		append("indent", item.getIndent());
		append("items", item.getElementCollection());
		append("type", item.getType());
		
		end(TicketElementXmlTags.TICKET_LIST_ITEM);
	}

	protected void serializeTicketTextEffect(TicketTextEffect effect) {
		start(TicketElementXmlTags.TICKET_TEXT_EFFECT);
		
		serializeTicketElement(effect);
		
		append("effect", effect.getEffect());
		append("items", effect.getElementCollection());
		
		end(TicketElementXmlTags.TICKET_TEXT_EFFECT);
	}
	
	protected void serializeTicketHeader(TicketHeader header) {
		start(TicketElementXmlTags.TICKET_HEADER);
		
		serializeTicketElement(header);
		
		append("number", header.getNumber());
		append("items", header.getElementCollection());
		
		end(TicketElementXmlTags.TICKET_HEADER);
		
	}
	
	protected void serializeTicketParagraph(TicketParagraph p) {
		start(TicketElementXmlTags.TICKET_PARAGRAPH);
		serializeTicketElement(p);
		append("items", p.getElementCollection());
		end(TicketElementXmlTags.TICKET_PARAGRAPH);
	}
	
	/**
	 * Returns everything written so far, including output from earlier serialize calls unless
	 * reset was called in between.
	 */
	public String getResult() {
		return m_builder.toString();
	}
	
	/**
	 * Call before serializing another document on the same instance, because serialize appends to
	 * whatever the builder already holds.
	 */
	public void reset() {
		m_builder = new StringBuilder();
	}
	
	/**
	 * A null document returns an empty string without touching the builder, so getResult still
	 * holds any earlier content. Otherwise the root element wraps the document name, left out when
	 * null or empty, and its items, and the full builder content is returned.
	 */
	public String serialize(TicketDef ticket) {
		if (ticket == null)
			return "";
		m_builder.append("<ticketDef xmlns:tf=\"http://xmlns.example/xml/tfdocument/200712\">");
		append("name", ticket.getName());
		append("items", ticket.getElementCollection());
		m_builder.append("</ticketDef>");
		return m_builder.toString();
	}
	
}
