/*
 * Post-processes rendered wiki HTML on the server and supplies fixed CSS class names plus mostly
 * empty renderer hooks. The calls must come in a set order. rendererInitialized creates the
 * parser, and renderComplete parses the rendered text into m_nodeList. The dataset, diagram,
 * report, include and macro callbacks then edit that tree, and getContent turns it back into HTML.
 * Edits either replace or extend the children of elements found by their id attribute, or append
 * script tags at the end of the tree. External script files are collected once each in m_scripts.
 */
package com.beldevex.server;

import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.document.elements.macros.def.single.TicketDiagMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.document.render.BaseRendererConfig;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetFieldItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;
import com.beldevex.dom.ConvertParameters;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public abstract class ServerRendererConfig extends BaseRendererConfig{
	
	/**
	 * Created in rendererInitialized and reused for every parse, both the full rendered text and
	 * each HTML fragment inserted later.
	 */
	private Parser m_parser;
	/**
	 * Caches id lookups in m_nodeList. A miss is stored as null, and get also returns null for it,
	 * so that id is searched again on the next call.
	 */
	private HashMap<String, Node> m_nodesCash = new HashMap<String, Node>();
	/**
	 * Set by renderComplete and edited in place by the insert, append and script-adding methods;
	 * getContent serializes it.
	 */
	NodeList m_nodeList;
	/**
	 * Set when any diagram is initialized, even one that later fails validation; it is not reset
	 * here.
	 */
	boolean m_containDiagram = false;
	/**
	 * External script files the page needs, each resource id and file name pair at most once,
	 * checked by isAlreadyIncluded.
	 */
	private List<WebContentFile> m_scripts = new ArrayList<WebContentFile>();
	
	public List<WebContentFile> getScripts() {
		return m_scripts;
	}

	public boolean isContainDiagram() {
		return m_containDiagram;
	}

	@Override
	public String onTicketLink(TicketLink tl) {
		return null;
	}

	@Override
	public void fillImageExtraAttribs(TicketImage image, String type,
			LinkedHashMap<String, String> extraAttribs, LinkedHashMap<String, String> extraCssAttrs) {
	}

	@Override
	public String getFormattedDate(long date, String formatLocalized) {
		return null;
	}

	@Override
	public String getFormattedDateTime(long datetime, String formatLocalized) {
		return null;
	}

	
	@Override
	public String urlEncode(String string) {
		// Input that ServerUrlEncoder reports as already encoded is returned unchanged, so a value
		// produced by an earlier call is not encoded a second time.
		try {
			if(ServerUrlEncoder.isURLEncoded(string))
				return string;
			return ServerUrlEncoder.encode(string,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The checked exception is wrapped because the overridden signature cannot declare it.
			throw new RuntimeException(e); 
		}
	}

	@Override
	public String CLASS_CODE() {
		return "wiki_code";
	}

	@Override
	public String CLASS_FOUND(int index) {
		// The suffix cycles through ten classes: index 13 gives "wiki_found_3". A negative index
		// keeps its sign under Java's %, so -3 gives "wiki_found_-3".
		return "wiki_found_"+index%10;
	}

	@Override
	public String CLASS_IMAGE() {
		return "wiki_image";
	}

	@Override
	public String CLASS_LIST() {
		return "wiki_li";
	}

	@Override
	public String CLASS_QUOTEBODY() {
		return "bqbody";
	}

	@Override
	public String CLASS_QUOTEHEADER() {
		return "bqheader";
	}

	@Override
	public String CLASS_SECTION() {
		return "section";
	}

	@Override
	public String CLASS_SECTIONROW() {
		return "wikisection";
	}

	@Override
	public String CLASS_SECTIONCOLUMN() {
		return "wikicolumn";
	}

	@Override
	public String CLASS_SIMPLE_TABLE() {
		return "simpletable";
	}

	@Override
	public String CLASS_SIMPLE_TABLE_TD_NOBORDER() {
		return "wiki_td_noborder";
	}

	public String CLASS_CLOAK(){
		return "wiki_cloak";
	}

	@Override
	public String CLASS_CLOAK_ICON_COLLAPSED(){
		return "wiki_cloak_icon_collapsed";
	}

	@Override
	public String CLASS_CLOAK_ICON_EXPANDED(){
		return "wiki_cloak_icon_expanded";
	}

	@Override
	public String CLASS_CLOAK_HEADER(){
		return "wiki_cloak_header";
	}

	public String CLASS_CLOAK_INVISIBLE(){
		return "wiki_cloak_invisible";	
	}

	@Override
	public String CLASS_CLOAK_BLOCK_EXPANDED(){
		return "cloak_block";	
	}

	@Override
	public String formatQuoteHeader(String ticketText, String userName) {
		// No separator is inserted: ticketText "A" and userName "B" give "AB wrote".
		return ticketText + userName + " wrote";
	}

	
	@Override
	public String getLinkHrefOnClick(String linkHref) {
		return null;
	}

	@Override
	public String getCloakOnClick(String uniqId) {
		// A null or empty id yields an empty handler. Otherwise "c5" produces
		// changeCloakState('c5').
		if (uniqId==null||"".equals(uniqId))
			return "";
		StringBuilder onClickBuilder = new StringBuilder();
		onClickBuilder.append("changeCloakState('").append(uniqId).append("')");
		return onClickBuilder.toString();
	}
	
	/**
	 * Depends on m_parser from rendererInitialized. Parser errors are rethrown unchecked, which
	 * aborts the calling callback.
	 */
	private NodeList getNodeList(String renderedText){
		try {
			m_parser.setInputHTML(renderedText);
			return m_parser.parse(null);
		} catch (ParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void renderComplete(String renderedText) {
		// Must run before any id-based insert, any script-appending method and getContent, since
		// all of them read m_nodeList.
		m_nodeList = getNodeList(renderedText);
	}

	@Override
	public void rendererInitialized() {
		m_parser = new Parser();
	}

	/**
	 * Checks the cache first and otherwise searches the whole tree. The result, even null, is then
	 * stored.
	 */
	private Node getNodeById(String id) {
		Node el = m_nodesCash.get(id);
		if(el == null){
			el = getElementById(m_nodeList, id);
			m_nodesCash.put(id, el);
		}
		return el;
	}
	
	/**
	 * Adds the parsed fragment after any existing children, creating the child list if the element
	 * has none. An id that is not found is ignored.
	 */
	private void appendById(String id, String html){
		Node el = getNodeById(id);
		if(el != null){
			if(el.getChildren() == null)
				el.setChildren(new NodeList());
			el.getChildren().add(getNodeList(html));
		}
	}

	/**
	 * Replaces all existing children with the fragment. An empty html string therefore empties the
	 * element. An unknown id is ignored.
	 */
	private void insertById(String id, String html){
		Node el = getNodeById(id);
		if(el != null){
			el.setChildren(getNodeList(html));
		}
	}

	protected String getContent() {
		return m_nodeList.toHtml();
	}
	
	/**
	 * Depth-first, pre-order search that returns the first TagNode whose id attribute equals elId.
	 * Only TagNode children are descended into, and elId must not be null because equals is called
	 * on it.
	 */
	private Node getElementById(NodeList nodeList, String elId){
		for (int i = 0; i < nodeList.size(); i++) {
			Node e = nodeList.elementAt(i);
			if(e instanceof TagNode){
				TagNode n = (TagNode)e;
				if(elId.equals(n.getAttribute("id")))
					return n;
				if(n.getChildren() != null){
					Node el = getElementById(e.getChildren(), elId);
					if(el != null)
						return el;
				}
			}
		}
		return null;
	}

	@Override
	public void onNewAfield(AggDatasetFieldItem it,
			DataRecordSetItem recordSet, String text) {
		// Uses the same id scheme as calcDatasetId: internal id "f1" with record set "r7" gives
		// "f1:r7".
		String id = it.getDefinition().getInternalId();
		if (recordSet != null)
			id += ":" + recordSet.getUniqueId();
		// getString returns its key here, so an empty value shows the literal text "EmptyValue"
		// unless a subclass overrides getString.
		if("".equals(text))
			text = getString("EmptyValue");
		insertById(id, text);
	}

	@Override
	public void onTicketComplete(TicketItem ticket) {
	}

	
	/**
	 * Nested datasets get their parent record's unique id appended after ":". This keeps each
	 * repeated child dataset's element id distinct.
	 */
	private String calcDatasetId(DatasetItem dataset){
		String id = dataset.getDefinition().getInternalId();
		if (dataset.getParentRecord() != null) {
			id += ":" + dataset.getParentRecord().getUniqueId();
		}
		return id;
	}
	
	@Override
	public void onNewGroupingSummary(DatasetItem dataset, String text) {
		appendById(calcDatasetId(dataset), text);
	}

	@Override
	public void onNewRow(DatasetItem dataset, String text) {
		appendById(calcDatasetId(dataset), text);
	}

	@Override
	public void onNewDataset(DatasetItem dataset) {
		// Clears the dataset's container, so the rows and summaries appended afterwards by
		// onNewRow and onNewGroupingSummary start from an empty element.
		insertById(calcDatasetId(dataset), "");
	}

	@Override
	public String getString(String id) {
		// Returns the key itself as the display text; subclasses can supply real lookups.
		return id;
	}

	@Override
	public String getString(String pkg, String id) {
		return id;
	}

	@Override
	public String CLASS_CLOAK_BLOCK_COLLAPSED(){
		return "cloak_block_collapsed";
	}
	
	@Override
	public String getAnchorOnClick(String name, String id) {
		return "";
	}

	@Override
	public void setRendererParam(String paramName, String value) {
	}

	@Override
	public void onThisFileAttachmentImage(Long fileId, TicketImage image) {
	}

	/**
	 * Generates script that finds element "pkdiag"+diagramId and passes the data array straight to
	 * $.plot. Options are added as a third argument only when present. For example, diagramId "42"
	 * targets "pkdiag42".
	 */
	private String __initDiagram(String diagramId, String data, String options) {
		StringBuilder sb = new StringBuilder();
		sb.append("var id = \"pkdiag"+diagramId+"\";\n");
		sb.append("var div = document.getElementById(id);\n");
		sb.append("var dd = " + escapeScriptJson(data) + ";\n");
		if (options == null) {
			sb.append("$.plot(div, dd);\n");
		} else {
			sb.append("var oo = " + escapeScriptJson(options) + ";\n");
			sb.append("$.plot(div, dd, oo);\n");
		}
		sb.append("\n");
		return sb.toString();
	}

	// Keeps JSON text from closing the enclosing script element
	private static String escapeScriptJson(String json) {
		// For example, "</script>" inside a JSON string becomes "<\/script>", which JavaScript
		// still reads as the same text.
		return json.replace("</", "<\\/");
	}

	/**
	 * Same as __initDiagram, except the data is a dataset object and only its data member is
	 * plotted.
	 */
	private String __initDiagramDS(String divId, String data, String options) {
		StringBuilder sb = new StringBuilder();
		sb.append("var id = \"pkdiag"+divId+"\";\n");
		sb.append("var div = document.getElementById(id);\n");
		sb.append("var dd = " + escapeScriptJson(data) + ";\n");
		if (options == null) {
			sb.append("$.plot(div, dd.data);\n");
		} else {
			sb.append("var oo = " + escapeScriptJson(options) + ";\n");
			sb.append("$.plot(div, dd.data, oo);\n");
		}
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public void initDiagram(TicketSimpleMacro diag,
			Map<String, String> jsonObjects, StringBuilder sbLoadJs) {
		m_containDiagram = true;

		{
			// $.plot and the other generated scripts rely on jQuery, which is queued at most once
			// per config.
			WebContentFile jquery = new WebContentFile("com.evtanix.webcontent.jquery.JQueryWebContent", "jquery.min.js");
			if(!isAlreadyIncluded(jquery))
				m_scripts.add(jquery);
		}
		
		// The element id comes from the macro's hashCode. The error path below writes into that
		// same "pkdiag"+divId element.
		String divId = String.valueOf(diag.hashCode());
		String data = (String) diag.getParams().get(TicketDiagMacroDef.DATA);
		String options = (String) diag.getParams().get(TicketDiagMacroDef.OPTIONS);
		try {
			// The options parameter may name an entry in jsonObjects, whose JSON text then
			// replaces it. Options are only checked for parsing, not for their JSON type.
			if (jsonObjects.containsKey(options))
				options = jsonObjects.get(options);
			if (options != null) {
				try {
					JSONParser parser = new JSONParser(new StringReader(options));
					parser.nextValue();
				} catch (Throwable e) {
					throw new RuntimeException("Unable to parse JSON: " + options);
				}
				
			}
			
			// A data name with a "pkdataset:" entry selects the dataset path. For example, data
			// "sales" looks up "pkdataset:sales", which must be a non-empty JSON object.
			if (jsonObjects.containsKey("pkdataset:"+data)) {
				String ds = jsonObjects.get("pkdataset:"+data);
				try {
					JSONParser parser = new JSONParser(new StringReader(ds));
					JSONValue v = parser.nextValue();
					if (!v.isObject()) {
						throw new RuntimeException("Dataset JSON is not an object");
					}
				} catch (Throwable e) {
					throw new RuntimeException("Unable to parse JSON: " + ds);
				}
				// Compared literally, so "{}" is rejected but "{ }" is not.
				if ("{}".equals(ds))
					throw new RuntimeException("Empty data");
				ScriptTag s = new ScriptTag();
				s.setLanguage("javascript");
				s.setScriptCode(__initDiagramDS(divId, ds, options));
				TagNode tn = new TagNode();
				// An explicit end tag makes toHtml write a closing tag for the script element.
				tn.setText("</SCRIPT>");
				s.setEndTag(tn);
				m_nodeList.add(s);
			} else {
				// Otherwise data is either a key into jsonObjects or literal JSON text, and it
				// must parse as an array.
				if (jsonObjects.containsKey(data))
					data = jsonObjects.get(data);
				try {
					JSONParser parser = new JSONParser(new StringReader(data));
					JSONValue v = parser.nextValue();
					if (!v.isArray()) {
						throw new RuntimeException("JSON data is not an array");
					}
				} catch (Throwable e) {
					throw new RuntimeException("Unable to parse JSON: " + data);
				}
				if (data == null) {
					data = "[]";
				}
				
				ScriptTag s = new ScriptTag();
				s.setScriptCode(__initDiagram(divId, data, options));
				s.setLanguage("javascript");
				TagNode tn = new TagNode();
				tn.setText("</SCRIPT>");
				s.setEndTag(tn);
				m_nodeList.add(s);
			}
		} catch (Throwable e) {
			insertById("pkdiag"+divId, "<span style=\"color:red\">Error: " + escapeHtml(e.getMessage()) + "</span>");
		}
	
	}

	@Override
	public void onDatasetError(DatasetItem dataset, Throwable e) {
		String id = calcDatasetId(dataset);
		// The error is written only when the dataset's element exists in the tree.
		if (getNodeById(id) != null)
			insertById(id, "<span style=\"color:red\">Error: " + escapeHtml(e.getMessage()) + "</span>");
	}

	// Error texts may carry user-supplied data, so they are escaped before being inserted as HTML
	private static String escapeHtml(String text) {
		// Null passes through as null. The callers' string concatenation then shows "Error: null".
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void initReport(TicketSimpleMacro diag, ConvertParameters cp) {
		// A "fileid" macro parameter takes precedence over the document's file id from
		// ConvertParameters. This method and getReportLinkHref resolve it the same way.
		String fileId = diag.getParam("fileid");
		if (fileId == null) {
			fileId = cp.getFileId().toString();
		}
		
		// Same hashCode-based id scheme as diagrams; insertById fills this element with the
		// iframe.
		String elementId = "pkreport"+diag.hashCode();
		
		StringBuilder iframe = new StringBuilder();
		iframe.append("<iframe src=\"");
		
		StringBuilder params = new StringBuilder();
		// Each value is URL-encoded. A missing parameter becomes the text "null" through
		// String.valueOf, so a macro without "params" sends "par=null".
		params.append("id="); params.append(URLEncoder.encode(String.valueOf(diag.getParam("id")), StandardCharsets.UTF_8));
		params.append("&fid="); params.append(URLEncoder.encode(fileId, StandardCharsets.UTF_8));
		params.append("&par="); params.append(URLEncoder.encode(String.valueOf(diag.getParam("params")), StandardCharsets.UTF_8));
		
		// The link is HTML-escaped because it sits inside a double-quoted attribute; for example,
		// "&" becomes "&amp;".
		iframe.append(escapeHtml(cp.getServiceLink("report", params.toString())));
		iframe.append("\"");
		
		iframe.append(" style=\"");

		// Width and height are copied into the style attribute only when given, each HTML-escaped.
		if(null != diag.getParam("width")){
			iframe.append("width:");
			iframe.append(escapeHtml(diag.getParam("width")));
			iframe.append(";");
		}
		if(null != diag.getParam("height")){
			iframe.append("height:");
			iframe.append(escapeHtml(diag.getParam("height")));
			iframe.append(";");
		}
		iframe.append("\"");
		
		iframe.append(">");
		iframe.append("</iframe>");

		insertById(elementId, iframe.toString());
	}

	@Override
	public String getReportLinkHref(TicketSimpleMacro diag, ConvertParameters cp) {
		String fileId = diag.getParam("fileid");
		if (fileId == null) {
			fileId = cp.getFileId().toString();
		}
		
		StringBuilder params = new StringBuilder();
		// Unlike initReport, id and fid are appended as they are and only par is encoded here. The
		// whole link then goes through urlEncode.
		params.append("id="); params.append(diag.getParam("id"));
		params.append("&fid="); params.append(fileId);
		params.append("&par="); params.append(URLEncoder.encode(String.valueOf(diag.getParam("params")), StandardCharsets.UTF_8));

		return urlEncode(cp.getServiceLink("report", params.toString()));
	}

	@Override
	public void initHtmlInclude(TicketSimpleMacro macro) {
		{
			WebContentFile jquery = new WebContentFile("com.evtanix.webcontent.jquery.JQueryWebContent", "jquery.min.js");
			if(!isAlreadyIncluded(jquery))
				m_scripts.add(jquery);
		}
		String url = macro.getParam("url");
		
		{
			// The session id is added as a query parameter, joined with "&" when the url already
			// has "?". For example, "a?b=1" becomes "a?b=1&sid=X".
			boolean addSid = macro.getBooleanParam("sid");
			if (addSid) {
				String sid = urlEncode(getSessionId());
				url = url + (url.contains("?") ? "&sid=" + sid : "?sid=" + sid);
			}
		}
		
		String id = "htmlInclude" + String.valueOf(macro.hashCode());
		StringBuilder scriptBody = new StringBuilder();
		
		// The generated script fetches the url with $.get and sets the response as the HTML of
		// element "htmlInclude"+hashCode.
		scriptBody.append("$.get(\"" + urlEncode(url) + "\", function(data){");
		scriptBody.append("$(\"#" + id + "\").html(data);");
		scriptBody.append("});");
		
		m_nodeList.add(createScriptNode(scriptBody.toString()));
	}

	private boolean isAlreadyIncluded(WebContentFile file) {
		// Both resource id and file name must match for a file to count as already included.
		for (WebContentFile f: m_scripts) {
			if (f.getResourceId().equals(file.getResourceId()) && f.getFileName().equals(file.getFileName()))
				return true;
		}
		return false;
	}

	/**
	 * Builds a JavaScript object literal from the record's fields, with keys and values as escaped
	 * strings. Null items are skipped, and a null record gives "{}". n counts emitted pairs so
	 * that commas go only between them.
	 */
	private String getDataFieldsCode(DatasetRecordItem recordSet) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int n =0;
		if (recordSet != null) {
			for (String fieldName: recordSet.getItems().keySet()) {
				DatasetFieldItem item = (DatasetFieldItem) recordSet.getItems().get(fieldName);
				if (item != null) {
					if (n > 0)
						sb.append(", ");
					sb.append(PkJsonUtils.escapeString(fieldName, true));
					sb.append(":");
					sb.append(PkJsonUtils.escapeString(item.getData().getAsString(), true));
					n++;
				}
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Only parameters that have a value are emitted, in the order of the definition's parameter
	 * list. The result is an object literal such as {"a":"1", "b":"2"}.
	 */
	private String getParamsCode(ITicketMacro macro, ITicketMacroDef macroDef) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int n =0;
		for (TicketMacroParamDef pdef: macroDef.getParamDefs()) {
			String name = pdef.getName();
			String value = macro.getParam(name);
			if (value != null) {
				if (n > 0)
					sb.append(", ");
				sb.append(PkJsonUtils.escapeString(name, true));
				sb.append(":");
				sb.append(PkJsonUtils.escapeString(value, true));
				n++;
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Shared by the include and user-macro paths. The explicit end tag makes toHtml write a
	 * closing tag.
	 */
	private ScriptTag createScriptNode(String scriptBody) {
		ScriptTag s = new ScriptTag();
		s.setLanguage("javascript");
		s.setScriptCode(scriptBody);
		TagNode tn = new TagNode();
		tn.setText("</SCRIPT>");
		s.setEndTag(tn);
		return s;
	}
	
	/**
	 * Emits the global initPkMacro function. It looks up PKMacros[mname] and calls its render
	 * function with a context object, or writes a red error into the target element. Scripts run
	 * in tree order, so this must be appended before any initPkMacro call.
	 */
	private void includeInitMacroScript() {
		StringBuilder sb = new StringBuilder();
		sb.append("function initPkMacro(id, mname, params, dataFields, renderMode, sid) {\n");
		sb.append("\tvar macroJs = PKMacros[mname];\n");
		sb.append("\tif (macroJs) {\n");
		sb.append("\t\tif (macroJs.render) {\n");
		sb.append("\t\t\tvar context = new Object();\n");
		sb.append("\t\t\tcontext.parentElement = document.getElementById(id);\n");
		sb.append("\t\t\tcontext.params = params;\n");
		sb.append("\t\t\tcontext.dataFields = dataFields;\n");
		sb.append("\t\t\tcontext.renderMode = renderMode;\n");
		sb.append("\t\t\tcontext.sid = sid;\n");
		sb.append("\t\t\tmacroJs.render(context);\n");
		sb.append("\t\t} else {\n");
		sb.append("\t\t\tdocument.getElementById(id).innerHTML = '<span style=\"color:red\">Error: macro render function not defined</span>';\n");
		sb.append("\t\t}\n");
		sb.append("\t} else {\n");
		sb.append("\t\tdocument.getElementById(id).innerHTML = '<span style=\"color:red\">Error: no macro JS declaration found</span>';\n");
		sb.append("\t}");
		sb.append("}");
		
		m_nodeList.add(createScriptNode(sb.toString()));
	}
	
	/**
	 * Ensures initPkMacro is emitted at most once per config instance.
	 */
	boolean bInitMacroIncluded = false;
	
	@Override
	public void initUserMacro(ITicketMacro macro, String elementId,
			DatasetRecordItem datasetRecordItem) {
		ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
		// Macros whose definition is not a PKMacroDef produce no script.
		if (def instanceof PKMacroDef) {
			PKMacroDef md = (PKMacroDef)def;
			if (!bInitMacroIncluded) {
				includeInitMacroScript();
				bInitMacroIncluded = true;
			}
			
			// Each JS file the macro requires is queued once, shared with files queued by other
			// macros.
			for (WebContentFile file: md.getRequireJsFiles()) {
				if (!isAlreadyIncluded(file)) {
					m_scripts.add(file);
				}
			}
			// The argument order must match initPkMacro(id, mname, params, dataFields, renderMode,
			// sid).
			StringBuilder scriptBody = new StringBuilder();
			scriptBody.append("initPkMacro(\"");
			scriptBody.append(elementId);
			scriptBody.append("\", \"");
			scriptBody.append(macro.getMacroDefName());
			scriptBody.append("\", ");
			scriptBody.append(getParamsCode(macro, def));
			scriptBody.append(", ");
			scriptBody.append(getDataFieldsCode(datasetRecordItem));
			scriptBody.append(", ");
			scriptBody.append(getRenderMode());
			scriptBody.append(", \"");
			scriptBody.append(getSessionId());
			scriptBody.append("\"");
			scriptBody.append(");");
			m_nodeList.add(createScriptNode(scriptBody.toString()));
		}
	}
	
	/**
	 * Passed to the client script as renderMode; subclasses can override it.
	 */
	protected int getRenderMode() {
		return 1;
	}

	/**
	 * Supplied by subclasses. It is used for the optional sid parameter of HTML includes and the
	 * sid argument of user macros.
	 */
	@Override
	abstract public String getSessionId();

}
