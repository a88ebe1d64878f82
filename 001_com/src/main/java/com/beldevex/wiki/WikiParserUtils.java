/*
 * Helpers for a wiki-markup parser: character classifiers for style, punctuation and line-boundary
 * characters, lookups that decide what kind of macro a name denotes, and a small reader-driven
 * parser for macro headers such as {name:params}. Macro lookups first check the fixed name arrays
 * in WikiTags and then fall back to RegisteredMacros, so registered macros can extend the built-in
 * sets. acceptMacro reads a header from a StringReader and rewinds the reader when no macro is
 * recognized. The remaining methods escape and unescape text with '%', parse image attributes and
 * escape link or image bodies.
 */
package com.beldevex.wiki;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;

import java.util.HashMap;
import java.util.List;

public class WikiParserUtils {
	public static final int WIKI_SYNTAX_VERSION = 1;
	
	public static boolean isAlpha(int c){
		return (c>='a' && c<='z') || (c>='A' && c<='Z');
	}

	public static boolean isNumeric(int c){
		return c>='0' && c<='9';
	}
	
	public static boolean isSpaceChar(int c) {
		return (c==' '||c=='\t');
	}
	
	public static boolean isPunctuationChar(int c) {
		return (c=='.'||c==','||c=='!'||c=='?'||c==';'||c==':'||c==')');
	}
	
	/**
	 * The value -1 is treated like a line break, so end of input counts as a line boundary.
	 */
	public static boolean isLineBoundsChar(int c) {
		return (c==-1||c=='\r'||c=='\n'); 
	}

	/**
	 * A style marker may open only after whitespace, a line boundary or '('; this keeps markers
	 * inside words from being read as styling.
	 */
	public static boolean isCharBeforeStyleAllowed(int c) {
		return (isSpaceChar(c) || isLineBoundsChar(c) || c=='(');
	}
	
	public static boolean isCharAfterStyleAllowed(int c) {
		return (isSpaceChar(c) || isPunctuationChar(c) || isLineBoundsChar(c));
	}

	public static boolean isStyleChar(int c){
		switch (c) {
		case '*':
		case '-':
		case '_':
		case '+':
		case '~':
		case '^':
			return true;
		}
		return false;
	}

	/**
	 * Built-in names from SINGLE_MACRO match without regard to case; otherwise the registered
	 * definition must be of SIMPLE_MACRO type.
	 */
	public static boolean isSingleMacro(String macro){
		if (macro == null) return false;
		for (int i = 0; i < WikiTags.SINGLE_MACRO.length; i++) {
			if (macro.equalsIgnoreCase(WikiTags.SINGLE_MACRO[i])){
				return true;
			}
		}
		ITicketMacroDef mDef = RegisteredMacros.byName(macro, false);
		if (mDef != null)
			return mDef.getMacroType() == MacroType.SIMPLE_MACRO ;
		return false;
	}
	
	public static boolean isCodeMacro(String macro){
		if (macro == null) return false;
		if (macro.equalsIgnoreCase("code"))
			return true;
		return false;
	}
	
	public static boolean isMacroStartedFromNewLine(String macro){
		if (macro == null) return false;
		for (int i = 0; i < WikiTags.CONTAINER_MACRO_BREAKLINE.length; i++) {
			if (macro.equalsIgnoreCase(WikiTags.CONTAINER_MACRO_BREAKLINE[i])){
				return true;
			}
		}
		ITicketMacroDef mDef = RegisteredMacros.byName(macro, false);
		if (mDef != null){
			// option 2: macro must start at the beginning of a line
			return WikiOptions.isOptionEnabled(mDef.getWikiOptions(), 2);
		}
		return false;
	}

	public static boolean isContainerMacro(String macro){
		if (macro == null) return false;
			
		for (int i = 0; i < WikiTags.CONTAINER_MACRO.length; i++) {
			if (macro.equalsIgnoreCase(WikiTags.CONTAINER_MACRO[i])){
				return true;
			}
		}
		
		ITicketMacroDef mDef = RegisteredMacros.byName(macro, false);
		if (mDef != null)
			return mDef.getMacroType() == MacroType.CONTAINER_MACRO ;
		return false;
	}

