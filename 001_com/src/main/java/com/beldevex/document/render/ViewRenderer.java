/*
 * Renders a ticket's element tree into one HTML string. Each element is dispatched by type in
 * processElement to a render method that appends markup to a shared StringBuilder, and nested
 * collections recurse through elementCollectionProccessing. Paragraph and section state
 * (m_paraOpen, m_insideTable, m_isBorder, m_lastTicketElement) is carried in fields across that
 * recursion, so elements must be handled in document order. Diagrams, reports, HTML includes and
 * user macros get only placeholder elements during the pass and are recorded, and ticketCompleted
 * later hands them to the config. render passes the finished HTML to the config before the
 * DatasetProcessor, built with a listener wrapping this renderer, is executed.
 */
package com.beldevex.document.render;

import com.beldevex.commands.DataField;
import com.beldevex.document.EElementNotFound;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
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
import com.beldevex.document.elements.TicketText;
import com.beldevex.document.elements.TicketTextEffect;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketAnchorMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketDiagMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.ContainerMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.SimpleMacroDef;
import com.beldevex.document.json.JSONGenerator;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DatasetFieldItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.misc.RegExpUtils;
import com.beldevex.wiki.WikiParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance keeps its per-render state in fields that render resets, so it handles one ticket
 * at a time.
 */
public class ViewRenderer {
	/**
	 * Tokens from the search string, or null when the search is null or empty; null turns off
	 * highlighting in clearText and line marking in getCodeSearchLineNrs.
	 */
	private ArrayList<String> m_searchWords;
	private BaseRendererConfig m_config;
	private ConvertParameters m_params;
	/**
	 * Stays null when the constructor gets no factory; setDebugMode and render check for that
	 * before using it.
	 */
	private DatasetProcessor m_proc;
	/**
	 * True while a section table is open, so consecutive section macros add rows to one table
	 * instead of each opening its own.
	 */
	private boolean m_insideTable;
	/**
	 * Set by every renderSection call and read by renderSectionColumn for the columns rendered
	 * after it.
	 */
	private boolean m_isBorder;

	/**
	 * Pairs a user macro with the dataset record it was rendered in, kept until ticketCompleted
	 * passes both to initUserMacro.
	 */
	private class MacroCtx {
		ITicketMacro macro;
		DatasetRecordItem dataRecordItem;
	}

	/**
	 * @return the config
	 */
	public BaseRendererConfig getConfig() {
		return m_config;
	}

	/**
	 * The element last processed at any depth; elementCollectionProccessing sets it after each
	 * element returns, so it already covers that element's descendants.
	 */
	private TicketElement m_lastTicketElement = null;
	/**
	 * Name to JSON code, filled by renderJson and datasetRendered (as "pkdataset:" plus id) and
	 * handed to initDiagram; render does not clear it.
	 */
	private HashMap<String, String> m_jsonObjects = new HashMap<String, String>();
	/**
	 * Diagram, report and include macros whose placeholders were written in this pass; render
	 * clears all three lists and ticketCompleted initialises them.
	 */
	private List<TicketSimpleMacro> m_diags = new ArrayList<TicketSimpleMacro>();
	private List<TicketSimpleMacro> m_reports = new ArrayList<TicketSimpleMacro>();
	private List<TicketSimpleMacro> m_includes = new ArrayList<TicketSimpleMacro>();
	/**
	 * Keyed by the element id from getMacroId, so a second macro with the same id replaces the
	 * first entry.
	 */
	private Map<String, MacroCtx> m_userMacros = new HashMap<String, MacroCtx>();
	/**
	 * The output of the last render call; ticketCompleted also passes it to initDiagram.
	 */
	private StringBuilder m_builder;
	private IDatasetFactory m_factory;

	/**
	 * The config is dereferenced unconditionally, so it must not be null; rendererInitialized is
	 * called only after the processor has been created.
	 */
	public ViewRenderer(IDatasetFactory factory, BaseRendererConfig config) {
		m_config = config;
		m_factory = factory;
		if (m_factory != null)
			m_proc = new DatasetProcessor(new DatasetProcessorListener(this),
				factory);
		m_config.rendererInitialized();
	}

	public void setDebugMode(boolean debug) {
		if (m_proc != null)
			m_proc.setDebugMode(debug);
	}

	/**
	 * Order matters: the deferred lists are cleared and the search tokenised before the tree walk,
	 * and datasets are executed only after renderComplete has received the HTML.
	 */
	public void render(TicketDef ticket, String search, ConvertParameters params) {
		m_builder = new StringBuilder(1024);
		m_params = params;
		m_diags.clear();
		m_reports.clear();
		m_includes.clear();
		m_userMacros.clear();
		m_searchWords = getSearchTokens(search);
		// The ticket itself is the top container, and the null record means top-level element ids
		// carry no record suffix.
		elementCollectionProccessing(ticket, null, m_builder);
		// Dataset content is not yet in this HTML; the Loading placeholders carry the ids the
		// dataset results are matched to.
		m_config.renderComplete(m_builder.toString());
		if (m_proc != null)
			m_proc.execute(ticket, params.getArgValues());
	}

	/**
	 * Looks up the dataset's metadata through the factory and lets the config format the value
	 * with that field's metadata. A null dataset name fails with a RuntimeException that names the
	 * field.
	 */
	public String getFormattedData(DataField field, String format,
		String datasetName, String fieldName) {
		if (datasetName == null)
			throw new RuntimeException(
				"ViewRenderer: Dataset name not defined for field "
					+ fieldName);
		DatasetMetadata dmeta = m_factory.getDatasetMeta(datasetName);
		return m_config.renderField(field, format,
			dmeta.getFieldMeta(fieldName, false));
	}

	/**
	 * Appends the record's unique id so one definition repeated per record gets distinct ids;
	 * internal id "d1" in record "7" becomes "d1:7".
	 */
	private String getElementId(DatasetDef e, DataItem record) {
		String id = e.getInternalId();
		if (record != null)
		id += ":" + record.getUniqueId();
		return id;
	}
	
	private String getElementId(AggregateFieldDef e, DataItem record) {
		String id = e.getInternalId();
		if (record != null)
		id += ":" + record.getUniqueId();
		return id;
	}

	/**
	 * Built from the macro's hashCode: a hashCode of 1234 in record "5" gives "macro_1234:5", and
	 * with no record just "macro_1234".
	 */
	private String getMacroId(ITicketMacro macro, DataItem record) {
		String id = "macro_" + String.valueOf(macro.hashCode());
		if (record != null)
			id += ":" + record.getUniqueId();
		return id;
	}

