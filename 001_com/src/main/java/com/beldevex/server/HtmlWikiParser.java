/*
 * Converts an HTML fragment into wiki markup by walking the node tree that the htmlparser library
 * builds and appending the result to one output buffer. handleNodeList picks the nodes to convert
 * and passes each to handleTagNode, which recurses into children and calls helpers for links,
 * images, tables, lists, spans and text. Inline styles go through handleEffectTag: it keeps the
 * text written before a styled run on a stack and later joins that text, the run and its markers.
 * Code and json mode, list depth and type, complex-table mode, open font tags and the quote
 * separator live in fields shared by all calls on one instance, and parse resets only the output
 * buffer.
 */
package com.beldevex.server;

import com.beldevex.document.elements.TicketImage;
import com.beldevex.dom.TfStringBuffer;
import com.beldevex.misc.AttachmentInfo;
import com.beldevex.misc.HtmlImageParser;
import com.beldevex.misc.IWikiUrlResolver;
import com.beldevex.wiki.StringReader;
import com.beldevex.wiki.WikiMacroDef;
import com.beldevex.wiki.WikiParserUtils;
import com.beldevex.wiki.WikiTags;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.tags.DefinitionList;
import org.htmlparser.tags.DefinitionListBullet;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.FrameTag;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.tags.ObjectTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.ProcessingInstructionTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.Span;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableHeader;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlWikiParser {

	/**
	 * Below 1 selects ':' between a macro name and its parameters, as in "{align:left}"; 1 and
	 * above selects a space.
	 */
	private int m_syntaxVersion;

	private Parser m_parser;

	/**
	 * Output buffer. While a style run is open it holds only that run's text, and the text before
	 * the run waits on m_tmp.
	 */
	private TfStringBuffer m_wiki;

	/**
	 * Text written before each open style run, innermost on top; its size is the nesting depth of
	 * open runs.
	 */
	private Stack<TfStringBuffer> m_tmp;

	/**
	 * Parallel to m_tmp: true when the run had to use the "{*}" form because of the character
	 * before it.
	 */
	private Stack<Boolean> m_lastTagsWrapped;

	/**
	 * Separator written before the next quote field: ':' or space first, then '|' (version 0) or
	 * space after a name or date field.
	 */
	private char m_sep;

	/**
	 * Flipped by each PRE node. While set, text is copied without link detection or escaping, and
	 * line breaks are kept.
	 */
	private boolean m_insideCode;

	/**
	 * Set by a PRE with lang="json", so that the next PRE writes a closing "{json}" rather than
	 * "{code}".
	 */
	private boolean m_insideJson;

	/**
	 * Tag name of the most recent list; only "ol" changes the bullet character.
	 */
	private String m_listType;

	/**
	 * Nesting depth of lists; each bullet repeats its marker this many times.
	 */
	private int m_listIndent = 0;

	private IWikiUrlResolver m_urlResolver;

	protected HtmlWikiParser(IWikiUrlResolver urlResolver) {
		this(urlResolver, 0);
	}

	public HtmlWikiParser(IWikiUrlResolver urlResolver, int syntaxVersion) {
		m_urlResolver = urlResolver;
		m_parser = new Parser();
		m_lastTagsWrapped = new Stack<Boolean>();
		m_tmp = new Stack<TfStringBuffer>();
		m_syntaxVersion = syntaxVersion;
		// Version 0 starts quote fields with ':', as in "{quote:name=...", and later versions
		// start them with a space.
		m_sep = m_syntaxVersion < 1 ? ':' : ' ';
	}

	/**
	 * Only m_wiki is recreated here, so the flags and stacks carry over from any earlier call on
	 * this instance.
	 */
	public String parse(String html) throws ParserException {
		m_parser.setInputHTML(html);
		m_wiki = new TfStringBuffer();
		NodeList nodes = m_parser.parse(null);
		handleNodeList(nodes);
		// The EOF mark has to be set before the final empty append. That append fires any pending
		// end-of-style listener, which reads isEof to choose bare markers for a run that closes
		// the document.
		m_wiki.setEof();
		m_wiki.append("");
		return m_wiki.getBuffer().toString();
	}

	/**
	 * Outside code, line breaks become spaces and runs of spaces shrink to one. Inside code, CRLF
	 * becomes LF. With doEscapeUrl the text is also escaped as a link or image body.
	 */
	private String clearHTML(String html, boolean doEscapeUrl) {
		if (!m_insideCode) {
			html = html.replaceAll("\r\n", "");
			html = html.replaceAll("\n", " ");
			// i stays in place after a removal so that longer runs collapse fully: "a   b" loses
			// one space per pass and becomes "a b".
			for (int i = html.indexOf(' '); i > -1 && i + 1 < html.length(); i = html.indexOf(' ', i)) {
				if (html.charAt(i + 1) == ' ') {
					html = html.substring(0, i) + html.substring(i + 1);
				} else {
					i++;
				}
			}
		} else {
			html = html.replaceAll("\r\n", "\n");
		}
		// &amp; is decoded last, so "&amp;lt;" yields "&lt;" and not "<".
		html = html.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
		if (doEscapeUrl) {
			html = WikiParserUtils.escapeLinkOrImageBody(html, false);
		}
		return html;
	}
	
	/**
	 * Set while converting a table that uses the {table}/{tr}/{td} macro form, so that nested rows
	 * and cells use that form too.
	 */
	boolean m_insideComplexTable;
	
	private void handleComplexTable(NodeList list) {
		// Only the call that set the flag clears it. An inner complex table therefore leaves the
		// outer one in macro mode, and the finally block also clears it on an exception.
		boolean bReset = !m_insideComplexTable;
		m_insideComplexTable = true;
		try {
			handleNodeList(list);
		}finally {
			if ( bReset )
				m_insideComplexTable = false;
		}
	}
	
	/**
	 * Searches the subtree depth first and returns true on the first PRE or block-level node
	 * found, such as a paragraph, list, nested table or heading.
	 */
	private boolean hasComplexNodes(NodeList nodes) {
		if (nodes == null)
			return false;
		
		for(int i = 0; i<nodes.size(); i++) 
		{
			Node node = nodes.elementAt(i);
			if (node instanceof TagNode){
				TagNode tn = (TagNode)node;
				if ("PRE".equalsIgnoreCase(tn.getTagName())) { 
					return true;
				}
			}
			
			if ( doNotInsertNNAfterElement(node))
				return true;
			
			if (hasComplexNodes(node.getChildren()))
				return true;
		}
		return false;
	}
	
	
	/**
	 * A table counts as complex when any data cell holds a PRE or block-level node. Header cells
	 * are not checked because getColumns returns only data cells.
	 */
	private boolean isTableComplex(TableTag table) {

		for(TableRow row : table.getRows()) {
			for(TableColumn col : row.getColumns()) {
				if (hasComplexNodes(col.getChildren()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Style, script, title and meta nodes are dropped together with their content. PRE nodes are
	 * handled here, and every other node goes to handleTagNode.
	 */
	private void handleNodeList(NodeList list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Node element = list.elementAt(i);
				if (!(element instanceof StyleTag) && !(element instanceof ScriptTag) && !(element instanceof TitleTag)
						&& !(element instanceof MetaTag)) {
					if (element instanceof TagNode) {
						TagNode tn = (TagNode) element;
						// No children are converted here. The opening PRE writes the macro start
						// and the next PRE node writes the bare closing macro, since m_insideCode
						// is true by then.
						if ("PRE".equalsIgnoreCase(tn.getTagName())) {
							String lang = tn.getAttribute("lang");
							// Handle json language
							if ("json".equalsIgnoreCase(lang)) {
								m_insideJson = true;
								m_wiki.append("{json");
								// Parameters are written only when opening, for example
								// {json:name="x"}. The title is written as given, so a missing
								// title becomes name="null".
								if (!m_insideCode) {
									m_wiki.append(":name=\"" + tn.getAttribute("title") + "\"");
								}
								m_wiki.append("}");
							} else {
								// Handle other source code blocks
								if (m_insideJson) {
									m_wiki.append("{json");
								} else {
									m_wiki.append("{code");
								}
								m_insideJson = false;
								if (!m_insideCode) {
									// A block without a lang attribute opens as
									// {code:lang="java"}.
									if (lang != null) {
										m_wiki.append(":lang=\"" + tn.getAttribute("lang") + "\"");
									} else {
										m_wiki.append(":lang=\"java\"");
									}
								}
								m_wiki.append("}");
							}
							m_insideCode = !m_insideCode;
						} else handleTagNode(element, i, list);
					} else {
						handleTagNode(element, i, list);
					}
				}
			}
		}
	}

	/**
	 * Writes an opening {align ...} macro and returns true so the caller can write the closing
	 * {align}. The align attribute wins over a style text-align. Any value other than center or
	 * right becomes left, so align="justify" gives "{align:left}" in version 0.
	 */
	private boolean acceptAlign(CompositeTag tag) {

		String align = tag.getAttribute("align");
		String style = tag.getAttribute("style");

		if (align != null) {
			if (!("center".equalsIgnoreCase(align) || "right".equalsIgnoreCase(align)))
				align = "left";
			
			m_wiki.append("{");
			m_wiki.append("align");
			m_wiki.append(m_syntaxVersion < 1 ? ":" : " ");
			m_wiki.append(align.toLowerCase());
			m_wiki.append("}");
			return true;
		} else if (style != null) {
			
			String[] props = style.split(";");
			for(int j=0; j<props.length;j++) {
				String[] prop = props[j].split(":");
				if (prop.length == 2 && prop[0].trim().equalsIgnoreCase("text-align")) {
					String _align = prop[1].trim();
					if (!("center".equalsIgnoreCase(_align) || "right".equalsIgnoreCase(_align)))
						_align = "left";
					m_wiki.append("{");
					m_wiki.append("align");
					m_wiki.append(m_syntaxVersion < 1 ? ":" : " ");
					m_wiki.append(_align.toLowerCase());
					m_wiki.append("}");
					return true;
				}
			}
		}

		return false;
	}

	private void closeAlign() {
		m_wiki.append("{align}");
	}

	/**
	 * Resolves the target in order: attachment by file id ("$id"), attachment by parent and name
	 * ("parent^name"), static file link ("$id"), and plain URL. The caption comes first, followed
	 * by '|', when it adds something.
	 */
	private void handleLinkNode(LinkTag lt) {
		m_wiki.append("[");

		// The _pk_orig_href attribute, when present, takes the place of the href.
		String url = lt.getAttribute("_pk_orig_href");
		String urlEncoding = lt.getAttribute("_pk_ue");
		if (null == url)
			url = lt.getLink();

		AttachmentInfo info = m_urlResolver.parseArrachmentURL(url);
		Long id = m_urlResolver.parseStaticLinkFileId(url);
		String caption = "";
		// When a link wraps an image, the image markup is built in a separate buffer and used as
		// the caption, giving "[!img.png!|target]".
		if (lt.getChildCount() > 0 && lt.getFirstChild() instanceof ImageTag) {
			// handle image that has a link
			ImageTag image = (ImageTag) lt.getFirstChild();
			TfStringBuffer buffer = new TfStringBuffer();
			handleImageNode(image, buffer);
			caption = buffer.getBuffer().toString();
		} else {
			caption = lt.getLinkText();
			if (caption == null)
				caption = "";
		}
		if (info != null) {
			if (info.getFileId() != null) {
				Long innerLinkFileId = m_urlResolver.parseStaticLinkFileId(lt.getLinkText());
				// The caption is left out when the link text resolves to the same static file id
				// as the target, so the bare "[$12]" is written.
				if (innerLinkFileId == null || !id.equals(innerLinkFileId)) {
					m_wiki.append(clearHTML(caption, true).trim() + "|");
				}
				m_wiki.append("$");
				m_wiki.append(info.getFileId().toString());
			} else if (info.getParentFileId() != null && info.getAttachmentName() != null) {
				// The caption is left out when it repeats the URL, or when it equals the
				// attachment name of an attachment with parent 0.
				if (!(url.equals(caption) || (info.getParentFileId() == 0 && caption.equals(info.getAttachmentName())))) {
					m_wiki.append(clearHTML(caption, true).trim() + "|");
				}
				try {
					// Parent id 0 is left out, so the target becomes "^name".
					if (info.getParentFileId() != 0) {
						m_wiki.append(info.getParentFileId().toString());
					}
					m_wiki.append("^");
					m_wiki.append(WikiParserUtils.wikiEscape(URLDecoder.decode(info.getAttachmentName(), "UTF-8")));
				} catch (UnsupportedEncodingException e) {throw new RuntimeException(e);}
			}
		} else if (id != null) {
			Long innerLinkFileId = m_urlResolver.parseStaticLinkFileId(lt.getLinkText());
			if (innerLinkFileId == null || !id.equals(innerLinkFileId)) {
				m_wiki.append(clearHTML(caption, true).trim() + "|");
			}
			m_wiki.append("$");
			m_wiki.append(id.toString());
		} else {
			// Plain URL. It is decoded with the charset from _pk_ue when given; caption and URL
			// are then cleared and escaped, and an empty caption, or one equal to the URL, is
			// dropped.
			try {
				if (urlEncoding != null)
					url = URLDecoder.decode(url, urlEncoding);
				caption = clearHTML(caption, true).trim();
				url = clearHTML(url, true);
				if (caption != null && !caption.equals(url) && !"".equals(caption)) {
					m_wiki.append(caption + "|");
				}
				m_wiki.append(url);
			} catch (UnsupportedEncodingException e) {throw new RuntimeException(e);}
		}
		m_wiki.append("]");
	}

	/**
	 * Writes "!target|options!" to the given buffer. The first option follows '|' and later ones
	 * follow ','. For example, src="a.png" width="10" alt="x" gives "!a.png|width=10,alt=x!".
	 */
	private void handleImageNode(ImageTag it, TfStringBuffer buffer) {
		String url = it.getAttribute("_pk_orig_src");
		String encoding = it.getAttribute("_pk_ue");
		if (null == url)
			url = it.getImageURL();
		url = getWikiLinkBody(url, encoding, true);
		buffer.append('!' + url);
		// n counts the options written so far, and sep switches to ',' once one has been written.
		char sep = '|';
		int n = 0;
		String style = it.getAttribute("style");
		TicketImage tmpImg = new TicketImage();
		if (style != null) {
			StringBuilder styleParsed = new StringBuilder();
			// Style options come first. They also fill tmpImg, whose zero border, width or height
			// lets the matching HTML attributes below apply.
			HtmlImageParser.parseImageStyle(style, styleParsed, tmpImg);
			if (styleParsed.length() > 0) {
				buffer.append(sep + styleParsed.toString());
				n++;
			}
		}
		String border = it.getAttribute("border");
		if (border != null &&
				tmpImg.getBorder() == 0 &&
				!"0".equals(border)) {
			if (n > 0) {
				sep = ',';
			}
			buffer.append(sep+"border="+it.getAttribute("border"));
			n++;
		}
		if (it.getAttribute("width") != null && tmpImg.getWidth() == 0) {
			if (n > 0) {
				sep = ',';
			}
			buffer.append(sep+"width="+it.getAttribute("width"));
			n++;
		}
		if (it.getAttribute("height") != null && tmpImg.getHeight() == 0) {
			if (n > 0) {
				sep = ',';
			}
			buffer.append(sep+"height="+it.getAttribute("height"));
			n++;
		}
		if (it.getAttribute("alt") != null) {
			if (n > 0) {
				sep = ',';
			}
			buffer.append(sep+"alt="+WikiParserUtils.wikiEscape(it.getAttribute("alt")));
			n++;
		}
		if (it.getAttribute("title") != null) {
			if (n > 0) {
				sep = ',';
			}
			buffer.append(sep+"title="+WikiParserUtils.wikiEscape(it.getAttribute("title")));
			n++;
		}
		buffer.append("!");
	}

	private boolean isTextEndingWithNL(Node node) {
		if (node instanceof TextNode) {
			TextNode t = (TextNode) node;
			String text = t.getText();
			if (text != null && text.endsWith("\n")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Block-level nodes. A paragraph after one of these gets no blank line before it, and a table
	 * cell holding one makes the table complex.
	 */
	private boolean doNotInsertNNAfterElement(Node node) {
		return node instanceof ParagraphTag || node instanceof BulletList || node instanceof FormTag
				|| node instanceof FrameTag || node instanceof HeadingTag || node instanceof ObjectTag
				|| node instanceof ScriptTag || node instanceof TableTag || node instanceof DefinitionList
				|| node instanceof StyleTag || node instanceof ProcessingInstructionTag || node instanceof RemarkNode;
	}

	/**
	 * Matches <b><br></b> and the same pattern for the other style tags: the next node is a BR and
	 * the one after is the matching end tag. isEmptyParagraph calls it only when the paragraph has
	 * exactly three children.
	 */
	private boolean skipEmptyStyleTag(TagNode tn, NodeList list, int index) {
		// Check for empty style tags like <tag><br></tag>, and skip them
		if ((isTagNodeBold(tn) || isTagNodeItalic(tn) || isTagNodeStrike(tn) || isTagNodeSubscript(tn)
				|| isTagNodeSuperscript(tn) || isTagNodeUnderline(tn))
				&& list.elementAt(index + 1) instanceof TagNode && list.elementAt(index + 2) instanceof TagNode) {
			TagNode tn1 = (TagNode) list.elementAt(index + 1);
			TagNode tn2 = (TagNode) list.elementAt(index + 2);
			if ("br".equalsIgnoreCase(tn1.getTagName()) && tn.getTagName().equalsIgnoreCase(tn2.getTagName())
					&& tn2.isEndTag()) {
				return true;
			}
		}
		return false;
	}

	private boolean isTagNodeBold(TagNode tn) {
		return tn.getTagName().equalsIgnoreCase("B") || tn.getTagName().equalsIgnoreCase("STRONG");
	}

	private boolean isTagNodeStrike(TagNode tn) {
		return tn.getTagName().equalsIgnoreCase("DEL") || tn.getTagName().equalsIgnoreCase("STRIKE")
				|| tn.getTagName().equalsIgnoreCase("S");
	}

	private boolean isTagNodeItalic(TagNode tn) {
		return tn.getTagName().equalsIgnoreCase("EM") || tn.getTagName().equalsIgnoreCase("I");
	}

	private boolean isTagNodeUnderline(TagNode tn) {
		return tn.getTagName().equalsIgnoreCase("U");
	}

	private boolean isTagNodeSuperscript(TagNode tn) {
		return tn.getTagName().equalsIgnoreCase("SUP");
	}

	private boolean isTagNodeSubscript(TagNode tn) {
		return tn.getTagName().equalsIgnoreCase("SUB");
	}

	/**
	 * Open FONT start tags. A FONT end tag pops its start tag to learn whether a {color} macro was
	 * opened.
	 */
	Stack<TagNode> m_colorNodes = new Stack<TagNode>();
	

	/**
	 * Outside code, each node type maps to its wiki form; unknown tags pass their children
	 * through. Inside code, only text and line breaks are converted and other tags are walked
	 * through.
	 */
	private void handleTagNode(Node element, int i, NodeList list) {
		if (!m_insideCode) {
			if (element instanceof DefinitionList) {
				addNewLine(true);
				DefinitionList bl = (DefinitionList) element;
				handleNodeList(bl.getChildren());
			} else if (element instanceof DefinitionListBullet){
				DefinitionListBullet b = (DefinitionListBullet) element;
				
				String style = b.getAttribute("style");
				
				// An open style run empties m_wiki, so an empty buffer alone does not mean nothing
				// was written yet. A newline is added when text exists and the buffer does not
				// already end with one.
				if ((m_wiki.getBuffer().length() > 0 || m_lastTagsWrapped.size() != 0)
						&& !isLastCharsEqual("\n")) {
					m_wiki.append("\n");
				}
				handleStyleTags(style, false);
				
				handleNodeList(b.getChildren());
				
				handleStyleTags(style, true);
				addNewLine(false);				
			} else if (element instanceof BulletList) {
				addNewLine(true);
				BulletList bl = (BulletList) element;
				// Entering a list deepens the indent. m_listType is set to this list's tag, and
				// leaving a nested list does not restore it.
				m_listType = bl.getTagName();
				m_listIndent++;
				handleNodeList(bl.getChildren());
				m_listIndent--;
			} else if (element instanceof Bullet) {
				Bullet b = (Bullet) element;
				
				String style = b.getAttribute("style");
				
				// A numbered list uses '#'. Otherwise a bullet with class listType3 uses '-', and
				// any other bullet uses '*'.
				char type = '*';
				
				if ("ol".equalsIgnoreCase(m_listType)){
					type = '#';
				} else {
					String listClass = b.getAttribute("class");
					if ("listType3".equals(listClass)) {
						type = '-';
					}
				}
				if ((m_wiki.getBuffer().length() > 0 || m_lastTagsWrapped.size() != 0)
						&& !isLastCharsEqual("\n")) {
					m_wiki.append("\n");
				}
				// The marker repeats once per list level: an item two levels deep in unordered
				// lists starts with "** ".
				for (int j = 0; j < m_listIndent; j++) {
					m_wiki.append(type + "");
				}
				m_wiki.append(" ");
				
				handleStyleTags(style, false);
				
				handleNodeList(b.getChildren());
				
				handleStyleTags(style, true);
				addNewLine(false);
			} else if (element instanceof HeadingTag) {
				addNewLine(true);
				HeadingTag ht = (HeadingTag) element;
				// The digit in the tag name picks the header markup: H3 uses TICKET_HEADER[2].
				m_wiki.append(WikiTags.TICKET_HEADER[Integer.parseInt(ht.getTagName().charAt(1) + "") - 1]);
				handleNodeList(ht.getChildren());
				addNewLine(false);
			} else if (element instanceof ImageTag) {
				handleImageNode((ImageTag)element, m_wiki);
			} else if (element instanceof LinkTag) {
				handleLinkNode((LinkTag)element);
			} else if (element instanceof TableTag) {
				addNewLine(true);
				TableTag t = (TableTag) element;
				
				// A simple table is written as || header and | data cells, one row per line; a
				// complex table, or any table inside one, uses the {table} macro form.
				if ( !m_insideComplexTable && !isTableComplex(t)){
					
					
					handleNodeList(t.getChildren());
				}else {
					addNewLine(false);
					m_wiki.append("{table}");
					addNewLine(false);
					
					handleComplexTable(t.getChildren());
					
					addNewLine(false);
					m_wiki.append("{table}");
					addNewLine(false);
				}

			} else if (element instanceof TableRow) {
				TableRow tr = (TableRow) element;
				addNewLine(false);
				if ( m_insideComplexTable ){
					m_wiki.append("{tr}");
					addNewLine(false);
				}
				handleNodeList(tr.getChildren());
				if ( m_insideComplexTable ){
					addNewLine(false);
					m_wiki.append("{tr}");
				}
				addNewLine(false);
			} else if (element instanceof TableHeader) {
				TableHeader th = (TableHeader) element;
				if (m_insideComplexTable ) {
					m_wiki.append("{th}");
				}else
					m_wiki.append("||");
				boolean align = acceptAlign(th);
				if (th.getChildCount() == 0) {
					m_wiki.append(" ");
				} else handleNodeList(th.getChildren());
				if (align)
					closeAlign();
				if ( m_insideComplexTable ){
					addNewLine(false);
					m_wiki.append("{th}");
				}
			} else if (element instanceof TableColumn) {
				TableColumn tc = (TableColumn) element;
				if ( m_insideComplexTable )
					m_wiki.append("{td}");
				else {
					String bt = "|";
					// A cell whose class contains "noborder" starts with a backslash instead of
					// '|'.
					if (tc.getAttribute("class") != null && tc.getAttribute("class").indexOf("noborder") != -1) bt = "\\";
					m_wiki.append(bt);
				}
				boolean align = acceptAlign(tc);
				// An empty cell still writes one space, so its position is kept.
				if (tc.getChildCount() == 0) {
					m_wiki.append(" ");
				} else handleNodeList(tc.getChildren());
				if (align)
					closeAlign();
				if ( m_insideComplexTable ){
					m_wiki.append("{td}");
					addNewLine(false);
				}
			} else if (element instanceof TextNode) {
				parseText((TextNode)element);
			} else if (element instanceof Span) {
				Span span = (Span) element;
				String style = span.getAttribute("style");
				String styleName = span.getAttribute("class");
				
				handleSpanNode(span, style, styleName);
			} else if (element instanceof ParagraphTag) {
				ParagraphTag p = (ParagraphTag) element;
				// An aligned paragraph writes its children inside {align} and is followed by a
				// single newline unless it is the last sibling.
				if (acceptAlign(p)) {
					handleNodeList(p.getChildren());
					closeAlign();
					if (i < list.size()-1) {
						addNewLineChars(p, true);
					}
				} else if (!isEmptyParagraph(p)) {
					// A paragraph gets a blank line before it unless it is first or follows a
					// block-level node or text ending in a newline; it gets another blank line
					// after it unless it is last.
					if (i > 0){
						Node lastElem = list.elementAt(i-1);
						
						if (!doNotInsertNNAfterElement(lastElem) && !isTextEndingWithNL(lastElem)){
							addNewLineChars(p, false);
						}
						
					}
					
					parserParagraphTag(p, p.getAttribute("style"));
					
					if (i < list.size()-1) {
						addNewLineChars(p, false);
					}
				}
			} else if (element instanceof Div) {
				Div div = (Div) element;
				boolean align = acceptAlign(div);
				handleNodeList(div.getChildren());
				if (align)
					closeAlign();
			} else if (element instanceof TagNode) {
				TagNode tn = (TagNode) element;
				String name = tn.getTagName();
				if (name.equalsIgnoreCase("BR")) {
					// A BR becomes a newline only when directly inside a paragraph and without an
					// "inline" class. Elsewhere, including the top level, it becomes the wiki line
					// break of two backslashes.
					String br = "\n";
					if (tn.getAttribute("class") != null && tn.getAttribute("class").indexOf("inline") != -1) br = "\\\\";
					Node p =  element.getParent();
					if (!(p instanceof ParagraphTag) && p != null) br = "\\\\";
					m_wiki.append(br);
				} else if(isTagNodeBold(tn)){
					handleEffectTag(tn.isEndTag(), "*");
				} else if (isTagNodeStrike(tn)) {
					handleEffectTag(tn.isEndTag(), "-");
				} else if (isTagNodeItalic(tn)) {
					handleEffectTag(tn.isEndTag(), "_");
				} else if (isTagNodeUnderline(tn)) {
					handleEffectTag(tn.isEndTag(), "+");
				} else if (isTagNodeSuperscript(tn)) {
					handleEffectTag(tn.isEndTag(), "^");
				} else if (isTagNodeSubscript(tn)) {
					handleEffectTag(tn.isEndTag(), "~");
				} else if (name.equalsIgnoreCase("FONT")) {
					// A color of "inherit" or a missing color writes nothing, both when opening
					// and when closing.
					if (tn.isEndTag()){
						TagNode startTag = null;
						startTag = m_colorNodes.pop();
						String color = startTag.getAttribute("color");
						if (color != null && !"inherit".equalsIgnoreCase(color)) m_wiki.append("{color}");
					} else { 
						m_colorNodes.push(tn);
						String color = tn.getAttribute("color");
						if (color != null && !"inherit".equalsIgnoreCase(color)) {
							m_wiki.append("{color");
							m_wiki.append(m_syntaxVersion < 1 ? ":" : " ");
							
							m_wiki.append("value=\"");
							m_wiki.append(color);
							m_wiki.append("\"");
							m_wiki.append("}");
						}
					}
				} else { 
					handleNodeList(element.getChildren());
				}	
					
			}
		} else {
			if (element instanceof TextNode) {
				parseText((TextNode)element);
			} else if (element instanceof TagNode) {
				TagNode tn = (TagNode) element;
				String name = tn.getTagName();
				if (name.equalsIgnoreCase("BR")) {

					// Inside code, a BR becomes a real newline; addNewLine always appends one in
					// code mode.
					addNewLine(false);
					
				}else {
					handleNodeList(tn.getChildren());
				}
			} else {
				handleNodeList(element.getChildren());
			}
		}
	}

	/**
	 * An inline style is written as effect markers and a color macro around the span's content.
	 * Without a style, the class names bqbody, bqname and bqdate write quote fields: in version 0,
	 * name then date gives ':name="A"|date="B"', and bqbody then writes '}' and resets the
	 * separator.
	 */
	private void handleSpanNode(Span span, String style, String styleName) {
		if (style != null) {
			
			handleStyleTags(style, false);
			
			handleNodeList(span.getChildren());
			
			handleStyleTags(style, true);
		} else if (styleName != null) {
			if (styleName.indexOf("bqbody") != -1) {
				m_wiki.append("}");
				m_sep = m_syntaxVersion < 1 ? ':' : ' ';
				handleNodeList(span.getChildren());
			} else if (styleName.indexOf("bqname") != -1) {
				m_wiki.append(m_sep + "name=\"");
				handleNodeList(span.getChildren());
				m_wiki.append("\"");
				m_sep = m_syntaxVersion == 0 ? '|' : ' ';
			} else if (styleName.indexOf("bqdate") != -1) {
				m_wiki.append(m_sep + "date=\"");
				handleNodeList(span.getChildren());
				m_wiki.append("\"");
				m_sep = m_syntaxVersion == 0 ? '|' : ' ';
			} else {
				handleNodeList(span.getChildren());
			}
		} else {
			handleNodeList(span.getChildren());
		}
	}

	/**
	 * A paragraph counts as empty when it has no children, a single blank text node, or exactly an
	 * empty style wrapper such as <b><br></b>.
	 */
	private boolean isEmptyParagraph(ParagraphTag p) {
		if (p.getChildCount() == 0) {
			return true;
		}
		if (p.getChildCount() == 1 && p.getChild(0) instanceof TextNode) {
			TextNode tn = (TextNode) p.getChild(0);
			if (tn.getText() == null) {
				return true;
			}
			if (tn.getText().trim().equals("")) {
				return true;
			}
		}
		if (p.getChildCount() == 3 && p.getChild(0) instanceof TagNode
				&& skipEmptyStyleTag((TagNode) p.getChild(0), p.getChildren(), 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Inside a table cell or header, a paragraph break becomes a wiki line break, since a newline
	 * would end the table row.
	 */
	private void addNewLineChars(ParagraphTag p, boolean single) {
		if (p.getParent() instanceof TableColumn || p.getParent() instanceof TableHeader) {
			m_wiki.append("\\\\");
		} else {
			// When the output already ends in a newline, at most one more is added, and only for a
			// paragraph with more than one child.
			if (isLastCharsEqual("\n")) {
				NodeList children = p.getChildren();
				if (children != null  && children.size() > 1)
					m_wiki.append("\n");
			} else {
				if (single) {
					m_wiki.append("\n");
				} else {
					m_wiki.append("\n\n");
				}
			}
		}
	}

	/**
	 * Opening order is bold, strike, italic, underline, color; closing uses the reverse order so
	 * the markers nest. Strike and underline both read text-decoration, so one style sets at most
	 * one of them.
	 */
	private void handleStyleTags(String style, boolean endTags) {

		Map<String,String> css = parseStyleTag(style);
		boolean bBold = css.containsKey("font-weight") && "bold".equalsIgnoreCase(css.get("font-weight"));
		boolean bLineThough = css.containsKey("text-decoration") && "line-through".equalsIgnoreCase(css.get("text-decoration"));
		boolean bItalic = css.containsKey("font-style") && "italic".equalsIgnoreCase(css.get("font-style"));
		boolean bUnderline = css.containsKey("text-decoration") && "underline".equalsIgnoreCase(css.get("text-decoration"));
		boolean bColor = css.containsKey("color");
		
		String colorValue = "";

		if (!endTags) {
			if (bBold) handleEffectTag(false, "*");
			if (bLineThough) handleEffectTag(false, "-");
			if (bItalic) handleEffectTag(false, "_");
			if (bUnderline) handleEffectTag(false, "+");
			if (bColor) {
				// Only an rgb(...) color produces a value, and any other form, such as "#ff0000"
				// or "red", writes no color macro.
				colorValue = parseRGB(css.get("color"));
				if (!"".equals(colorValue)) {
					m_wiki.append("{");
					m_wiki.append("color");
					m_wiki.append(m_syntaxVersion < 1 ? ":" : " ");
					m_wiki.append("value=\"");
					m_wiki.append(colorValue);
					m_wiki.append("\"}");
				}
			}
		} else {
			
			if (bColor) {
				colorValue = parseRGB(css.get("color"));
				if (!"".equals(colorValue)) m_wiki.append("{color}");
			}
			if (bUnderline) handleEffectTag(true, "+");
			if (bItalic) handleEffectTag(true, "_");
			if (bLineThough) handleEffectTag(true, "-");
			if (bBold) handleEffectTag(true, "*");
		}
		
	}

	private void parserParagraphTag(ParagraphTag p, String style) {
		
		handleStyleTags(style, false);
		
		handleNodeList(p.getChildren());
		
		handleStyleTags(style, true);
		
	}

	/**
	 * A property whose value itself holds ':' splits into more than two parts and is dropped. Keys
	 * are lowercased and trimmed, and a repeated key keeps its last value.
	 */
	private Map<String, String> parseStyleTag(String styleValue) {
		HashMap<String, String> values = new HashMap<String, String>();
		if (styleValue != null) {
			for(String vv: styleValue.split(";")) {
				String[] pair = vv.split(":");
				if (pair.length == 2) {
					values.put(pair[0].trim().toLowerCase(), pair[1].trim());
				}
			}
		}
		return values;
	}

	/**
	 * Does nothing on an empty buffer. Outside code, a newline is added only when the buffer does
	 * not already end in one. When inlineSensetive is set, a trailing two-backslash break is
	 * removed first so that it does not double the newline.
	 */
	private void addNewLine(boolean inlineSensetive) {
		if (m_wiki.getBuffer().length() == 0) {
			return;
		}
		// we have '\\' symbol on the line end;
		// so, we don't need NL now, removing following '\\'.
		if (isLastCharsEqual("\\\\") && inlineSensetive) {
			String str = m_wiki.getBuffer().substring(0, m_wiki.getBuffer().length() - 2);
			m_wiki.setBuffer(new StringBuffer(str));
		}
		if (!isLastCharsEqual("\n") || m_insideCode) {
			m_wiki.append("\n");
		}
	}
	
	/**
	 * The buffer must be strictly longer than s. For "ab\n" and "\n", the last index is 2, which
	 * equals 3 - 1, so the result is true; a buffer of exactly "\n" gives false.
	 */
	private boolean isLastCharsEqual(String s) {
		StringBuffer buf = m_wiki.getBuffer();
		int i = buf.length() - s.length();
		if (buf.length() > s.length() && buf.lastIndexOf(s) == i) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same resolution as links: "$fileId", "^name" for parent 0, "parent^name", or "$id"
	 * for a static link. Only other text is URL-decoded and optionally cleared.
	 */
	private String getWikiLinkBody(String text, String encoding, boolean cleanupHtml) {
		AttachmentInfo info = m_urlResolver.parseArrachmentURL(text);
		if (info != null) {
			if (info.getFileId() != null) {
				return "$" + info.getFileId().toString();
			} else if (info.getParentFileId() != null && info.getAttachmentName() != null) {
				try {
					if (info.getParentFileId() == 0) {
						return "^" + WikiParserUtils.wikiEscape(URLDecoder.decode(info.getAttachmentName(), "UTF-8"));
					} else {
						return info.getParentFileId().toString()
								+ "^"
								+ WikiParserUtils.wikiEscape(URLDecoder.decode(info.getAttachmentName(),
										"UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {throw new RuntimeException(e);}
			}
		} else {
			Long id = m_urlResolver.parseStaticLinkFileId(text);
			if (id != null) {
				return "$" + id.toString();
			}
		}
		if (encoding != null) {
			try {
				// An unsupported charset leaves the text undecoded.
				text = URLDecoder.decode(text, encoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
		if (cleanupHtml) {
			text = clearHTML(text, true);
		}
		return text;
	}

	/**
	 * Outside code, detected URLs and emails become [links], wiki special characters get a '%'
	 * escape, numeric entities such as "&#65;" become "%A", and text opening a macro is copied
	 * verbatim.
	 */
	private void parseText(TextNode tnode) {
		String text = tnode.getText();
		if (text != null && !"".equals(text)) {
			text = clearHTML(text, false);
			if (m_insideCode == false) {
				LinkContainer links = getLinks(text);
				StringBuilder tmp = new StringBuilder();
				for (int i = 0; i < text.length(); i++) {
					char ch = text.charAt(i);
					// LinkContainer gives the detected link spans in order. A link is written in
					// brackets and i jumps to its last character, so its characters are not
					// escaped one by one.
					if (links.getStart() == i) {
						String link = text.substring(links.getStart(), links.getEnd());
						tmp.append('[' + getWikiLinkBody(link, null, false) + ']');
						i = links.getEnd() - 1;
						links.next();
					} else {
						if (WikiParserUtils.isSpecChar(ch, true)) {
							tmp.append('%');
						}
						// The pattern guarantees a ';' ahead, so the loop ends. Non-decimal forms
						// like "&#x41;" fail parsing and emit "?ESC?".
						if (text.substring(i).matches("^&#\\S+;.*")) {
							// Skips the "&#" and collects the characters up to ';'. "&#65;" yields
							// istr "65" and appends "%A", and i ends on the ';'.
							i = i + 2;
							String istr = "";
							while (text.charAt(i) != ';') {
								istr = istr + text.charAt(i++);
							}
							try {
								tmp.append("%" + ((char) Integer.parseInt(istr)));
							} catch (NumberFormatException e) {
								tmp.append("?ESC?");
							}
						} else {
							// A '{' that starts a macro WikiParserUtils accepts is copied together
							// with the whole macro source, so the macro is not escaped.
							if (ch == '{') {
								WikiMacroDef macro = WikiParserUtils.acceptMacro(new StringReader(text.substring(i)), null);
								if (macro != null) {
									String macroSource = macro.getSource();
									tmp.append(text.substring(i, i + macroSource.length()));
									i += macroSource.length() - 1;
								} else {
									tmp.append(ch);
								}
							} else {
								tmp.append(ch);
							}
						}
					}
				}
				// A '%' before text that would open a header keeps it from being read as a
				// heading.
				if (startsWithHeader(tmp)) tmp.insert(0, '%');
				text = tmp.toString();
			}
		}
		m_wiki.append(text);
	}

	/**
	 * Finds http, https, ftp and www URLs, including IP hosts, ports, paths, query strings and a
	 * fragment. The email pattern runs only when the text contains '@'.
	 */
	private LinkContainer getLinks(String text) {
		LinkContainer links = new LinkContainer();
		String urlRegexp = "(((ht|f)tp(s?)\\:\\/\\/)|www\\.)+"
				+ "(([a-zA-Z]{1}([\\w\\-]*\\.?)+([\\w]{2,5}))|\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})"
				+ "(:[\\d]{1,5})?"
				+ "((\\/[\\+\\~\\%\\w\\.\\-]+\\/?)+|/?)"
				+ "(" // params
				////////////////////// this is strict format: first param starts with '?'
				+ "(\\?[\\%\\w\\.\\-]+\\/?(=[\\%\\w\\.\\-\\+]+\\/?)?)"
				// following params start with '&'
				+ "(&[\\%\\w\\.\\-]+\\/?(=[\\%\\w\\.\\-\\+]+\\/?)?)*"
				+ ")?"
				// bookmark
				+ "(#)?((#)?[\\!\\%\\w\\.\\-]+(\\.[\\w]+{3,4})?(#)?[^\\s]+)?"
				// ?a=b[&c=d[...[&g=h]]]
				+ "((\\?[\\%\\w\\.\\-]+(=[\\%\\w\\.\\-]+)?)(&[\\%\\w\\.\\-]+(=[\\%\\w\\.\\-]+)?)*)?";
		links.addLinks(text, urlRegexp);
		if (text.contains("@")) {
			String emailRegexp = "[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,3}";
			links.addLinks(text, emailRegexp);
		}
		return links;
	}

	/**
	 * The length check uses the untrimmed text; the match is case-insensitive against the trimmed,
	 * lowercased start.
	 */
	private boolean startsWithHeader(StringBuilder line) {
		if (line.length() > 3) {
			String ss = line.toString().trim().toLowerCase();
			for (String h : WikiTags.TICKET_HEADER) {
				if (ss.indexOf(h) == 0) return true;
			}
		}
		return false;
	}

	/**
	 * Reads the characters after "rgb(" up to ')', skips spaces and moves to the next component at
	 * each comma, then writes each component as two-digit hex: "rgb(0, 128, 255)" gives "#0080ff".
	 * Any failure, such as no "rgb", a non-number or a fourth component, returns "".
	 */
	private String parseRGB(String style){
		try {
			String[] rgb = new String[]{"","",""};
			int c = style.indexOf("rgb");
			char ch = style.charAt(c);				
			int cn = 0;
			boolean read = false;
			while (ch != ')'){
				c++;
				if(ch == ','){
					cn ++;
				}else if(read){
					if(ch != ' ')
						rgb[cn] = rgb[cn].concat(""+ch);
				}
				if(ch == '(')
					read = true;
				ch = style.charAt(c);
			}
			String color = "";
			for (int i = 0; i < rgb.length; i++) {
				int t = Integer.parseInt(rgb[i]);
				if(t<16)
					color = color.concat("0"); 
				color = color.concat(Integer.toHexString(t));
			}
			return "#".concat(color);
		} catch (Throwable e) {
			return "";
		}
	}
	
	/**
	 * An opening tag saves the text written so far and clears m_wiki, so the run collects alone. A
	 * closing tag either joins the parts at once in "{*}" form, or defers the choice between "*x*"
	 * and "{*}x{*}" until the next append shows which character follows.
	 */
	private void handleEffectTag(boolean isEndTag, String tag) {
		if (isEndTag) {
			final String t = tag;
			if (m_lastTagsWrapped.pop().booleanValue()) {
				StringBuffer t1 = new StringBuffer();
				t1.append(m_tmp.pop().getBuffer())
						.append("{" + t + "}")
						.append(m_wiki.getBuffer())
						.append("{" + t + "}");
				m_wiki.setBuffer(t1);
			} else {
				m_wiki.addListener(new TfStringBuffer.IListener() {
					@Override
					public void onAppend(String s) {
						if (s.length() > 0)
							analyze(s.charAt(0));
						else
							analyze('\uFFFF');
						m_wiki.removeListener(this);
					}
					private void analyze(char ch) {
						boolean wrap = false;
						// With no following character, bare markers are used only at end of
						// document and at nesting depth 1.
						if (ch == '\uFFFF') {
							if (m_wiki.isEof() && m_tmp.size() == 1) {
								wrap = false;
							} else {
								wrap = true;
							}
						} else if (!WikiParserUtils.isCharAfterStyleAllowed(ch) || m_tmp.size() > 1) {
							wrap = true;
						}
						if (!wrap && m_wiki.getBuffer().toString().contains("\n")) {
							wrap = true;
						}
						if (wrap) {
							wrapTag(t);
						} else {
							doNotWrapTag(t);
						}
					}
				});
			}
		} else {
			// The empty append fires any pending closing listener before the buffer is saved; with
			// no following character, that run takes the "{*}" form unless the document has ended.
			m_wiki.append("");
			m_tmp.push(new TfStringBuffer(m_wiki));
			StringBuffer buf = m_wiki.getBuffer();
			if(buf.length() > 0){
				// When the character before the run cannot precede a bare marker, the run is
				// marked for the "{*}" form at once.
				if(!WikiParserUtils.isCharBeforeStyleAllowed(buf.charAt(buf.length()-1))){
					m_lastTagsWrapped.push(new Boolean(true));
				}else{
					m_lastTagsWrapped.push(new Boolean(false));
				}
				buf.delete(0, buf.length());
			}else{
				m_lastTagsWrapped.push(new Boolean(false));
			}
		}
	}

	/**
	 * Joins the saved prefix, the run and the markers, for example prefix "a ", run "x" and tag
	 * "*" give "a {*}x{*}".
	 */
	private void wrapTag(String tag) {
		StringBuffer t1 = new StringBuffer();
		t1.append(m_tmp.pop().getBuffer())
		.append("{" + tag + "}")
		.append(m_wiki.getBuffer())
		.append("{" + tag + "}");
		m_wiki.setBuffer(t1);
	}

	/**
	 * Joins with bare markers: prefix "a ", run "x" and tag "*" give "a *x*".
	 */
	private void doNotWrapTag(String tag) {
		StringBuffer t1 = new StringBuffer();
		t1.append(m_tmp.pop().getBuffer())
		.append(tag + "")
		.append(m_wiki.getBuffer())
		.append(tag + "");
		m_wiki.setBuffer(t1);
	}
}