	/**
	 * True when c1 is '|' or a backslash, except for a double backslash, which is the BR line
	 * break; c2 matters only for that check and for the "||" header border.
	 */
	public static boolean isTable(char c1, char c2) {
		if (c1 == WikiTags.TABLE_CELL_BORDER || c1 == WikiTags.TABLE_NO_BORDER) {
			// a line break is not a table
			if (c1 == WikiTags.BR.charAt(0) && c2 == WikiTags.BR.charAt(1))
				return false;
			return true;
		}
		if (c1 == WikiTags.TABLE_HEADER_BORDER.charAt(0) && c2 == WikiTags.TABLE_HEADER_BORDER.charAt(1))
			return true;
		return false;
	}
	
	/**
	 * True when the line starts with a list marker followed by a space: "** item" and "# x" match,
	 * while "*item" does not. A run of repeated markers is allowed only for '*' and '#', so "-- x"
	 * is not a list.
	 */
	public static boolean isList(String line){
		StringReader r = new StringReader(line);
		int ch = r.read();
		if (ch == WikiTags.LIST_CHAR1 || ch == WikiTags.LIST_CHAR2 || ch == WikiTags.LIST_CHAR3){
			int listType = ch;
			ch = r.read();
			//skip not ordered list(it always one level)
			if (listType != WikiTags.LIST_CHAR3){
				while (ch == listType){
					ch = r.read();
				}
			};
			//check next ch is space
			if (ch == ' '){
				return true;
			}
		}
		return false;
	}

	public static boolean isPreformattedMacro(String macroName) {
		return WikiTags.CODE.equals(macroName) || WikiTags.JSON.equals(macroName);
	}
	
	/**
	 * Consumes '{' and records it in src; any other character is stepped back so the caller can
	 * read it again.
	 */
	static boolean acceptMacroStart(StringReader r, StringBuilder src) {
		int c = r.read();
		if (c == '{'){
			src.append((char)c);
			return true;
		}
		else if (c != -1){
			r.unRead();
		};
		return false;
	}
	
	/**
	 * The first character may be anything except whitespace, '}', '=', '|' or end of input, so
	 * one-character style names such as "*" are accepted. Later characters must be letters,
	 * digits, '-' or '_'. Every character consumed is added to src.
	 */
	static String acceptMacroName(StringReader r, StringBuilder src) {
		StringBuilder name = new StringBuilder();
		int c = r.read();
		char ch = (char)c;
		//check first char
		if (isSpaceChar(c) || ch == '}' 
			|| ch == '=' || ch == '|' || c == -1){
			if (c != -1){
				r.unRead();
			};
			return null;
		}else{
			src.append(ch);
			name.append(ch);			
		}
		while (true){
			c = r.read();
			ch = (char)c;
			if (isAlpha(c) || isNumeric(c)
					|| ch == '-' || ch == '_'){
				src.append(ch);
				name.append(ch);			
			}else{
				if (c != -1){
					r.unRead();
				};
				break;
			}
		}
		return (name.length() == 0)?null:name.toString();
	}
	
	/**
	 * Parses a macro header such as "{param:name=x}" into name "param", source text
	 * "{param:name=x}" and parameters taken from "name=x". A non-empty macroName acts as a filter
	 * on the name that was read. If no closing '}' is found, or the name is not a single or
	 * container macro, the reader is stepped back once for each character in src.
	 */
	public static WikiMacroDef acceptMacro2(StringReader r, String macroName){
		WikiMacroDef def = null;
		StringBuilder src = new StringBuilder();
		if (acceptMacroStart(r, src)){
			String name = acceptMacroName(r, src);
			if (((name != null && isSingleMacro(name)) || isContainerMacro(name)) 
					&& (macroName == null || "".equals(macroName) || name.equals(macroName))
							){
				StringBuilder strparams = new StringBuilder();
				//take all spaces and ':'
				while (true){
					int c = r.read();
					if (c != -1){
						char ch = (char)c;
						if (isSpaceChar(ch) || ch == ':'){
							src.append(ch);
							continue;
						}
						else{
							r.unRead();
							break;
						}
					}
					break;
				}
				//read all go to '}'
				while (true){
					int c = r.read();
					if (c != -1){
						char ch = (char)c;
						if (ch == '}'){
							src.append(ch);						
							HashMap<String, String> params = 
								WikiMacroParamsParser.parseString(strparams.toString());
							def = new WikiMacroDef(name,src.toString());
							def.setParams(params);;
							break;
						}else{
							src.append(ch);
							strparams.append(ch);
						}
					}else{
						break;
					}
				}
			}
		};
		// src holds exactly the characters still consumed, because each character pushed back was
		// never appended, so this loop returns the reader to its starting position.
		if (def == null){
			for (int i = 0; i < src.length(); i++) 
				r.unRead();
		}
		return def;
	}
	