	/**
	 * Writes an anchor whose href depends on the link type, then the caption: an image caption
	 * between '!' marks, plain text, or the link itself when the caption is empty.
	 */
	private void renderLink(TicketLink ticketLink, StringBuilder builder) {
		String link = "";
		String onClick;
		// The config is notified before the switch for every link type, and a non-null return is
		// written as the anchor's id.
		String id = m_config.onTicketLink(ticketLink);
		switch (ticketLink.getType()) {
			case 0:
			case 1:
				link = ticketLink.getLink();
				onClick = m_config.getLinkHrefOnClick(link);
				// E-mail addresses go into a mailto href without URL encoding and get neither a
				// target nor an onClick.
				if (RegExpUtils.isEmail(link)) {
					builder.append("<a href=\"mailto:");
					builder.append(link);
					builder.append("\" ");
				} else {
					builder.append("<a href=\"");
					builder.append(m_config.urlEncode(link));
					builder.append("\" target=\"_blank\"");
					if (onClick != null && !"".equals(onClick)) {
						builder.append(" onClick=\"");
						builder.append(onClick);
						builder.append("\"");
					}
				}
				break;
			case 3:
				String pid = ticketLink.getAttFileId();
				// With no attachment file id on the link, the current file id from the parameters
				// is used; if that is also null, pid is passed on unchanged.
				if (pid == null || "".equals(pid)) {
					Long fileId = m_params.getFileId();
					if (fileId != null)
						pid = fileId.toString();
				}
				link = m_params.getAttachmentLink(pid, ticketLink.getLink());
				builder.append("<a href=\"");
				builder.append(m_config.urlEncode(link));
				builder.append("\" target=\"_blank\"");
				break;
			case 2:
				link = m_params.getStaticLink(ticketLink.getLink());
				onClick = m_config.getLinkHrefOnClick(link);
				builder.append("<a href=\"");
				builder.append(m_config.urlEncode(link));
				builder.append("\"");
				if (onClick != null && !"".equals(onClick)) {
					builder.append(" onClick=\"");
					builder.append(onClick);
					builder.append("\"");
				}
				break;
		}
		if (id != null) {
			builder.append(" id=\"");
			builder.append(id);
			builder.append("\"");
		}
		builder.append(">");
		String cap = ticketLink.getCaption();
		// Falls back to the resolved link as caption text, escaped without search highlighting.
		if (cap == null || "".equals(cap))
			builder.append(clearText(link, null));
		else {
			// A caption like "!pic.png!" loses its first and last character, giving "pic.png",
			// which is parsed into image parameters and rendered inside the anchor.
			if (cap.startsWith("!") && cap.endsWith("!")) {
				TicketImage image = new TicketImage();
				cap = cap.substring(1);
				cap = cap.substring(0, cap.length() - 1);
				WikiParserUtils.setTicketImageParams(image, cap);
				renderImage(image, builder);
			} else
				builder.append(clearText(cap, null));
		}
		builder.append("</a>");
	}

	/**
	 * Resolves the URL by image type, writes config-supplied attributes before src in insertion
	 * order, then size, title, alt and a style that merges the image's own CSS with
	 * config-supplied CSS.
	 */
	private void renderImage(TicketImage image, StringBuilder builder) {
		builder.append("<img class=\"");
		builder.append(m_config.CLASS_IMAGE());
		builder.append("\" ");
		String url = "";
		// For type 3 the config is told when the image belongs to the current file, either because
		// no parent id is set or because the parent id equals the current file id.
		if (3 == image.getType()) {
			String linkParentId = image.getAttFileId();
			if (linkParentId == null || "".equals(linkParentId)) {
				Long thisFileId = m_params.getFileId();
				if (thisFileId != null) {
					linkParentId = thisFileId.toString();
					m_config.onThisFileAttachmentImage(thisFileId, image);
				}
			} else {
				// A parent id that is not a decimal number makes parseLong throw
				// NumberFormatException.
				Long parentFileId = Long.parseLong(linkParentId);
				Long thisFileId = m_params.getFileId();
				if (parentFileId != null && thisFileId != null
					&& parentFileId.equals(thisFileId))
					m_config.onThisFileAttachmentImage(thisFileId, image);
			}
			url = m_params.getAttachmentLink(linkParentId, image.getLink());
		} else if (2 == image.getType())
			url = "#" + image.getLink();
		else
			url = image.getLink();

		String src = m_config.urlEncode(url);
		LinkedHashMap<String, String> extraAttribs = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> extraCssAttribs = new LinkedHashMap<String, String>();
		m_config.fillImageExtraAttribs(image, src, extraAttribs,
			extraCssAttribs);
		for (String attr : extraAttribs.keySet()) {
			String value = extraAttribs.get(attr);
			builder.append(attr);
			builder.append("=\"");
			builder.append(value);
			builder.append("\" ");
		}
		builder.append("src=\"");
		builder.append(src);
		builder.append("\" ");
		StringBuilder cssStyle = new StringBuilder();
		cssStyle.append(image.getCssStyle());
		// Separators are added only between entries: style "color:red" plus width "10px" gives
		// "color:red;width:10px", and a style already ending in ';' gets no second one.
		for (String cssAttr : extraCssAttribs.keySet()) {
			if (cssStyle.length() > 0
				&& cssStyle.charAt(cssStyle.length() - 1) != ';')
				cssStyle.append(";");
			cssStyle.append(cssAttr);
			cssStyle.append(":");
			cssStyle.append(extraCssAttribs.get(cssAttr));
		}
		// Zero or negative sizes are left out so the browser uses the image's own size.
		if (image.getWidth() > 0) {
			builder.append("width=\"");
			builder.append(image.getWidth());
			builder.append("\" ");
		}
		if (image.getHeight() > 0) {
			builder.append("height=\"");
			builder.append(image.getHeight());
			builder.append("\" ");
		}
		if (image.getTitle() != null) {
			builder.append("title=\"");
			builder.append(encodeHTML(image.getTitle()));
			builder.append("\" ");
		}
		if (image.getAlt() != null) {
			builder.append("alt=\"");
			builder.append(encodeHTML(image.getAlt()));
			builder.append("\" ");
		}
		if (cssStyle.length() > 0) {
			builder.append("style=\"");
			builder.append(encodeHTML(cssStyle.toString()));
			builder.append("\" ");
		}
		builder.append("/>");
	}

	/**
	 * Whether a <P> opened by openPara is still open; closePara does nothing when it is false, so
	 * repeated closes write nothing, while openPara does not check it.
	 */
	boolean m_paraOpen = false;

	private void openPara(StringBuilder builder) {
		builder.append("<P>");
		m_paraOpen = true;
	}

	private void closePara(StringBuilder builder) {
		if (!m_paraOpen)
			return;
		builder.append("</P>");
		m_paraOpen = false;
	}

	/**
	 * A <P> is opened only when the first child is paragraph-friendly and closed only when the
	 * last one is; block children in between close and reopen it themselves. For [text, header,
	 * text] this gives <P>text</P><hN>…</hN><P>text</P>.
	 */
	private void renderTicketParagraph(TicketParagraph paragraph,
		DataItem record, StringBuilder builder) {
		TicketElementCollection pc = paragraph.getElementCollection();
		if (pc.size() > 0) {
			if (DOM2HtmlParams.isParagraphFriend(pc.getElementAt(0))) {
				openPara(builder);
				elementCollectionProccessing(paragraph, record, builder);
				if (DOM2HtmlParams.isParagraphFriend(pc.getElementAt(pc
					.size() - 1)))
					closePara(builder);
			} else {
				elementCollectionProccessing(paragraph, record, builder);
				if (DOM2HtmlParams.isParagraphFriend(pc.getElementAt(pc
					.size() - 1)))
					closePara(builder);
			}
		}
	}

