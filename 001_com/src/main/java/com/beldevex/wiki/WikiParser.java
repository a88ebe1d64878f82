/*
 * Converts wiki markup into a stream of listener events (ticket begin and end, start and end tags,
 * macros, content and single tags), in the style of a SAX parser. parse normalizes line endings
 * and then handles the input one line at a time: each line is tried as a header, a table or a
 * list, and otherwise parsed as mixed text, where inline macros, styles, line breaks, links,
 * images and escapes are recognized and the plain text around them is sent as TEXT elements. A
 * shared reader with push-back lets the accept methods look ahead and rewind when their pattern
 * does not match. A tag stack, cleared on every parse, records open line, intraline and macro
 * tags. An end event must pop the matching entry or a critical error is raised, which parse wraps
 * in EWikiError. An optional profiler brackets most methods with enter and leave calls.
 */
package com.beldevex.wiki;

import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.dom.EWikiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Per-parse state lives in instance fields (reader, tag stack), so one instance can run only one
 * parse at a time.
 */
public class WikiParser
{
    /**
     * Replaced by parse on every call; line-level methods read from it, while inline methods get
     * their own reader over an already extracted line.
     */
    private StringReader m_reader;
	/**
	 * Listeners are notified in registration order; a listener added twice receives every event
	 * twice, and remove drops only the first occurrence.
	 */
	private List<IWikiParserListener> m_listeners = new ArrayList<IWikiParserListener>();
	/**
	 * Entries are a kind prefix plus the tag name, compared case-insensitively, so a line tag and
	 * an intraline tag with the same name never match each other.
	 */
	private Stack<String> m_tagStack = new Stack<String>();
	/**
	 * Passed to the reader's setDebug at the start of each parse, so a change only takes effect on
	 * the next parse.
	 */
	private boolean m_debug = false;
	/**
	 * When null, all profiling enter and leave calls are skipped.
	 */
	private IDebugProfiler m_profler;

	private static String PREFIX_INTRALINE = "intraline: "; 
	private static String PREFIX_LINE = "line: ";
	private static String PREFIX_MACRO = "macro: ";

	public void registerListener(IWikiParserListener saxParserListener)
	{
		m_listeners.add(saxParserListener);
	}

	public void unregisterListener(IWikiParserListener saxParserListener)
	{
		m_listeners.remove(saxParserListener);
	}
	
