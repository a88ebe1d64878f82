/*
 * Maps a wiki tag or macro name to a fresh handler object whose hooks build the matching DOM
 * elements, and supplies default hooks for subclasses. getTagParams serves markup tags and
 * getMacroParams serves macros. Both first try the shared TEXT, "!" and link cases, and both throw
 * EWikiCriticalError when nothing matches. The default end hooks close the element on the context,
 * so a subclass whose start hook opens one tracked element gets the pairing without extra code.
 * The other hooks do nothing unless overridden.
 */
package com.beldevex.dom.domgenerator;

import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.params.TicketImageParams;
import com.beldevex.dom.domgenerator.params.TicketLinkParams;
import com.beldevex.dom.domgenerator.params.TicketTextParams;
import com.beldevex.dom.domgenerator.params.containermacro.TicketContainerMacroParams;
import com.beldevex.dom.domgenerator.params.macro.TicketCodeParams;
import com.beldevex.dom.domgenerator.params.macro.TicketDatasetBodyParams;
import com.beldevex.dom.domgenerator.params.macro.TicketDatasetDefParams;
import com.beldevex.dom.domgenerator.params.macro.TicketDatasetGroupingDefParams;
import com.beldevex.dom.domgenerator.params.macro.TicketFooterDefParams;
import com.beldevex.dom.domgenerator.params.macro.TicketHeaderDefParams;
import com.beldevex.dom.domgenerator.params.macro.TicketJsonParams;
import com.beldevex.dom.domgenerator.params.macro.TicketTextEffectParams;
import com.beldevex.dom.domgenerator.params.singlemacro.TicketDatasetDefParamParams;
import com.beldevex.dom.domgenerator.params.singlemacro.TicketFieldDefParams;
import com.beldevex.dom.domgenerator.params.singlemacro.TicketSimpleMacroParams;
import com.beldevex.dom.domgenerator.params.tags.TicketBRParams;
import com.beldevex.dom.domgenerator.params.tags.TicketEscapedParams;
import com.beldevex.dom.domgenerator.params.tags.TicketHeaderParams;
import com.beldevex.dom.domgenerator.params.tags.TicketListItemParams;
import com.beldevex.dom.domgenerator.params.tags.TicketListParams;
import com.beldevex.dom.domgenerator.params.tags.TicketNewLineParams;
import com.beldevex.dom.domgenerator.params.tags.TicketParagraphParams;
import com.beldevex.dom.domgenerator.params.tags.TicketTableCellParams;
import com.beldevex.dom.domgenerator.params.tags.TicketTableParams;
import com.beldevex.dom.domgenerator.params.tags.TicketTableRowParams;
import com.beldevex.wiki.EWikiCriticalError;
import com.beldevex.wiki.WikiTags;

/**
 * Карта генерации DOM:
 * 
 * для тегов:
 * 	- TEXT
 * 	- Заголовок
 * 	- TABLE
 *     - TABLE_ROW
 *      - (|, ||, \)
 * 	- LIST
 * 	- * # - - элементы списка
 * 	- %
 * 	- \\
 * 	- \n
 * 	- P
 * 	- !
 * 	- link - ссылки
 * 
 * для макросов
 * 	- зарегистрированные простые и контейнерные
 *  - * _ + ~ ^ - - текстовые эффекты
 *  - code, json, dataset, group-by, dbody, header, footer, afield, field, param
 */
public abstract class DOMGeneratorParams {
	
	/**
	 * link compares case-insensitively, while TEXT and ! must match exactly; null means no shared
	 * rule applies.
	 */
	private static DOMGeneratorParams getCommon(String tag){
		if ("TEXT".equals(tag)){
			return new TicketTextParams();
		}

		if (tag.equals("!")){
			return new TicketImageParams();
		}

			
		if (tag.equalsIgnoreCase("link")){
			return new TicketLinkParams();
		}

		return null;
	}