	/**
	 * Matches only container macros whose name equals "table" exactly, case-sensitively, unlike
	 * the case-insensitive checks in isMacro and renderContainerMacro.
	 */
	private boolean isTable(ICContainer container) {
		if (container instanceof TicketContainerMacro) {
			TicketContainerMacro cm = (TicketContainerMacro) container;
			return "table".equals(cm.getMacroDefName());
		}
		return false;
	}

	private void renderDataset(DatasetDef dataset, ICContainer container, DataItem record, StringBuilder builder) {
		// inside a table macro the dataset id is put on the table element itself
		if (!isTable(container)) {
			builder.append("<span id=\"");
			builder.append(getElementId(dataset, record));
			builder.append("\" ");
			if (!dataset.isVisible())
				builder.append("style=\"display: none\"");
			builder.append(">");
			// The config's "Loading" text is the placeholder content until the dataset result
			// arrives for this id.
			builder.append(m_config.getString("Loading"));
			builder.append("</span>");
		}
	}
	
	/**
	 * Writes only an empty span with the field's id, hidden when not visible; its value is filled
	 * in later by id.
	 */
	private void renderAggregateField(AggregateFieldDef afield, DataItem record, StringBuilder builder) {
		builder.append("<span id=\"");
		builder.append(getElementId(afield, record));
		builder.append("\" ");
		if (!afield.isVisible())
			builder.append("style=\"display: none\"");
		builder.append("></span>");
	}

	/**
	 * The record must be a DatasetRecordItem holding an item under the field's name, otherwise the
	 * cast or getData fails. Unlike renderDataset, the span id has no record suffix.
	 */
	private void renderDatasetField(DatasetFieldDef field, DataItem record, StringBuilder builder) {
		DatasetRecordItem item = (DatasetRecordItem) record;
		DatasetFieldItem dataitem = (DatasetFieldItem) item.getItems().get(field.getName());
		String formatted = getFormattedData(dataitem.getData(), field.getFormat(), field.getDatasetName(), field.getName());
		if (formatted == null) {
			formatted = "";
		}
		builder.append("<span id=\"");
		builder.append(field.getInternalId());
		builder.append("\" ");
		if (!field.isVisible())
			builder.append("style=\"display: none\"");
		builder.append(">");
		builder.append(clearText(formatted, m_searchWords));
		builder.append("</span>");
	}

	/**
	 * Compares names ignoring case; anything that is not an ITicketMacro is never a match.
	 */
	private boolean isMacro(TicketElement e, String macroName) {
		if (e instanceof ITicketMacro) {
			ITicketMacro m = (ITicketMacro) e;
			if (macroName.equalsIgnoreCase(m.getMacroDefName()))
				return true;
		}
		return false;
	}

	/**
	 * Consecutive section macros share one table: the first opens it, each adds a row, and it is
	 * closed when the next sibling is not a section or the section is the last element. Example:
	 * [section, section, text] gives <table><tr>…</tr><tr>…</tr></table> and then the text.
	 */
	private void renderSection(TicketContainerMacro section, 
		TicketElementCollection collection, int index,
			ICContainer container, DataItem record, StringBuilder builder) {
		closeParaIfNeeded(collection, index, container, builder);
		if (!m_insideTable) {
			builder.append("<table class=\"");
			builder.append(m_config.CLASS_SECTION());
			builder.append("\">");
			m_insideTable = true;
		}
		// The border flag is reset for each section, so a section without a border parameter has
		// borderless columns even after a bordered one.
		m_isBorder = false;
		if (section.getParam("border") != null)
			m_isBorder = section.getBooleanParam("border");
		builder.append("<tr class=\"");
		builder.append(m_config.CLASS_SECTIONROW());
		builder.append("\">");
		// Children are rendered with the flag cleared so a nested section opens its own table; the
		// saved value is restored before the row is closed.
		boolean insideTable = m_insideTable;
		m_insideTable = false;
		elementCollectionProccessing(section, record, builder);
		m_insideTable = insideTable;
		builder.append("</tr>");
		if (index + 1 < collection.size()) {
			if (!isMacro(collection.getElementAt(index + 1), "section")) {
				builder.append("</table>");
				m_insideTable = false;
			}
		} else {
			builder.append("</table>");
			m_insideTable = false;
		}
		openParaIfNeeded(collection, index, container, builder);
	}
	
	/**
	 * Columns get an inline no-border style unless the most recent section asked for a border; an
	 * empty width parameter is left out.
	 */
	private void renderSectionColumn(TicketContainerMacro column,
			DataItem record, StringBuilder builder) {
		builder.append("<td class=\"" + m_config.CLASS_SECTIONCOLUMN() + "\"");
		if (!m_isBorder)
			builder.append(" style=\"border:none;\"");
		if (column.getParam("width") != null
			&& !"".equals(column.getParam("width")))
			builder.append(" width=\""
				+ encodeHTML(column.getParam("width")) + "\"");
		builder.append(">");
		elementCollectionProccessing(column, record, builder);
		builder.append("</td>");
	}

	/**
	 * A header div is written only when a name or date parameter is present; the config formats
	 * the two together.
	 */
	private void renderQuote(TicketContainerMacro quote,
		TicketElementCollection collection, int index, ICContainer container,
		DataItem record, StringBuilder builder) {
		closeParaIfNeeded(collection, index, container, builder);
		builder.append("<blockquote>");
		String user = "";
		if (quote.getParam("name") != null)
			user = quote.getParam("name");
		String date = "";
		if (quote.getParam("date") != null)
			date = quote.getParam("date");

		if (!"".equals(date) || !"".equals(user)) {
			String header = "<div class=\"" + m_config.CLASS_QUOTEHEADER()
				+ "\">" + m_config.formatQuoteHeader(date, user) + "</div>";
			builder.append(header);
		}
		builder.append("<div class=\""
			+ m_config.CLASS_QUOTEBODY());
		builder.append("\">");
		elementCollectionProccessing(quote, record, builder);
		builder.append("</div>");
		builder.append("</blockquote>");
		openParaIfNeeded(collection, index, container, builder);
	}

	/**
	 * Empty code writes nothing and leaves the paragraph untouched. Code with lang "common" is
	 * escaped with search highlighting inside a div; any other language is escaped without spans
	 * and its matching lines are passed to the brush class instead.
	 */
	private void renderCode(TicketCode code,
		TicketElementCollection collection, int index, ICContainer container,
		DataItem record, StringBuilder builder) {
		String str = code.getText();
		if (str == null || "".equals(str))
			return;

		closeParaIfNeeded(collection, index, container, builder);
		if ("common".equals(code.getLang())) {
			str = clearText(str, m_searchWords);
			// clearText also escapes <br> tags in the code, so they are turned back into real line
			// breaks.
			str = str.replaceAll("&lt;br&gt;", "<br>");
			builder.append("<div class=\"");
			builder.append(m_config.CLASS_CODE());
			builder.append("\"><pre>");
			builder.append(str);
			builder.append("</pre></div>");
		} else {
			str = clearText(str, null);
			str = str.replaceAll("&lt;br&gt;", "<br>");
			// Line indices are zero-based and written one-based: matches on indices 0 and 2 give
			// "highlight: [1, 3]", in the order they were found.
			ArrayList<Integer> highlightLines = getCodeSearchLineNrs(str,
				m_searchWords);
			String hl = "";
			for (Integer i : highlightLines) {
				if (!"".equals(hl))
					hl += ", ";
				hl += String.valueOf(i + 1);
			}
			builder.append("<pre class=\"brush: ");
			builder.append(encodeHTML(code.getLang()));
			builder.append("; toolbar: false; highlight: [" + hl + "]\">");
			builder.append(str);
			builder.append("</pre>");
		}
		openParaIfNeeded(collection, index, container, builder);
	}