	/**
	 * Peeks one character and pushes it back, so it answers whether input remains without
	 * consuming it; parse uses it as its line loop condition.
	 */
	private boolean expectTextLine()
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "expectTextLine");
		
		try {
			int ch = m_reader.read();
			m_reader.unRead(ch);
			
			return ch != -1; 
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Static cache shared by every parser instance, filled on first use and never rebuilt, so
	 * macros registered after that first use are not seen here.
	 */
	static volatile List<String> m_headerBreakMacros = null;

	// Container macros with wiki option 2 enabled break a header line.
	private List<String> getHeaderMacros()
	{
		if (m_headerBreakMacros == null) {
			// The list is built in a local and published only when complete, so other threads
			// reading the volatile field never see a partly filled list.
			List<String> headerBreakMacros = new ArrayList<String>();
			for (ITicketMacroDef mDef : RegisteredMacros.getMacroList().values()) {
				if (mDef.getMacroType() == MacroType.CONTAINER_MACRO && WikiOptions.isOptionEnabled(mDef.getWikiOptions(), 2))
					headerBreakMacros.add(mDef.getName());
			}
			m_headerBreakMacros = headerBreakMacros;
		}
		return m_headerBreakMacros;
	}
	
	/**
	 * Recognizes "h1." to "h6." after optional leading spaces. With doReturn true it is only a
	 * probe and returns right after consuming the marker without rewinding; isWholeLineElement
	 * rewinds by position. Otherwise it emits a header line tag around the inline-parsed rest of
	 * the line.
	 */
	private boolean acceptHeader(boolean doReturn) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptHeader");
		
		try {
			String spaces = skipSpaceChars();

			int c1 = m_reader.read();

			if (c1 == 'h') {
				int c2 = m_reader.read();

				if (c2 >= '1' && c2 <= '6') {
					int c3 = m_reader.read();

					if (c3 == '.') {
						if (doReturn)
							return true;

						// The digit becomes a 1-based level and picks a 0-based tag, e.g. "h3."
						// gives number 3 and TICKET_HEADER[2].
						int number = c2 - '0';
						sendLineTagStartedEvents(WikiTags.TICKET_HEADER[number - 1]);

						// Escape pairs at the start of the text are kept as raw "%x" text so
						// doMixedText turns them into escape events later.
						StringBuilder ss = new StringBuilder(expectEscape(m_reader));

						// Read rest of the line.
						int ch = m_reader.read();
						WikiMacroDef macro = null;
						while (ch != -1 && ch != '\n') {

							// Break on the line if macro found.
							macro = WikiParserUtils.acceptMacro(m_reader, "code");
							if (macro == null) {
								macro = WikiParserUtils.acceptMacro(m_reader, "json");
							}

							if (macro == null) {
								for (String hm : getHeaderMacros()) {
									macro = WikiParserUtils.acceptMacro(m_reader, hm);
									if (macro!=null)
										break;
								}
							}
							
							ss.append((char) ch);
							if (macro != null)
								break;

							ss.append(expectEscape(m_reader));
							ch = m_reader.read();
						}

						// Header text is inline-parsed while the header line tag is open, so
						// inline tags nest inside it and must be closed before it.
						doMixedText(ss.toString());

						sendLineTagEndedEvents(WikiTags.TICKET_HEADER[number - 1]);

						// A preformatted macro is processed at once, which consumes its body; any
						// other macro is stepped back over, one unRead per source character, so
						// the next doTextLine meets it as the start of a new line.
						if (macro != null) {
							if (WikiParserUtils.isPreformattedMacro(macro.getName())) {
								doPreformattedMacro(macro);
								return true;
							} else {
								for (int i=0; i<macro.getSource().length(); i++)
									m_reader.unRead(0);
							}
						}

						return true;
					}

					// No '.' after the digit: every consumed character, spaces included, is put
					// back so the line can be tried as a table, list or plain text.
					for (int i = 0; i < spaces.length(); i++)
						m_reader.unRead(spaces.charAt(i));
					m_reader.unRead(c1);
					m_reader.unRead(c2);
					if (c3 != -1)
						m_reader.unRead(c3);
				} else {
					for (int i = 0; i < spaces.length(); i++)
						m_reader.unRead(spaces.charAt(i));
					m_reader.unRead(c1);
					if (c2 != -1)
						m_reader.unRead(c2);
				}
			} else {
				for (int i = 0; i < spaces.length(); i++)
					m_reader.unRead(spaces.charAt(i));
				if (c1 != -1)
					m_reader.unRead(c1);
			}

			return false;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Collects consecutive "%x" pairs at the reader position and returns them unchanged, e.g.
	 * "%*%#abc" returns "%*%#" and leaves the reader at 'a'.
	 */
	private String expectEscape(StringReader reader){
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "expectEscape");
		
		try {
			String ss = "";
			int ch = reader.read();
			while (ch == '%') {
				ch = reader.read();
				if (ch == -1 || ch == '\n'){
					reader.unRead(ch);
					break;
				}
				ss += '%';
				ss += (char)ch;
				ch = reader.read();
			}
			if (ch != -1)
				reader.unRead(ch);
			return ss;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Sends the opening macro event, then copies raw characters without inline parsing until the
	 * same macro name appears again, and sends them as one content event before the closing macro
	 * event. Input that ends without a closing macro leaves the macro open on the tag stack.
	 */
	private void doPreformattedMacro(WikiMacroDef macro) throws EWikiError{
		String macroName = macro.getName();
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doCodeMacro");
		
		try {
			sendMacroEvents(macro);
			// A closing macro right after the opening one yields only the two macro events, with
			// no content event.
			macro = WikiParserUtils.acceptMacro(m_reader, macroName);
			if (macro != null){
				sendMacroEvents(macro);
				return;
			}
			StringBuilder plaintext = new StringBuilder();
			int ch = m_reader.read();
			while (ch != -1) {
				macro = WikiParserUtils.acceptMacro(m_reader, macroName);
				// As in acceptHeader, the closing macro is looked for after ch, so ch belongs to
				// the content and the loop stops there.
				if (macro != null) {
					plaintext.append((char)ch);
					break;
				}
				plaintext.append((char)ch);
				ch = m_reader.read();
			}
			if (!"".equals(plaintext.toString()))
				sendContentEvents(plaintext.toString());
			if (macro != null)
				sendMacroEvents(macro);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Recognizes two backslashes as a forced line break. Pending plain text is flushed first so
	 * the break lands in the right place, and the caller clears its buffer after a true result.
	 */
	private boolean acceptBr(StringReader r, StringBuilder plaintext) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptBr");
		
		try {
			int c = r.read();
			if (c==-1)
				return false;
			
			if (c == '\\') {
				int c2 = r.read();
				if (c2 == '\\') {
					acceptText(plaintext.toString());
					
					for (int i = 0; i<m_listeners.size(); i++) {
						m_listeners.get(i).onSingleTag("\\\\");
					}

					return true;
				} else {
					// A single backslash is not a break, so both characters are returned to the
					// reader for normal text handling.
					r.unRead(c);
					if (c2!=-1)
						r.unRead(c2);
				}
			}else{
				r.unRead(c);

			}
			return false;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Wraps non-empty text in a TEXT intraline start, content and end; empty text produces no
	 * events.
	 */
	private void acceptText(String plaintext) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptText");
		
		try {
			if(!"".equals(plaintext) && plaintext != null){
				sendIntralineTagStartedEvents("TEXT");
				sendContentEvents(plaintext);
				sendIntralineTagEndedEvents("TEXT");
			}
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * The macro is pushed before listeners are told, and sendMacroEndedEvents notifies listeners
	 * before popping, so a mismatched end raises its error only after listeners have already seen
	 * onEndMacro.
	 */
	private void sendMacroStartedEvents(String name, HashMap<String, String> params)  throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendMacroStartedEvents");
		
		try {
			pushMacroTag(name);
			
			for (IWikiParserListener l : m_listeners)
				l.onStartMacro(name, params);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	private void sendMacroEndedEvents(String name)  throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendMacroEndedEvents");
		
		try {
			for (IWikiParserListener l : m_listeners)
				l.onEndMacro(name);
			
			popMacroTag(name);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	private boolean isMacroOnTop(String name)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "isMacroOnTop");
		
		try {
			return !m_tagStack.isEmpty() && (PREFIX_MACRO + name).equalsIgnoreCase(m_tagStack.peek());
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Single macros produce one event and never touch the stack. For container macros, a
	 * parameterless occurrence closes the macro when the same name is on top of the stack and
	 * opens it otherwise, while one with parameters always opens. For example
	 * "{color:red}x{color}" opens on the first and closes on the second, and "{panel}a{panel}"
	 * does the same with no parameters.
	 */
	private void sendMacroEvents(WikiMacroDef macro)  throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendMacroEvents");
		
		try {
			String name = macro.getName();
			HashMap<String, String> params = macro.getParams();
	
			if (WikiParserUtils.isSingleMacro(name)) {
				for (IWikiParserListener l : m_listeners)
					l.onSingleMacro(name, params);
			} else {
				if (params.isEmpty()) {
					if (isMacroOnTop(name)) {
						sendMacroEndedEvents(name);
					} else {
						sendMacroStartedEvents(name, params);
					}
				} else {
					sendMacroStartedEvents(name, params);
						
				}
			}
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private void pushIntralineTag(String tag)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "pushIntralineTag");
		
		try {
			m_tagStack.push(PREFIX_INTRALINE + tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	private void pushMacroTag(String tag)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "pushMacroTag");
		
		try {
			m_tagStack.push(PREFIX_MACRO + tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	private void pushLineTag(String tag)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "pushLineTag");
		
		try {
			m_tagStack.push(PREFIX_LINE + tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Like the other pop helpers, this fails with EWikiCriticalError when the top entry is not
	 * this tag with this prefix.
	 */
	private void popIntralineTag(String tag) throws EWikiCriticalError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "popIntralineTag");
		
		try {
			popTag(tag, PREFIX_INTRALINE);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	private void popMacroTag(String tag) throws EWikiCriticalError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "popMacroTag");
		
		try {
			popTag(tag, PREFIX_MACRO);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Closes a dangling inner tag before the line tag ends. When exactly one entry sits above the
	 * line tag and it is an intraline tag, or a style or color macro, that entry is ended first,
	 * so listeners get an extra end event. Anything else above the line tag makes popTag throw.
	 */
	private void popLineTag(String tag) throws EWikiCriticalError, EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "popLineTag");
		
		try {
			// If this line ends in the middle of intraline or macro tags, end these tags first
			if (!isLineTagOnTop(tag, PREFIX_LINE)) {
				// indexOf finds the first occurrence, and size minus 2 means exactly one entry
				// lies above it.
				if (m_tagStack.indexOf(PREFIX_LINE + tag) == m_tagStack.size() - 2) {

					String iTag = getPrefixedTagFromTop(PREFIX_INTRALINE);
					if (iTag!=null) {
						sendIntralineTagEndedEvents(iTag);
					}else{
						String mTag = getPrefixedTagFromTop(PREFIX_MACRO);
						if (mTag != null && (WikiParserUtils.isStyleMacro(mTag) || "color".equals(mTag)))
							sendMacroEndedEvents(mTag);
					}
				}
			}

			popTag(tag, PREFIX_LINE);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	private boolean isLineTagOnTop(String tag, String prefix)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "isLineTagOnTop");
		
		try {
			if (m_tagStack.isEmpty())
				return false;
	
			String p = m_tagStack.peek();
			if (!p.equalsIgnoreCase(prefix + tag))
				return false;
	
			return true;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Returns the top entry's name with the prefix stripped, or null when the stack is empty or
	 * the top entry has another kind.
	 */
	private String getPrefixedTagFromTop(String prefix)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "getPrefixedTagFromTop");
		
		try {
			if (m_tagStack.isEmpty())
				return null;

			String p = m_tagStack.peek();
			if (!p.startsWith(prefix))
				return null;

			return p.substring(prefix.length());
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * The entry is popped before the comparison, so after a mismatch it is already gone. On an
	 * empty stack, Stack.pop throws EmptyStackException rather than EWikiCriticalError.
	 */
	private void popTag(String tag, String prefix) throws EWikiCriticalError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "popTag");
		
		try {
			String p = m_tagStack.pop();
			if (!p.equalsIgnoreCase(prefix + tag)) {
				EWikiCriticalError error = new EWikiCriticalError("Unexpected end tag: " + p + ". Expected: " + prefix + tag);
				throw error;
			}
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	
	/**
	 * Recognizes a style span opened by a style character c that follows an allowed previous
	 * character. It reads up to the next c; if the character after that is allowed, it flushes
	 * plain text, sends onStartMacro and onEndMacro with c as the name around the inline-parsed
	 * content, and bypasses the tag stack. Any other outcome rewinds what it read.
	 */
	private boolean acceptStyle(StringReader r, int lastchar, StringBuilder plaintext) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptStyle");
		
		try {
			int c = r.read();
			if (c==-1)
				return false;
	
			if (WikiParserUtils.isStyleChar(c) && WikiParserUtils.isCharBeforeStyleAllowed(lastchar)) {
				int c2 = r.read();
	
				StringBuilder content = new StringBuilder();
				// A space, the same marker again or end of input right after the opener means no
				// span, e.g. "* item" or "**".
				if (WikiParserUtils.isSpaceChar(c2) || c2 == c || c2 == -1) {
					if (c2==-1)
						r.unRead(c);
					else {
						r.unRead(c);
						r.unRead(c2);
					}
	
					return false;
				}
				content.append((char) c2);
	
				for (int c3 = r.read(); c3 != -1; c3 = r.read()) {
					// An escaped character is copied with its '%' and then appended by the shared
					// line below, so it can never close the span, e.g. "*a%*b*" gives content
					// "a%*b".
					if (c3 == '%') {
						content.append((char) c3);
						c3 = r.read();
						if (c3 == -1)
							break;
					} else if (c3 == c) {
						int c4 = r.read();
						if (WikiParserUtils.isCharAfterStyleAllowed(c4)) {
							acceptText(plaintext.toString());
							for (IWikiParserListener l : m_listeners)
								l.onStartMacro("" + (char) c, null);
	
							doMixedText(content.toString());
							for (IWikiParserListener l : m_listeners)
								l.onEndMacro("" + (char) c);
							
							// The following character is kept for further parsing unless
							// isLineBoundsChar holds for it.
							if (! WikiParserUtils.isLineBoundsChar(c4)){
									r.unRead(c4);
							}
							
							return true;
						} else {
							r.unRead(c);
							r.unRead(c2);
							for (int i = 0; i < content.length(); i++){
								r.unRead(content.charAt(i));
							}
							r.unRead(c4);
							return false;
						}
					}
					content.append((char) c3);
				}
	
				r.unRead(c);
	
				for (int i = 0; i < content.length(); i++)
					r.unRead(content.charAt(i));
			} else
				r.unRead(c);
	
			return false;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Recognizes "[target]" and returns the bracketed text, or null with the reader rewound. With
	 * fireEvents false it only consumes and returns the source; skipMacro uses this to copy links
	 * whole. A '%' before a character for which isSpecChar holds is dropped and that character is
	 * kept; before any other character the '%' is kept.
	 */
	private String acceptLink(StringReader r, StringBuilder plaintext, boolean fireEvents) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptLink");
		
		try {
			int c = r.read();
			if (c==-1)
				return null;
			
			if (c == '[') {
				// Check next character
				int c2 = r.read();
	
				StringBuilder content = new StringBuilder();
				// '[' followed by a space, ']' or end of input is not a link; the empty branch
				// falls through to the rewind below.
				if (WikiParserUtils.isSpaceChar(c2) || c2 == -1 || c2 == ']') {
					
				}else{
		
					if ( c2 == '%')
						c2 = r.read();
					content.append((char) c2);
					
					for (int c3 = r.read(); c3 != -1; c3 = r.read()) {
						if (c3 == '%') {
							c3 = r.read();
							if (!WikiParserUtils.isSpecChar((char) c3, false)) {
								r.unRead(c3);
								c3 = '%';
							}
						}else if (c3 == ']') {
							int c4 = r.read();
		
							if (fireEvents){
								acceptText(plaintext.toString());
								sendIntralineTagStartedEvents("link");
								sendContentEvents(content.toString());
								sendIntralineTagEndedEvents("link");
							}
							
							if (c4 !=-1)
								r.unRead(c4);
							
							return '[' + content.toString() + ']';
						}
						content.append((char) c3);
					}
		
					r.unRead(c);
					for (int i = 0; i < content.length(); i++)
						r.unRead(content.charAt(i));
					
		
					return null;
				}
				
				r.unRead(c);
				if (c2!=-1)
					r.unRead(c2);
			}else
				r.unRead(c);
	
			return null;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Recognizes "!source!" the same way acceptLink handles brackets: events only when fireEvents
	 * is true, the source returned with its '!' delimiters, and a rewind on failure.
	 */
	private String acceptImage(StringReader r, StringBuilder plaintext, boolean fireEvents) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptImage");
		
		try {
			int c = r.read();
			if (c==-1)
				return null;
			
			if (c == '!') {
				StringBuilder content = new StringBuilder();
	
				int c2 = r.read();
				if (WikiParserUtils.isSpaceChar(c2) || c2 == -1 || c2 == c) {
					r.unRead(c);
					if (c2!=-1)
						r.unRead(c2);
					
				}else{
					
					// Puts back the character just read as c2 so the loop reads the content from
					// its first character.
					r.unRead();
					for (int c3 = r.read(); c3 != -1; c3 = r.read()) {
						if (c3 == '!') {
							int c4 = r.read();
							if (fireEvents) {
								acceptText(plaintext.toString());
								sendIntralineTagStartedEvents("!");
								sendContentEvents(content.toString());
								sendIntralineTagEndedEvents("!");
							}
							
							if (c4 != -1)
								r.unRead(c4);
							
							return '!' + content.toString() + '!';
						}else if (c3 == '%'){
							c3 = r.read();
							if (!WikiParserUtils.isSpecChar((char)c3, false)){
								r.unRead(c3);
								c3 = '%';
							}else{
								int c4 = r.read();
								r.unRead(c4);
								if (c4 == -1)
									c3 = '%';
							}
							
						}
						content.append((char) c3);
					}
					r.unRead(c);
					for (int i = 0; i < content.length(); i++)
						r.unRead(content.charAt(i));
	
					return null;
				}
			}else
				r.unRead(c);
	
			return null;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Returns the spaces it consumed so callers can put them back when their pattern fails.
	 */
	private String skipSpaceChars()
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "skipSpaceChars");
		
		try {
			int ch = m_reader.read();
			StringBuilder sp = new StringBuilder();
	
			while (ch != -1) {
				if (!WikiParserUtils.isSpaceChar(ch)) {
					m_reader.unRead(ch);
					return sp.toString();
				}
	
				sp.append((char) ch);
				ch = m_reader.read();
			}
	
			return sp.toString();
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Delegates to WikiParserUtils.acceptMacro with a null name inside a profiler bracket.
	 */
	private WikiMacroDef acceptMacro(StringReader r, String macroName)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptMacro");
		
		try {
			
			WikiMacroDef macro = WikiParserUtils.acceptMacro(r, null);
			
			return macro;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private int readDebug(StringReader r)
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "readDebug");
		
		try {
			int c = r.read();
			
			return c;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Inline parser for one extracted piece of text. On each turn it tries a macro first, then a
	 * style span, line break, link and image; otherwise it reads one character, which is either an
	 * escape or plain text. Each accept method flushes the pending text itself, so the loop only
	 * clears the buffer afterwards. _c holds the previous plain character for the style-start rule
	 * and is reset to -1 after a construct.
	 */
	private void doMixedText(String ss) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doMixedText");
		
		try {
			StringReader r = new StringReader(ss);
	
			StringBuilder plaintext = new StringBuilder();
	
			int _c = -1;
	
			while (true) {
				WikiMacroDef macro = acceptMacro(r, null);
				if (macro != null) {
					acceptText(plaintext.toString());
	
					sendMacroEvents(macro);
	
					plaintext.setLength(0);
					_c = -1;
					continue;
				}
	
				if (acceptStyle(r, _c, plaintext) || acceptBr(r, plaintext)
						|| acceptLink(r, plaintext, true) != null
						|| acceptImage(r, plaintext, true) != null) {
					plaintext.setLength(0);
					_c = -1;
					continue;
				}
	
				int c = readDebug(r);
				
				if (c == -1) {
					acceptText(plaintext.toString());
					break;
				}
	
				// An escape resets the buffer but keeps _c, so a style marker right after an
				// escape is judged by the character before it.
				if (acceptEscape(c, r, plaintext)) {
					plaintext.setLength(0);
					continue;
				}
	
				plaintext.append((char) c);
				_c = c;
			}
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Turns '%' followed by any character other than a newline into a single "%x" tag after
	 * flushing pending text; for a '%' at end of input it returns false and the caller keeps the
	 * '%' as plain text.
	 */
	private boolean acceptEscape(int c, StringReader r, StringBuilder plaintext) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptEscape");
		
		try {
			if (c != '%')
				return false;
			
			c = r.read();
			if (c==-1 || c=='\n')
				return false;
			
			acceptText(plaintext.toString());
			for (int i=0; i<m_listeners.size(); i++)
				m_listeners.get(i).onSingleTag("%" + (char)c);
			
			return true;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Tries the code macro first and then json, both on the main reader.
	 */
	private WikiMacroDef acceptPreformattedMacro(StringReader r) {
		WikiMacroDef macro = WikiParserUtils.acceptMacro(m_reader, "code");
		if (macro == null) {	
			macro = WikiParserUtils.acceptMacro(m_reader, "json");
		}
	
		return macro;
	}
	
	/**
	 * Handles a line that is not a header, table or list. It collects raw characters up to the
	 * newline, or up to where a code or json macro begins, and inline-parses them. Then it maps
	 * line ends to events and finally processes a macro found mid-line, whose body may span later
	 * lines.
	 */
	private void doMixedLine() throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doMixedLine");
		
		try {
			StringBuilder ss = new StringBuilder();
	
			WikiMacroDef macro = acceptPreformattedMacro(m_reader);
			if (macro != null) {
				doPreformattedMacro(macro);
				return;
			}
	
			int ch = m_reader.read();
			while (ch != -1 && ch != '\n' && macro == null) {
				macro = acceptPreformattedMacro(m_reader);
				if (macro != null) {
					ss.append((char) ch);
					break;
				}
	
				ss.append((char) ch);
				ch = m_reader.read();
			}
	
			if (!"".equals(ss))
				doMixedText(ss.toString());
	
			// ch is a newline only when the line ended normally; after a macro break it is the
			// character before the macro.
			if (ch=='\n') {
				int c = m_reader.read();
				// Two or more newlines in a row become a single "P" tag, and every blank line is
				// consumed.
				if (c == '\n') {
					while (c == '\n')
						c = m_reader.read();
					for (IWikiParserListener l : m_listeners)
						l.onSingleTag("P");
					if (c != -1)
						m_reader.unRead(c);
				} else {
					if (c != -1)
						m_reader.unRead(c);
	
					// A single newline becomes a "\n" tag unless the next line is a header, table
					// or list, which start their own elements.
					if (!isWholeLineElement()) {
						for (IWikiParserListener l : m_listeners)
							l.onSingleTag("\n");
					}
				}
			}
	
			if (macro != null)
				doPreformattedMacro(macro);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Probes the next line in doReturn mode. Probes that match stop right after their marker
	 * without rewinding, so the reader is stepped back by the distance moved since the saved
	 * position; failed probes rewind themselves.
	 */
	private boolean isWholeLineElement() throws EWikiError {

		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "isWholeLineElement");
		
		try {
			int pos = m_reader.getPosition();
			if ((acceptHeader(true) || acceptTable(true) || acceptList(-1, true))) {
				int current = m_reader.getPosition();
				for (int i = pos; i < current; i++) {
					m_reader.unRead(-1);
				}
				return true;
			}
	
			return false;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
		
	}

	/**
	 * The order matters: header, then table, then list, and only then plain mixed text.
	 */
	private void doTextLine() throws EWikiError{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doTextLine");
		
		try {
			if (acceptHeader(false) || acceptTable(false) || acceptList(-1, false))
				return;
	
			doMixedLine();
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Groups consecutive lines that pass acceptTableRow into rows under one TABLE tag; with
	 * doReturn true it only reports whether the next line is a row. A code or json macro found on
	 * a row cuts that row's text short, and the macro held in code when the rows run out is
	 * processed after TABLE closes.
	 */
	private boolean acceptTable(boolean doReturn) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptTable");
		
		try {
	
			if (!acceptTableRow())
				return false;
	
			if (doReturn)
				return true;
	
			sendLineTagStartedEvents("TABLE");
	
			WikiMacroDef code = null;
			while (acceptTableRow()) {
				// Write first character of next line (if line starts with an escape)
	
				StringBuilder line = new StringBuilder(expectEscape(m_reader));
	
					// Read rest of the line.
					int ch = m_reader.read();
					while (ch != -1 && ch != '\n'){
	
						// Break on the line if code macro found.
						code = WikiParserUtils.acceptMacro(m_reader, "code");
						if (code == null)
							code = WikiParserUtils.acceptMacro(m_reader, "json");
						if (code!=null){
							line.append((char) ch);
							break;
						}
						line.append((char) ch);
						line.append(expectEscape(m_reader));
						ch = m_reader.read();
					}
	
					doTableRow(line.toString());
			}
	
			sendLineTagEndedEvents("TABLE");
	
			if (code != null)
				doPreformattedMacro(code);
	
			return true;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	
	
	/**
	 * The tag is pushed before listeners are notified; the end methods pop and check before
	 * notifying, so a mismatched end raises its error before listeners see it.
	 */
	private void sendLineTagStartedEvents(String tag) throws EWikiError{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "skipMacro");
		
		try {
			pushLineTag(tag);
	
			for (IWikiParserListener l : m_listeners)
				l.onStartTag(tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private void sendIntralineTagStartedEvents(String tag) throws EWikiError{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendIntralineTagStartedEvents");
		
		try {
			pushIntralineTag(tag);
	
			for (IWikiParserListener l : m_listeners)
				l.onStartTag(tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private void sendContentEvents(String content) throws EWikiError{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendContentEvents");
		
		try {
			for (IWikiParserListener l : m_listeners)
				l.onContent(content);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private void sendLineTagEndedEvents(String tag) throws EWikiError{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendLineTagEndedEvents");
		
		try {
			popLineTag(tag);
	
			for (IWikiParserListener l : m_listeners)
				l.onEndTag(tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private void sendIntralineTagEndedEvents(String tag) throws EWikiError{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "sendIntralineTagEndedEvents");
		
		try {
			popIntralineTag(tag);
	
			for (IWikiParserListener l : m_listeners)
				l.onEndTag(tag);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/*
	 * Nested lists
	 *
	 * <OL>
	 *   <LI>Item 1
	 *      <UL>
	 *         <LI> Item 1.1
	 *	       <UL>
	 *              <LI> Item 1.1.1
	 *              </LI>
	 *	       </UL>
	 *         </LI>
	 *      </UL>
	 *   </LI>
	 *   <LI>Item 2
	 *   </LI>
	 *   <LI>Item 3
	 *   </LI>
	 * </OL>
	 * OL
	 *    LI
	 *      UL
	 *         LI
	 *	       UL
	 *   		LI
	 */
	
	private boolean acceptList(int prevlit, boolean doReturn) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptList");
		
		try {
			// Leading spaces are consumed before the marker and put back if no list is found.
			String spaces = skipSpaceChars();
	
			StringBuilder lit = new StringBuilder();
			int ch = m_reader.read();
	
			// Marker characters are accumulated until a space follows and isList accepts marker
			// plus space, e.g. "** item" gives lit "**". Reaching a newline or end of input first
			// rewinds everything. With doReturn true the method returns just after the marker
			// without rewinding.
			if (ch == '*' || ch == '#' || ch == '-') {
				while (true) {
					if (ch == -1 || ch == '\n') {
						for (int i = 0; i < spaces.length(); i++)
							m_reader.unRead(spaces.charAt(i));
	
						for (int i = 0; i < lit.length(); i++)
							m_reader.unRead(lit.charAt(i));
	
						if (ch!=-1)
							m_reader.unRead(ch);
						return false;
					}
					lit.append((char) ch);
	
					ch = m_reader.read();
					if (ch == ' ' && WikiParserUtils.isList(lit.toString() + (char) ch)) {
						if (doReturn)
							return true;
	
						// A marker whose first character differs from the enclosing one closes the
						// current LIST (if any) and opens a new one. For example "* a\n# b" gives
						// two LIST elements, while "* a\n* b" stays in one.
						if (lit.charAt(0) != prevlit) {
							if (prevlit != -1)
								sendLineTagEndedEvents("LIST");
							sendLineTagStartedEvents("LIST");
						}
	
						doListItem(lit.toString());
	
						// Each list line calls this method again for the next line, so only the
						// innermost call, the one that finds no further list line, ends the last
						// LIST. Nesting depth therefore grows by one per consecutive list line.
						if (!acceptList(lit.charAt(0), false))
							sendLineTagEndedEvents("LIST");
						return true;
					}
				}
			} else if (ch != -1){
				m_reader.unRead(ch);
			}
	
			return false;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}

	/**
	 * Opens a line tag named by the marker itself, e.g. "**", and collects the item text up to the
	 * newline or end. A preformatted macro is processed where it is found, consuming its body. Any
	 * other macro is stepped back over so its characters are read again: as text, or at the start
	 * of the next line when isMacroStartedFromNewLine holds, which ends the item.
	 */
	private void doListItem(String lit) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doListItem");
		
		try {
			sendLineTagStartedEvents(lit);
			skipSpaceChars();
			
			WikiMacroDef macro = null;
			
			StringBuilder ss = new StringBuilder();
			while (true) {
				macro = WikiParserUtils.acceptMacro(m_reader, null);
				if (macro != null) {
					if (WikiParserUtils.isPreformattedMacro(macro.getName())){
						doPreformattedMacro(macro);
					}else{
						for (int i = 0; i < macro.getSource().length(); i++) {
							m_reader.unRead(0);
						}
						if (WikiParserUtils.isMacroStartedFromNewLine(macro.getName()))
							break;
					}
				}
	
				int ch = m_reader.read();
	
				if (ch == '\n' || ch==-1)
					break;
	
				ss.append((char) ch);
			}
	
			doMixedText(ss.toString());
	
			sendLineTagEndedEvents(lit);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	private boolean acceptTableRow() throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "acceptTableRow");
		
		try {
	
			String spaces = skipSpaceChars();
	
			int c1 = m_reader.read();
	
			int c2 = m_reader.read();
	
			if (WikiParserUtils.isTable((char) c1, (char) c2)) {
				m_reader.unRead(c1);
				m_reader.unRead(c2);
				return true;
			}
	
			for (int i = 0; i < spaces.length(); i++)
				m_reader.unRead(spaces.charAt(i));
	
			if (c1!=-1)
				m_reader.unRead(c1);
			if (c2!=-1)
				m_reader.unRead(c2);
			return false;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * The row starts with a cell marker that is either "||" or its first single character, and
	 * doTableCell then parses the cells one after another.
	 */
	private void doTableRow(String row) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doTableRow");
		
		try {
			sendLineTagStartedEvents("TABLE_ROW");
	
			StringReader r = new StringReader(row);
			int c1 = r.read();
			int c2 = r.read();
			if(!"||".equals(""+(char) c1+(char) c2)){
				r.unRead(c2);
				doTableCell(""+(char) c1, r);
			}else{
				doTableCell("||", r);
			}
			sendLineTagEndedEvents("TABLE_ROW");
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Collects cell text up to the next marker pair for which isTable holds. The check is skipped
	 * when the previous and current characters are both backslashes, so a line break does not
	 * split the cell. skipMacro copies macros, escapes, images and links whole, so markers inside
	 * them do not end the cell. A non-empty cell is wrapped in an intraline tag named by its
	 * marker and followed by a recursive call for the next cell; an empty one stops the row. For
	 * example "|a|b|" gives cells "a" and "b", and the final '|' ends the row.
	 */
	private void doTableCell(String tb, StringReader r)	throws EWikiError{
	
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "doTableCell");
		
		try {
			StringBuilder cc = new StringBuilder();
			String sm = skipMacro(r);
			if (sm != null) {
				cc.append(sm);
			}
			int _ch = -1;
			int ch = r.read();
			int ch_ = r.read();
	
			while ((ch != -1) && (!WikiParserUtils.isTable((char) ch, (char) ch_) || (_ch==("\\\\").charAt(0) && ch==("\\\\").charAt(1)))) {
				
				if (ch_!=-1)
					r.unRead(ch_);
				sm = skipMacro(r);
				while (sm != null) {
					cc.append((char)ch);
					cc.append(sm);
					sm = skipMacro(r);
					ch = r.read();
				}
					
				ch_ = r.read(); 
	
				if (WikiParserUtils.isTable((char) ch, (char) ch_) && (_ch!=("\\\\").charAt(0) || ch!=("\\\\").charAt(1))) {
					break;
				} else{
					if (ch!=-1)
						cc.append((char) ch);
	
					_ch = ch;
					ch  = ch_;
					ch_ = r.read();
				}
			}
	
			if (!"".equals(cc.toString())) {
				sendIntralineTagStartedEvents(tb);
	
				doMixedText(cc.toString());
	
				sendIntralineTagEndedEvents(tb);
				
				if (ch!=-1) {
					if ("||".equals(""+(char) ch+(char) ch_)) {
						doTableCell("||", r);
					} else {
						if (ch_!=-1)
							r.unRead(ch_);
						doTableCell("" + (char) ch, r);
					}
				}
			}
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * Consumes any leading escape pairs and a run of macros with escapes between them, then at
	 * most one image and one link, and returns their source text, or null when nothing was
	 * consumed. With fireEvents false the image and link calls never touch the null text buffer.
	 */
	private String skipMacro(StringReader r) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "skiMacro");
		
		try {
			String ss = expectEscape(r);

			WikiMacroDef macro = WikiParserUtils.acceptMacro(r, null);
			while (macro != null) {
				if (macro!=null)
					ss += macro.getSource();
				ss += expectEscape(r);
				macro = WikiParserUtils.acceptMacro(r, null);
			}
			
			// skip images and links
			String imgs = acceptImage(r, null, false);
			if (imgs != null)
				ss += imgs;
			String lks = acceptLink(r, null, false);
			if (lks != null)
				ss += lks;
	
			if (ss==null || "".equals(ss))
				return null;
	
			return ss;
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	/**
	 * CRLF is normalized to LF so every line test only has to look for '\n'. A critical error gets
	 * the normalized text attached and is wrapped in EWikiError, other EWikiError exceptions pass
	 * through unchanged, and endTicket is not sent in either case. Tags still open at the end are
	 * neither closed nor reported.
	 */
	public void parse(String wiki) throws EWikiError
	{
		Object psi = null; if (m_profler != null) psi = m_profler.enterItem(this.getClass().getName(), "parse");
		
		try {
			wiki = wiki.replaceAll("\r\n", "\n");
			
			m_reader = new StringReader(wiki);
	
			m_reader.setDebug(m_debug);
			
			m_tagStack.clear();
	
			for (IWikiParserListener l : m_listeners)
				l.beginTicket();
	
			while (expectTextLine()) 
				doTextLine();

			for (IWikiParserListener l : m_listeners)
				l.endTicket();

		} catch (EWikiCriticalError e) {
			e.setWiki(wiki);
			throw new EWikiError("Critical wiki error happened. Please send the details of this error to support@helpdesk.example", e);
		} finally {
			if (m_profler != null) m_profler.leaveItem(psi);
		}
	}
	
	public boolean isConsoleOutput() {
		return m_debug;
	}

	/**
	 * Sets the flag read by isConsoleOutput; it reaches the reader only when the next parse
	 * starts.
	 */
	public void setConsoleOutput(boolean value) {
		m_debug = value;
	}
	
	public IDebugProfiler getProfler() {
		return m_profler;
	}

	public void setProfiler(IDebugProfiler profler) {
		m_profler = profler;
	}
}