	public static WikiMacroDef acceptMacro(StringReader r, String macroName){
		return acceptMacro2(r, macroName);
	}

	/**
	 * A registered macro counts as single-parameter when exactly one of its parameters has no
	 * default or is mandatory.
	 */
	public static boolean isSingleParameterTag(String tagName) {
		if (tagName == null) return false;
		
		for (int i = 0; i < WikiTags.SINGLE_PARAM_TAGS.length; i++) {
			if (tagName.equalsIgnoreCase(WikiTags.SINGLE_PARAM_TAGS[i])){
				return true;
			}
		}
		int count = 0;
		ITicketMacroDef mDef = RegisteredMacros.byName(tagName, false);
		if (mDef != null){
			for (TicketMacroParamDef pDef : mDef.getParamDefs()) {
				if (pDef.getDefaultValue()==null || pDef.isMandatory()){
					count++;
				}
			}
			return count == 1;
		}
		return false;		
	}
	
	public static boolean isStyleMacro(String macroName) {
		if (macroName == null) return false;
		for (int i = 0; i < WikiTags.STYLE_MACRO.length; i++) {
			if (macroName.equalsIgnoreCase(WikiTags.STYLE_MACRO[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A container macro whose DOM options list allowed child macros accepts only those macros,
	 * compared by registered name, plus any DatasetDef. Every other element is rejected.
	 * Containers without such a list, and non-macro containers, accept anything.
	 */
	public static boolean isFriends(ICContainer container, TicketElement e) {
		if (container instanceof TicketContainerMacro){
			TicketContainerMacro cm = (TicketContainerMacro)container;
			ITicketMacroDef cmDef = RegisteredMacros.byName(cm.getMacroDefName(), true);
			if (cmDef.getDOMOptions(cm) != null && cmDef.getDOMOptions(cm).getAllowedChildMacros() != null){
				List<String> allowed = cmDef.getDOMOptions(cm).getAllowedChildMacros();
				if (e instanceof TicketContainerMacro){
					TicketContainerMacro em = (TicketContainerMacro) e;
					ITicketMacroDef emDef = RegisteredMacros.byName(em.getMacroDefName(), true);
					return allowed.contains(emDef.getName());
				};
				if (e instanceof TicketSimpleMacro){
					TicketSimpleMacro em = (TicketSimpleMacro) e;
					ITicketMacroDef emDef = RegisteredMacros.byName(em.getMacroDefName(), true);
					return allowed.contains(emDef.getName());
				};
				if (e instanceof DatasetDef){
					return true;
				};
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts plain or quoted numbers: "\"120\"" gives 120. A missing closing quote or non-digits
	 * throw, and setTicketImageParams ignores that attribute.
	 */
	private static int getIntValue(String val){
		if (val.startsWith("\"")){
			val=val.substring(1,val.indexOf("\"",1));
		}
		return Integer.parseInt(val);	
	}
	
	/**
	 * With startLineChars, characters that start a table or a list are also special; (char)-1 is
	 * passed only as a second character that can never complete "||" or a BR.
	 */
	public static boolean isSpecChar(char c, boolean startLineChars){
		if (isStyleChar(c) || '[' == c || ']' == c || WikiTags.IMAGECHAR == c || WikiTags.ESCAPE == c) return true;
		if (startLineChars){
			if (isTable(c,(char)-1)) return true;
			if (isList(c+" ")) return true;
		}
		return false;
	}
	
	public static String wikiEscape(String source){
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (isSpecChar(c, false)) res.append(WikiTags.ESCAPE);
			res.append(c);
		}
		return res.toString();
	}
	
	/**
	 * '%' makes the next character literal, so "%*a" becomes "*a"; a trailing lone '%' is kept as
	 * is.
	 */
	public static String wikiUnescape(String source){
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (WikiTags.ESCAPE == c && i < source.length()-1) {
				i++;
				c=source.charAt(i);
			}	
			
			res.append(c);
		}
		return res.toString();
	}
	
	/**
	 * Unlike wikiEscape, this also escapes table and list starters and braces.
	 */
	public static String escapeString(String source){
		if (source == null) return null;
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (isSpecChar(c, true) || '{' == c || '}' == c) res.append(WikiTags.ESCAPE);
			res.append(c);
		}
		return res.toString();
	}

	// check if link reference to an attached file
	private static boolean isAttachmentLink(String link) {
		if (link.contains("^")) {
			String idStr = link.substring(0, link.indexOf('^'));
			if ("".equals(idStr))return true;
			try {
				Long.parseLong(idStr);
			} catch (final NumberFormatException e) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Parses "pic.png|width=100, alt=Logo" into link "pic.png" plus attributes. Each
	 * comma-separated pair is trimmed and split on '='; only the first value part is used, and
	 * pairs without '=' or with unknown names are skipped.
	 */
	public static void setTicketImageParams(TicketImage image, String wikiContent){
		String[] content = wikiContent.split("\\|");
		if( content.length>1 ){ 
			String[] atts=content[1].split(",");
			for(String att: atts){
				String[] tmp=att.trim().split("=");
				if(tmp.length>1){
					String name=tmp[0];
					String val=tmp[1];
					
					try{
						if( "width".equalsIgnoreCase(name) ){
							image.setWidth(getIntValue(val)); 
						}else if( "height".equalsIgnoreCase(name) ){
							image.setHeight(getIntValue(val));
						}else if( "border".equalsIgnoreCase(name) ){
							image.setBorder(getIntValue(val));
						}else if( "alt".equalsIgnoreCase(name) ){
							image.setAlt(wikiUnescape(val));
						}else if( "title".equalsIgnoreCase(name) ){
							image.setTitle(wikiUnescape(val));
						}else if( "align".equalsIgnoreCase(name) ){
							image.setAlign(wikiUnescape(val));
						}else if( "bordercolor".equalsIgnoreCase(name) ){
							image.setBordercolor(wikiUnescape(val));
						}else if( "hspace".equalsIgnoreCase(name) ){
							image.setHspace(wikiUnescape(val));
						}else if( "vspace".equalsIgnoreCase(name) ){
							image.setVspace(wikiUnescape(val));
						}
					}catch(Exception e){
						// invalid attribute values are ignored
					}
				}
			}
		}
		// Type 3 is an attachment (id before '^', link after it). Type 2 is a link starting with
		// '$', which is removed. Any other link is type 1.
		String link = content[0];
		if (isAttachmentLink(link))
		{
			image.setType(3);
			image.setLink(wikiUnescape(link.substring(link.indexOf('^')+1)));
			image.setAttFileId(link.substring(0, link.indexOf('^')));
		}
		else
		{
			if(link.charAt(0)=='$'){
				image.setLink(link.substring(1));
				image.setType(2);
			}else{
				image.setLink(link);
				image.setType(1);
			}
		}
	}
	
	/**
	 * A body wrapped in '!' is an image: its delimiters are removed, inner brackets and '!' are
	 * escaped with '%', and the delimiters are put back. Other bodies also get '|' escaped, so
	 * "a|b" becomes "a%|b".
	 */
	public static String escapeLinkOrImageBody(String source, boolean respectLinkImage){
		boolean bImage = false;
		source = source.trim();
		if (source.length() > 1 && source.startsWith("!") 
				&& source.trim().endsWith("!")){
			source = source.substring(1, source.length()-1);
			bImage = true;
		}
		else{
			source = source.replaceAll("\\|", "%"+"\\|");
		}
		source = source.replaceAll("\\[", "%"+"\\[");
		source = source.replaceAll("\\]", "%"+"\\]");
		source = source.replaceAll("\\!", "%"+"\\!");
		if (bImage) return '!' + source + '!';
		return source;
	}
}