	/**
	 * Produces no markup; a later json element with the same name replaces the earlier code.
	 */
	private void renderJson(TicketJson json) {
		m_jsonObjects.put(json.getName(), json.getCode());
	}

	/**
	 * The break is skipped when this is the first non-inline element of a container whose option 4
	 * is enabled, or when the element processed just before has option 16 enabled.
	 */
	private void renderNewLine(TicketNewLine newline,
		TicketElementCollection collection, int index, ICContainer container,
		StringBuilder builder) {
		boolean inline = newline.isInline();
		boolean skip = false;
		if (container instanceof TicketElement && !inline && index == 0) {
			if (DOM2HtmlParams.getParams((TicketElement) container)
				.isOptionEnabled(4,
					(TicketElement) container))
				skip = true;
		}
		// After the first child this is the previous sibling; for the first child it is the
		// element processed just before the container was entered.
		if (m_lastTicketElement != null
			&& DOM2HtmlParams.getParams(m_lastTicketElement).isOptionEnabled(
				16, m_lastTicketElement))
			skip = true;
		if (!skip) {
			builder.append("<br />");
		}
	}

	private void renderHeader(TicketHeader heading,
		TicketElementCollection collection, int index, ICContainer container,
		DataItem record, StringBuilder builder) {
		closeParaIfNeeded(collection, index, container, builder);
		builder.append("<h");
		builder.append(heading.getNumber());
		builder.append(">");
		elementCollectionProccessing(heading, record, builder);
		builder.append("</h");
		builder.append(heading.getNumber());
		builder.append(">");
		openParaIfNeeded(collection, index, container, builder);
	}

	/**
	 * Only '<' and '>' become entities; every other character, including '&', is appended as is.
	 */
	private void renderEscapedSymbol(TicketEscaped escaped, StringBuilder builder) {
		char c = escaped.getSymbol();
		if (c == '<')
			builder.append("&lt;");
		else if (c == '>')
			builder.append("&gt;");
		else
			builder.append(""+c);
	}

	/**
	 * Acts only inside a paragraph and not on its first child, closing the <P> when the previous
	 * sibling is paragraph-friendly.
	 */
	private void closeParaIfNeeded(TicketElementCollection collection,
		int index, ICContainer container, StringBuilder builder) {
		if (container instanceof TicketParagraph)
			if (index != 0) {
				if (DOM2HtmlParams.isParagraphFriend(collection
					.getElementAt(index - 1)))
					closePara(builder);
			}
	}

	/**
	 * Reopens a <P> after a block element when the next sibling is paragraph-friendly; nothing is
	 * opened after the last child.
	 */
	private void openParaIfNeeded(TicketElementCollection collection,
		int index, ICContainer container, StringBuilder builder) {
		if (container instanceof TicketParagraph) {
			if (index != collection.size() - 1) {
				if (DOM2HtmlParams.isParagraphFriend(collection
					.getElementAt(index + 1)))
					openPara(builder);
			}
		}
	}

	/**
	 * The colour value is escaped into the style; a missing value gives "color:" with nothing
	 * after it.
	 */
	private void renderTextColor(TicketContainerMacro color, DataItem record, StringBuilder builder) {
		builder.append("<span style=\"color:");
		builder.append(encodeHTML(color.getParam("value")));
		builder.append("\">");
		elementCollectionProccessing(color, record, builder);
		builder.append("</span>");
	}

	/**
	 * Effect codes map to b, em, u, sub, sup and del as listed; any other code writes nothing, not
	 * even the children.
	 */
	private void renderTextEffect(TicketTextEffect styledText, DataItem record, StringBuilder builder) {
		if (styledText.getEffect() == 0) {
			builder.append("<b>");
			elementCollectionProccessing(styledText, record, builder);
			builder.append("</b>");
		} else if (styledText.getEffect() == 5) {
			builder.append("<del>");
			elementCollectionProccessing(styledText, record, builder);
			builder.append("</del>");
		} else if (styledText.getEffect() == 1) {
			builder.append("<em>");
			elementCollectionProccessing(styledText, record, builder);
			builder.append("</em>");
		} else if (styledText.getEffect() == 2) {
			builder.append("<u>");
			elementCollectionProccessing(styledText, record, builder);
			builder.append("</u>");
		} else if (styledText.getEffect() == 4) {
			builder.append("<sup>");
			elementCollectionProccessing(styledText, record, builder);
			builder.append("</sup>");
		} else if (styledText.getEffect() == 3) {
			builder.append("<sub>");
			elementCollectionProccessing(styledText, record, builder);
			builder.append("</sub>");
		}
	}

	/**
	 * A missing side parameter becomes "" through encodeHTML, giving the class "align-".
	 */
	private void renderAlignMacro(TicketContainerMacro align, DataItem record, StringBuilder builder) {
		builder.append("<div class=\"align-");
		builder.append(encodeHTML(align.getParam("side")));
		builder.append("\">");
		elementCollectionProccessing(align, record, builder);
		builder.append("</div>");
	}

	private void renderList(TicketList list, TicketElementCollection collection, int index,
			ICContainer container, DataItem record, StringBuilder builder) {
		closeParaIfNeeded(collection, index, container, builder);
		renderTicketList(list, record, builder);
		openParaIfNeeded(collection, index, container, builder);
	}