	public static DOMGeneratorParams getTagParams(String tag){
		DOMGeneratorParams p = getCommon(tag);
		if (p != null) return p;
		
		// The six header tags come from WikiTags.TICKET_HEADER at indices 0 to 5.
		if (WikiTags.TICKET_HEADER[0].equals(tag) ||
				WikiTags.TICKET_HEADER[1].equals(tag) ||
				WikiTags.TICKET_HEADER[2].equals(tag) ||
				WikiTags.TICKET_HEADER[3].equals(tag) ||
				WikiTags.TICKET_HEADER[4].equals(tag) ||
				WikiTags.TICKET_HEADER[5].equals(tag)
			){
			return new TicketHeaderParams();
		}

		if (tag.equals("TABLE")){
			return new TicketTableParams();
		}

		if (tag.equals("TABLE_ROW")){
			return new TicketTableRowParams();
		}
		
		// A single backslash is a table cell, while the two-backslash tag is matched further down
		// as a line break.
		if (tag.equals("|") || tag.equals("||") || tag.equals("\\")){
			return new TicketTableCellParams();
		}
		
		if (tag.equals("LIST")){
			return new TicketListParams();
		}
		
		// From here on only the first character is tested, so the tag must be non-empty; for
		// example "**" and "#x" both become list items.
		if (tag.charAt(0) == '*' || tag.charAt(0) == '#' || tag.charAt(0) == '-'){
			return new TicketListItemParams();
		}
		
		if (tag.charAt(0) == '%'){
			return new TicketEscapedParams();
		}
		
		if (tag.equals("\\\\")){
			return new TicketBRParams();
		}
		
		if (tag.charAt(0) == '\n'){
			return new TicketNewLineParams();
		}

		// Only an uppercase P at the start selects a paragraph, so any tag that begins with P and
		// reaches this point does too.
		if (tag.charAt(0) == 'P'){
			return new TicketParagraphParams();
		}
		
		
		throw new EWikiCriticalError("DOMGeneratorParams: Generation rules not found for tag " + tag);
	}

	public static DOMGeneratorParams getMacroParams(String tag){
		DOMGeneratorParams p = getCommon(tag);
		if (p != null) return p;

		// Registered macros are checked before the built-in names below, so a registered macro
		// named code replaces the built-in one. A registered definition of another macro type
		// falls through to the built-ins.
		ITicketMacroDef tmDef = RegisteredMacros.byName(tag, false);
		if (tmDef != null){
			if (tmDef.getMacroType() == MacroType.SIMPLE_MACRO) {
				return new TicketSimpleMacroParams(tmDef);
			} else if (tmDef.getMacroType() == MacroType.CONTAINER_MACRO) {
				return new TicketContainerMacroParams(tmDef);
			}
		}		


		// Text effects match only these exact one-character tags.
		if (tag.equals("*") || tag.equals("_") || tag.equals("+") || tag.equals("~") || tag.equals("^") || tag.equals("-")){
			return new TicketTextEffectParams();
		}

		if (tag.equalsIgnoreCase("code")){
			return new TicketCodeParams();
		}


		if (tag.equalsIgnoreCase("json")){
			return new TicketJsonParams();
		}

		
		if (tag.equalsIgnoreCase("dataset")){
			return new TicketDatasetDefParams();
		}

		if (tag.equalsIgnoreCase("group-by")){
			return new TicketDatasetGroupingDefParams();
		}

		if (tag.equalsIgnoreCase("dbody")){
			return new TicketDatasetBodyParams();
		}

		if (tag.equalsIgnoreCase("header")){
			return new TicketHeaderDefParams();
		}

		if (tag.equalsIgnoreCase("footer")){
			return new TicketFooterDefParams();
		}
		
		// afield and field share one handler, each matched case-insensitively.
		if ("afield".equalsIgnoreCase(tag) || "field".equalsIgnoreCase(tag)){
			return new TicketFieldDefParams();
		}

			
		if ("param".equalsIgnoreCase(tag)){
			return new TicketDatasetDefParamParams();
		}


		throw new EWikiCriticalError("DOMGeneratorParams: Generation rules not found for macro " + tag);
	}
	

	/**
	 * The start, content and single hooks are no-op defaults; subclasses override the ones they
	 * need.
	 */
	public void doStartTag(IDOMGeneratorContext context){
	}

	/**
	 * Closes whatever the matching start hook opened. A subclass that opens nothing in doStartTag
	 * must override this, or it pops the parent element instead.
	 */
	public void doEndTag(IDOMGeneratorContext context){
		context.closeElement();
	}
	
	public void doContent(IDOMGeneratorContext context){
	}

	public void doSingleTag(IDOMGeneratorContext context){
	}

	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError{		
	}


	/**
	 * The same pairing rule as doEndTag applies to macros.
	 */
	public void doEndMacro(IDOMGeneratorContext context) throws EWikiError{
		context.closeElement();
	}


		
	public void doSingleMacro(IDOMGeneratorContext context) throws EWikiError{		
	}
}