	/**
	 * Order of the checks matters: the section, column, quote and color macros are matched by name
	 * before the generic simple and container macro branches, so those names never reach
	 * renderContainerMacro. Element types matched by no branch produce no output.
	 */
	private void processElement(TicketElement ticketElement, TicketElementCollection collection, int index,
			ICContainer container, DataItem record, StringBuilder builder) {
		if (ticketElement instanceof DatasetDef)
			renderDataset((DatasetDef) ticketElement, container, record, builder);
		else if (ticketElement instanceof AggregateFieldDef)
			renderAggregateField((AggregateFieldDef) ticketElement, record, builder);
		else if (ticketElement instanceof DatasetFieldDef)
			renderDatasetField((DatasetFieldDef) ticketElement, record, builder);
		else if (isMacro(ticketElement, "section")){
			renderSection((TicketContainerMacro) ticketElement, collection, index, container, record, builder);
		}else if (isMacro(ticketElement, "column")){
				renderSectionColumn((TicketContainerMacro) ticketElement, record, builder);
		}
		else if (ticketElement instanceof TicketParagraph)
			renderTicketParagraph((TicketParagraph) ticketElement, record, builder);
		else if (ticketElement instanceof TicketText)
			builder.append(clearText(((TicketText) ticketElement).getText(),
				m_searchWords));
		else if (ticketElement instanceof TicketLink)
			renderLink((TicketLink) ticketElement, builder);
		else if (ticketElement instanceof TicketImage)
			renderImage((TicketImage) ticketElement, builder);
		else if (isMacro(ticketElement, "quote"))
			renderQuote((TicketContainerMacro) ticketElement, collection, index, container, record, builder);
		else if (ticketElement instanceof TicketCode)
			renderCode((TicketCode) ticketElement, collection, index, container, record, builder);
		else if (ticketElement instanceof TicketJson)
			renderJson((TicketJson) ticketElement);
		else if (ticketElement instanceof TicketHeader)
			renderHeader((TicketHeader) ticketElement, collection, index, container, record, builder);
		else if (ticketElement instanceof TicketNewLine)
			renderNewLine((TicketNewLine) ticketElement, collection, index, container, builder);
		else if (ticketElement instanceof TicketEscaped)
			renderEscapedSymbol((TicketEscaped) ticketElement, builder);
		else if (isMacro(ticketElement, "color"))
			renderTextColor((TicketContainerMacro) ticketElement, record, builder);
		else if (ticketElement instanceof TicketTextEffect)
			renderTextEffect((TicketTextEffect) ticketElement, record, builder);
		else if (ticketElement instanceof TicketList)
			renderList((TicketList) ticketElement, collection, index, container, record, builder);
		else if (ticketElement instanceof TicketTable)
			renderTicketTable((TicketTable) ticketElement, record, builder);
		else if (ticketElement instanceof TicketSimpleMacro)
			renderSimpleMacro((TicketSimpleMacro) ticketElement, record, builder);
		else if (ticketElement instanceof TicketContainerMacro)
			renderContainerMacro((TicketContainerMacro) ticketElement, record, builder);
	}
	
	/**
	 * A registered user container definition takes priority over the built-in names; names matched
	 * by no branch produce no output.
	 */
	private void renderContainerMacro(TicketContainerMacro macro, DataItem record, StringBuilder builder) {
		ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
		if (def instanceof ContainerMacroDef) {
			renderUserContainerMacro(macro, builder, record);
		}
		else if ("cloak".equalsIgnoreCase(macro.getMacroDefName()))
			renderTicketCloak(macro, record, builder);
		else if ("align".equalsIgnoreCase(macro.getMacroDefName()))
			renderAlignMacro(macro, record, builder);
		else if ("tr".equalsIgnoreCase(macro.getMacroDefName()))
			renderTicketTableRowMacro(macro, record, builder);
		else if ("td".equalsIgnoreCase(macro.getMacroDefName()))
			renderTicketTableCellMacro(macro, record, builder);
		else if ("th".equalsIgnoreCase(macro.getMacroDefName()))
			renderTicketTableCellMacro(macro, record, builder);
		else if ("table".equalsIgnoreCase(macro.getMacroDefName())) {
			// Only a direct child dataset counts, and its id, with the record suffix, goes on the
			// table tag.
			DatasetDef dataset = findDataset(macro.getElementCollection());
			String id = dataset != null ? getElementId(dataset, record) : null;
			renderTicketTableMacro(macro, record, id, builder);
		}
	}
	
	/**
	 * The placeholder id is "htmlInclude" plus the macro's hashCode; initHtmlInclude receives the
	 * macro in ticketCompleted.
	 */
	private void renderHtmlInclude(TicketSimpleMacro htmlInclude, StringBuilder builder) {
		builder.append("<span id=\"htmlInclude");
		builder.append(String.valueOf(htmlInclude.hashCode()));
		builder.append("\">");
		builder.append(m_config.getString("Loading"));
		builder.append("</span>");
		m_includes.add(htmlInclude);
	}
	
	private void renderHtmlIFrame(TicketSimpleMacro iframe, StringBuilder builder) {
		String src = iframe.getParam("src");
		String width = iframe.getParam("width");		
		String height = iframe.getParam("height");
		// With sid set the session id is appended as a query parameter: "page" becomes
		// "page?sid=…" and "page?x=1" becomes "page?x=1&sid=…".
		boolean addSid = iframe.getBooleanParam("sid");
		if (addSid) {
			String sid = m_config.urlEncode(m_config.getSessionId());
			src += (src.contains("?") ? "&sid=" + sid : "?sid=" + sid);
		}
		builder.append("<iframe src=\"");
		builder.append(encodeHTML(src));
		builder.append("\" ");
		if (width != null) {
			builder.append("width=\"");
			builder.append(encodeHTML(width));
			builder.append("\" ");
		}
		if (height != null) {
			builder.append("height=\"");
			builder.append(encodeHTML(height));
			builder.append("\" ");
		}
		builder.append("></iframe>");
	}

	/**
	 * A registered user simple definition takes priority over the built-in names; names matched by
	 * no branch produce no output.
	 */
	private void renderSimpleMacro(TicketSimpleMacro macro, DataItem record, StringBuilder builder) {
		ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
		if (def instanceof SimpleMacroDef) {
			renderUserSimpleMacro(macro, record, builder);
		} else if (TicketAnchorMacroDef.MACRO
				.equalsIgnoreCase(macro.getMacroDefName()))
			renderAnchor(macro, builder);
		else if (TicketDiagMacroDef.MACRO.equalsIgnoreCase(macro.getMacroDefName()))
			renderDiag(macro, builder);
		else if ("translate".equalsIgnoreCase(macro.getMacroDefName()))
			builder.append(m_config.getString(macro.getParam("text")));
		else if ("html-include".equalsIgnoreCase(macro.getMacroDefName()))
			renderHtmlInclude(macro, builder);
		else if ("html-iframe".equalsIgnoreCase(macro.getMacroDefName()))
			renderHtmlIFrame(macro, builder);
		else if ("render-param".equalsIgnoreCase(macro.getMacroDefName()))
			renderRenderParam(macro, builder);
		else if ("report".equalsIgnoreCase(macro.getMacroDefName()))
			renderReport(macro, builder);
		else if ("report-link".equalsIgnoreCase(macro.getMacroDefName()))
			renderReportLink(macro, builder);
	}
	
	/**
	 * Only an empty span is written now; its content comes from initUserMacro in ticketCompleted,
	 * with the record kept only when it is a DatasetRecordItem.
	 */
	private void renderUserSimpleMacro(TicketSimpleMacro macro, DataItem record, StringBuilder builder) {
		String elemId = getMacroId(macro, record);
		builder.append("<span id=\"");
		builder.append(elemId);
		builder.append("\">");
		builder.append("</span>");
		MacroCtx mc = new MacroCtx();
		mc.macro = macro;
		if (record instanceof DatasetRecordItem) {
			mc.dataRecordItem = (DatasetRecordItem)record;
		}
		m_userMacros.put(elemId, mc);
	}
	
	/**
	 * Unlike the simple variant, the children are rendered inside the div immediately, and the
	 * macro is registered after them.
	 */
	private void renderUserContainerMacro(TicketContainerMacro macro, StringBuilder builder, DataItem record) {
		String elemId = getMacroId(macro, record);
		builder.append("<div id=\"");
		builder.append(elemId);
		builder.append("\">");
		elementCollectionProccessing(macro, record, builder);
		builder.append("</div>");
		MacroCtx mc = new MacroCtx();
		mc.macro = macro;
		if (record instanceof DatasetRecordItem) {
			mc.dataRecordItem = (DatasetRecordItem)record;
		}
		m_userMacros.put(elemId, mc);
	}
	
	private void renderAnchor(TicketSimpleMacro macro, StringBuilder builder) {
		String action = macro.getParam(TicketAnchorMacroDef.ACTION);
		String text =  macro.getParam(TicketAnchorMacroDef.TEXT);
		// The onClick script comes from the config for the action and text; the link text gets
		// search highlighting.
		builder.append("<a onClick=\"" + m_config.getAnchorOnClick(action, text) + "\">");
		builder.append(clearText(text, m_searchWords));
		builder.append("</a>");
	}

	/**
	 * The div id "pkdiag" plus the macro's hashCode, with optional width, height and extra style,
	 * is the placeholder initDiagram fills in ticketCompleted.
	 */
	private void renderDiag(TicketSimpleMacro diag, StringBuilder builder) {
		m_diags.add(diag);
		builder.append("<div id=\"pkdiag");
		builder.append(String.valueOf(diag.hashCode()));
		builder.append("\" style=\"");
		if (diag.getParam(TicketDiagMacroDef.WIDTH) != null) {
			builder.append("width:"); builder.append(encodeHTML(diag.getParam(TicketDiagMacroDef.WIDTH))); builder.append(";");
		}
		if (diag.getParam(TicketDiagMacroDef.HEIGHT) != null) {
			builder.append("height:"); builder.append(encodeHTML(diag.getParam(TicketDiagMacroDef.HEIGHT))); builder.append(";");
		} 
		if (diag.getParam(TicketDiagMacroDef.STYLE) != null) {
			builder.append(encodeHTML(diag.getParam(TicketDiagMacroDef.STYLE)));
		} 
		builder.append("\">");
		builder.append(m_config.getString("Loading"));
		builder.append("</div>");
	}
	
	/**
	 * Writes no markup; it only passes a name and value to the config.
	 */
	private void renderRenderParam(TicketSimpleMacro param, StringBuilder builder) {
		m_config.setRendererParam(param.getParam("name"), param.getParam("value"));
	}

	/**
	 * The div id "pkreport" plus the macro's hashCode is the placeholder for initReport; height
	 * and width go through cssLength.
	 */
	private void renderReport(TicketSimpleMacro report, StringBuilder builder){
		builder.append("<div id=\"pkreport");
		builder.append(String.valueOf(report.hashCode()));
		builder.append("\" style=\"");
		if (report.getParam("height") != null) {
			builder.append("height:"); builder.append(encodeHTML(cssLength(report.getParam("height")))); builder.append(";");
		} 
		if (report.getParam("width") != null) {
			builder.append("width:"); builder.append(encodeHTML(cssLength(report.getParam("width")))); builder.append(";");
		} 
		builder.append("\"></div>");
		m_reports.add(report);
	}

	/**
	 * The defaults already carry a unit ("300px"); only a bare number gets "px".
	 */
	private static String cssLength(String value) {
		// Only all-digit strings match, so "12.5" or "-3" are kept without a unit.
		return value.matches("[0-9]+") ? value + "px" : value;
	}

	private void renderReportLink(TicketSimpleMacro report, StringBuilder builder) {
		builder.append("<a href=\"");
		// The href comes from the config unescaped; the text parameter is escaped without
		// highlighting.
		builder.append(m_config.getReportLinkHref(report, m_params));
		builder.append("\">");
		builder.append(clearText(report.getParam("text"), null));
		builder.append("</a>");
	}

	/**
	 * Searches only the direct children and returns the first dataset found, or null.
	 */
	private DatasetDef findDataset(TicketElementCollection c) {
		for (int i = 0; i < c.size(); i++)
			if (c.getElementAt(i) instanceof DatasetDef)
				return (DatasetDef) (c.getElementAt(i));
		return null;
	}

	/**
	 * Central recursion point for every container; a null container writes nothing. The
	 * last-element field is set only after processElement returns, so renderNewLine sees the
	 * previous sibling.
	 */
	protected void elementCollectionProccessing(ICContainer container, DataItem record, StringBuilder builder)
			throws EElementNotFound {
		if (container != null) {
			TicketElementCollection collection = container.getElementCollection();
			for (int i = 0; i < collection.size(); i++) {
				TicketElement ticketElement = collection.getElementAt(i);
				processElement(ticketElement, collection, i, container, record, builder);
				m_lastTicketElement = collection.getElementAt(i);
			}
		}
	}

	private void renderTicketTableCellMacro(TicketContainerMacro td, 
		DataItem record, StringBuilder builder) {
		// "th" is matched ignoring case; every other name handled here becomes td.
		String tag = "th".equalsIgnoreCase(td.getMacroDefName()) ? "th" : "td";
		builder.append("<");
		builder.append(tag);
		builder.append(" ");

		// An align of "DEFAULT", in any case, is left out so the cell keeps its default alignment.
		if (td.getParam("align") != null
			&& !"DEFAULT".equalsIgnoreCase(td.getParam("align")))
			builder.append(formParam("align", td.getParam("align")));
		if (td.getParam("valign") != null)
			builder.append(formParam("valign", td.getParam("valign")));
		if (td.getParam("bgcolor") != null)
			builder.append(formParam("bgcolor", td.getParam("bgcolor")));
		if (td.getParam("colspan") != null)
			builder.append(formParam("colspan", td.getParam("colspan")));
		if (td.getParam("rowspan") != null)
			builder.append(formParam("rowspan", td.getParam("rowspan")));
		if (td.getParam("width") != null)
			builder.append(formParam("width", td.getParam("width")));
		if (td.getParam("height") != null)
			builder.append(formParam("height", td.getParam("height")));
		if (td.getParam("class") != null)
			builder.append(formParam("class", td.getParam("class")));
		if (td.getParam("style") != null)
			builder.append(formParam("style", td.getParam("style")));

		builder.append(">");
		elementCollectionProccessing(td, record, builder);
		builder.append("</");
		builder.append(tag);
		builder.append(">");
	}

	private void renderTicketTableRowMacro(TicketContainerMacro tr, 
		DataItem record, StringBuilder builder) {
		builder.append("<tr");
		if (tr.getParam("bgcolor") != null)
			builder.append(formParam("bgcolor", tr.getParam("bgcolor")));
		if (tr.getParam("class") != null)
			builder.append(formParam("class", tr.getParam("class")));
		if (tr.getParam("style") != null)
			builder.append(formParam("style", tr.getParam("style")));
		builder.append(">");
		elementCollectionProccessing(tr, record, builder);
		builder.append("</tr>");
	}

	/**
	 * The leading space lets attributes be appended one after another; a null value gives "" and
	 * the value is escaped.
	 */
	private String formParam(String name, String value) {
		if (value == null)
			return "";
		return " " + name + "=\"" + encodeHTML(value) + "\"";
	}

	private void renderTicketTableMacro(TicketContainerMacro table, 
		DataItem record, String id, StringBuilder builder) {
		// The id attribute is written as given, without escaping.
		if (id == null)
			id = "";
		else
			id = "id=\"" + id + "\"";
		builder.append("<table ");
		builder.append(id);
		if (table.getParam("align") != null
			&& !"DEFAULT".equalsIgnoreCase(table.getParam("align")))
			builder.append(formParam("align", table.getParam("align")));
		if (table.getParam("bgcolor") != null)
			builder.append(formParam("bgcolor", table.getParam("bgcolor")));
		// The border parameter is read as a boolean and written as "1" or "0".
		if (table.getParam("border") != null)
			builder.append(formParam("border", table
				.getBooleanParam("border") ? "1" : "0"));
		// A missing or empty cellpadding defaults to "4".
		String cp = table.getParam("cellpadding");
		if (null == cp || "".equals(cp))
			cp = "4";
		builder.append(formParam("cellpadding", cp));
		if (table.getParam("cellspacing") != null)
			builder.append(formParam("cellspacing", table.getParam("cellspacing")));
		if (table.getParam("width") != null)
			builder.append(formParam("width", table.getParam("width")));
		// The class always starts with "tblmacro", followed by the macro's own class when one is
		// set.
		builder.append(formParam("class", "tblmacro " + 
			(table.getParam("class") != null ? table.getParam("class") : "") ));
		if (table.getParam("style") != null)
			builder.append(formParam("style", table.getParam("style")));
		builder.append(">");
		elementCollectionProccessing(table, record, builder);
		builder.append("</table>");
	}

	private void renderTicketCloak(TicketContainerMacro cloak,
		DataItem record, StringBuilder builder) {
		// Same id scheme as getElementId: internal id plus ":" and the record id inside a record.
		String id = cloak.getInternalId();
		if (record != null)
			id += ":" + record.getUniqueId();
		String name = cloak.getParam("name");
		if (name == null)
			name = "";

		// The visible parameter picks the expanded or collapsed classes for both the icon and the
		// content block.
		String iconClassName = 
			cloak.getBooleanParam("visible") ? 
				m_config.CLASS_CLOAK_ICON_EXPANDED() :
				m_config.CLASS_CLOAK_ICON_COLLAPSED();

		String blockClassName = 
			cloak.getBooleanParam("visible") ?
				m_config.CLASS_CLOAK_BLOCK_EXPANDED() :
				m_config.CLASS_CLOAK_BLOCK_COLLAPSED();

		builder.append("<table ");
		builder.append("cellspacing=\"0\" cellpadding=\"0\" onClick=\"");
		// The whole header table is clickable; the config's script gets the id, and the icon cell
		// and content div carry "<id>-icon" and "<id>".
		builder.append(m_config.getCloakOnClick(id));
		builder.append("\">");
		builder.append("<tr>");

		// <td id={id}-icon>
		builder.append("<td class=\"");
		builder.append(iconClassName);

		builder.append("\" id=\"");
		builder.append(id);
		builder.append("-icon");
		builder.append("\"></td>");

		// <td>{name}</td>
		builder.append("<td class=\"");
		builder.append(m_config.CLASS_CLOAK_HEADER());

		builder.append("\">");
		builder.append(clearText(name, null));
		builder.append("</td>");
		builder.append("</tr></table>");

		// <div id={id}> holding the cloaked content
		builder.append("<div id=\"");
		builder.append(id);
		builder.append("\" class=\"");
		builder.append(blockClassName);

		builder.append("\" ");

		builder.append(">");

		elementCollectionProccessing(cloak, record, builder);

		builder.append("</div>");
	}

	/**
	 * Nesting follows indent changes between neighbouring items, using a stack of open tag names.
	 * A drop pops the difference, a rise pushes the difference with the current item's type, and
	 * equal indents change nothing. Indents 1, 2, 1 give
	 * <ul><li>a</li><ul><li>b</li></ul><li>c</li></ul>.
	 */
	private void renderTicketList(TicketList list, DataItem record, StringBuilder builder)
			throws EElementNotFound {
		ArrayList<String> close = new ArrayList<String>();
		for (int i = 0; i < list.getItemCount(); i++) {
			TicketListItem item = list.getItem(i);
			String type = "ul";
			if (item.getType() == 2)
				type = "ol";

			// c means the indent dropped and o that it rose; the first item counts as a rise.
			boolean c = i > 0 ? list.getItem(i - 1).getIndent() > list.getItem(i)
					.getIndent() : false;
			boolean o = i > 0 ? list.getItem(i - 1).getIndent() < list.getItem(i)
					.getIndent() : true;

			if (c) {
				int diff = list.getItem(i - 1).getIndent()
						- list.getItem(i).getIndent();
				for (int j = 0; j < diff; j++) {
					builder.append("</");
					builder.append(close.get(close.size() - 1));
					builder.append(">");
					close.remove(close.size() - 1);
				}
			} else if (o) {
				if (i > 0) {
					int diff = list.getItem(i).getIndent()
							- list.getItem(i - 1).getIndent();
					for (int j = 0; j < diff; j++) {
						builder.append("<");
						builder.append(type);
						builder.append(">");
						close.add(type);
					}
				} else {
					// The first item opens one list per indent level, so an indent of 0 opens
					// none.
					for (int j = 0; j < list.getItem(i).getIndent(); j++) {
						builder.append("<");
						builder.append(type);
						builder.append(">");
						close.add(type);
					}
				}
			}

			builder.append("<li class=\"");
			builder.append(m_config.CLASS_LIST());
			
			builder.append("\">");
			elementCollectionProccessing(item, record, builder);
			builder.append("</li>");
		}

		// Lists still open at the end are closed innermost first.
		for (int i = 1; i <= close.size(); i++) {
			builder.append("</");
			builder.append(close.get(close.size() - i));
			builder.append(">");
		}
	}

	/**
	 * Each cell's border type picks the tag: 2 gives th, 1 a plain td, anything else a td with the
	 * no-border class.
	 */
	private void renderTicketTable(TicketTable table, DataItem record, StringBuilder builder)
			throws EElementNotFound {
		builder.append("<table class=\"" + m_config.CLASS_SIMPLE_TABLE() + "\">");
		for (int rowNum = 0; rowNum < table.getRowsCount(); rowNum++) {
			builder.append("<tr>");
			for (int cellNum = 0; cellNum < table.getRowByNumber(rowNum)
					.getCellsCount(); cellNum++) {
				TicketTableCell cell = table.getRowByNumber(rowNum).getCell(
					cellNum);
				String startTag;
				String endTag;
				if (cell.getBorderType() == 2) {
					startTag = "<th>";
					endTag = "</th>";
				} else if (cell.getBorderType() == 1) {
					startTag = "<td>";
					endTag = "</td>";
				} else {
					startTag = "<td class=\"" + m_config.CLASS_SIMPLE_TABLE_TD_NOBORDER() + "\">";
					endTag ="</td>";
				}

				builder.append(startTag);
				elementCollectionProccessing(cell, record, builder);
				builder.append(endTag);
			}
			builder.append("</tr>");
		}
		builder.append("</table>");

	}

	/**
	 * Returns the same config object, typed as IViewRendererConfig.
	 */
	protected IViewRendererConfig getListener() {
		return m_config;
	}

	/**
	 * Matching is case-insensitive substring search; indices are zero-based, without duplicates,
	 * in the order found. A null word list gives an empty list.
	 */
	private ArrayList<Integer> getCodeSearchLineNrs(String code,
		List<String> searchWords) {
		ArrayList<Integer> lineNrs = new ArrayList<Integer>();
		if (searchWords == null)
			return lineNrs;
		String[] lines = code.split("\n");
		for (String word : searchWords) {
			String wordLower = word.toLowerCase();
			for (int i = 0; i < lines.length; i++) {
				String lineLower = lines[i].toLowerCase();
				if (lineLower.contains(wordLower)) {
					if (!lineNrs.contains(i))
						lineNrs.add(i);
				}
			}
		}
		return lineNrs;
	}

	/**
	 * Escapes the text for HTML and wraps matches of the highlight words in
	 * spans; in a word '*' matches up to the next whitespace, '?' matches any
	 * character and '\' escapes the following one.
	 */
	public String clearText(String text, List<String> highlightWords) {
		// '&' is replaced first, so the entities made for '<' and '>' are not escaped again; a
		// text of a single space becomes &nbsp;.
		text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;");
		if (text.equals(" "))
			text = "&nbsp;";
		if (highlightWords == null) {
			return text;
		}
		for (int i = 0; i < highlightWords.size(); i++) {
			String word = highlightWords.get(i).trim();
			// Trimmed words shorter than three characters are never highlighted.
			if (word.length() >= 3) {
				for (int t = 0; t < text.length(); t++) {
					// Inside the escaped text, '<' can only start span markup inserted by an
					// earlier match, so the scan jumps to that tag's '>'.
					if (text.charAt(t) == '<') {
						t = text.indexOf('>', t);
						continue;
					}
					boolean escaped = false;
					int offset = 0;
					for (int c = 0; (c < word.length())
						&& (t + offset < text.length()); c++) {
						char ch = text.charAt(t + offset);
						if (ch == '<')
							break;
						char w = word.charAt(c);
						// A character counts as escaped when the word character before it is a
						// backslash; the backslash itself is skipped without using up text.
						if (c != 0)
							escaped = word.charAt(c - 1) == '\\';

						if (w != '\\') {
							// An unescaped '*' takes the run from the match start to the next
							// whitespace or '<'. If '*' is the last word character, or the rest of
							// the word appears in that run, the whole run is highlighted. "err*"
							// on "errors here" highlights "errors".
							if ((w == '*' && !escaped)) {
								String str = text.substring(t, 
									indexOfSpaceChar(text, t));
								if (c == word.length() - 1
									|| str.toLowerCase().indexOf(
										word.substring(c + 1)
											.toLowerCase()) > -1) {
									int l = text.length();
									int end = indexOfSpaceChar(text, t);
									text = hightlight(text, t, end, i);
									// Moves t to just past the inserted closing tag, so the scan
									// resumes after the highlighted run.
									t = end + text.length() - l;
									break;
								}
							} else if ((w != ch)
								&& ((w != '?') || escaped)
								&& (w != ch + 32) && (w + 32 != ch)) {
								break;
							}
							// On the last word character, the matched span is wrapped and t is
							// moved by the length of the inserted markup.
							if (c == word.length() - 1) {
								int l = text.length();
								text = hightlight(text, t, t + offset + 1, i);
								t += text.length() - l;
							}
							offset++;
						}
					}
				}
			}
		}
		return text;
	}

	/**
	 * Returns the first space, tab, newline or '<' at or after start, or the text length when
	 * there is none.
	 */
	private int indexOfSpaceChar(String text, int start) {
		for(int i = start; i < text.length(); i++) {
			char ch = text.charAt(i);
			if(ch == ' ')
				return i;
			if(ch == '\t')
				return i;
			if(ch == '\n')
				return i;
			if(ch == '<')
				return i;
		}
		return text.length();
	}

	/**
	 * Wraps [start, end) in a span whose class index is the word index mod 10, so word 11 shares a
	 * class with word 1.
	 */
	private String hightlight(String text, int start, int end, int color) {
		String str = text.substring(0, start)
			+ "<span class=\""+ 
			m_config.CLASS_FOUND(color % 10) 
			+ "\">" + text.substring(start, end) + "</span>"
			+ text.substring(end);
		return str;
	}

	/**
	 * Splits on spaces and ignores runs of them: "ab  cd" gives "ab" and "cd". Each token is
	 * escaped with clearText so it matches the escaped text; a null or empty string gives null.
	 */
	private ArrayList<String> getSearchTokens(String str) {
		if(str != null && str.length() != 0) {
			ArrayList<String> tokenList = new ArrayList<String>();
			int startIndex = 0;
			if(str.charAt(0) == ' ')
				startIndex = -1;
			for(int i = 0; i < str.length(); i++) {
				if(str.charAt(i) != ' ') {
					if(startIndex == -1) 
						startIndex = i;
				}
				if(str.charAt(i)==' ') {
					if(startIndex != -1) {
						tokenList.add(clearText(str.substring(startIndex, i),null));
						startIndex = -1;
					}
				} else if(i + 1 == str.length()) {
					if(startIndex != -1) {
						tokenList.add(clearText(str.substring(startIndex, str.length()),null));
					} else if(str.charAt(i) != ' ') {
						tokenList.add(str.charAt(i) + "");
					}
				}
			}
			return tokenList;
		}
		return null;
	}

	/**
	 * Initialises the deferred items in a fixed order: diagrams with the JSON objects and the
	 * built HTML, then reports, includes and user macros, whose order follows HashMap iteration,
	 * and finally onTicketComplete.
	 */
	protected void ticketCompleted(TicketItem ticket) {
		for (TicketSimpleMacro diag : m_diags)
			m_config.initDiagram(diag, m_jsonObjects, m_builder);
		for (TicketSimpleMacro report : m_reports)
			m_config.initReport(report, m_params);
		for (TicketSimpleMacro report : m_includes)
			m_config.initHtmlInclude(report);
		for (String macroElem : m_userMacros.keySet()) {
			MacroCtx mc = m_userMacros.get(macroElem);
			m_config.initUserMacro(mc.macro, macroElem, mc.dataRecordItem);
		}
		m_config.onTicketComplete(ticket);
	}

	protected void datasetRendered(DatasetItem dataset) {
		String id = dataset.getDefinition().getId();
		// Only datasets with a non-empty id are turned into JSON, stored as "pkdataset:" plus the
		// id so diagrams can look them up.
		if (id != null && !"".equals(id)) {
			JSONGenerator g = new JSONGenerator();
			g.setRenderer(this);
			String json = g.getJSON(dataset);
			m_jsonObjects.put("pkdataset:" + id, json);
		}
	}

	protected void datasetRequestError(DatasetItem dataset, Throwable error) {
		m_config.onDatasetError(dataset, error);
	}

	/**
	 * Returns the field itself, so callers see the renderer's map and any change they make to it.
	 */
	public HashMap<String, String> getJsonObjects() {
		return m_jsonObjects;
	}

	/**
	 * Null gives "". Double quotes are replaced one at a time, then '<' and '>': a"b<c becomes
	 * a&quot;b&lt;c.
	 */
	public static String encodeHTML(String html) {
		if (null == html)
			return "";
		int i = html.indexOf('"');
		while (i > -1) {
			html = html.substring(0, i) + "&quot;"
				+ html.substring(i + 1, html.length());
			i = html.indexOf('"');
		}
		html = html.replaceAll("<", "&lt;");
		html = html.replaceAll(">", "&gt;");
		return html;
	}

}
