/*
 * Constants for the wiki syntax: markup characters for styles, tables, lists, links, images and
 * escaping, plus macro names and the arrays that WikiParserUtils searches to classify a macro name
 * as single, container, style, line-start or single-parameter.
 */
package com.beldevex.wiki;

public class WikiTags {
	public static final String GROUP_BY = "group-by";
	public static final String DATASET_BODY = "dbody";
	
	public static final String[] TICKET_HEADER = { "h1.", "h2.", "h3.", "h4.", "h5.", "h6."};


	public static final String TAB = "0x09";
	
	/**
	 * As a Java literal this is two backslash characters, the line-break marker.
	 */
	public static final String BR = "\\\\";
	
	public static final char NEWLINE = '\n';
	
	public static final char PARAGRAPH = 'P';

	public static final char ESCAPE = '%';
	
	public static final char TABLE_CELL_BORDER = '|';
	public static final String TABLE_HEADER_BORDER = "||";
	public static final char TABLE_NO_BORDER = '\\';
	
	/**
	 * The two-character header border comes first in this array.
	 */
	public static final String[] TABLEBORDER = { TABLE_HEADER_BORDER, ""+TABLE_NO_BORDER, ""+TABLE_CELL_BORDER};
	
	public static final String TABLE_ROW = "TABLE_ROW";
	
	public static final String TEXT = "TEXT";
	
	public static final String TABLE = "TABLE";
	
	public static final String LIST = "LIST";
	public static final char LIST_CHAR1 = '*';
	public static final char LIST_CHAR2 = '#';
	/**
	 * '-' is the same character as DELETED, so it marks both a one-level list and struck-through
	 * text.
	 */
	public static final char LIST_CHAR3 = '-';
	
	//strong
	public static final char BOLD = '*';
	//em
	public static final char ITALIC = '_';
	//strike
	public static final char DELETED = '-';
	//ins
	public static final char UNDERLINE = '+';
	//sup
	public static final char SUPERSCRIPT = '^';
	//sub
	public static final char SUBSCRIPT = '~';
	//img
	public static final char IMAGECHAR = '!';
	
	public static final String CODE = "code";
	public static final String JSON = "json";
	
	//link
	public static final char START_LINK_CHAR = '[';
	public static final char END_LINK_CHAR = ']';
	
	public static final String LINK = "link";
	
	public static final String DATASET_MACRO = "dataset";
	public static final String GROUP_HEADER = "header";
	public static final String GROUP_FOOTER = "footer";
	
	public static final String FUNC_SUM = "sum";
	public static final String FUNC_AVERAGE = "avg";
	public static final String FUNC_MAX = "max";
	public static final String FUNC_MIN = "min";
	public static final String FUNC_COUNT = "count";

	public static final String[] TICKET_AGG_FUNCTIONS = { FUNC_SUM, FUNC_AVERAGE, FUNC_MAX, FUNC_MIN, FUNC_COUNT};

	
	public static final String PARAM = "param";
	public static final String AFIELD = "afield";
	public static final String FIELD = "field";
	public static final String[] SINGLE_MACRO = {PARAM, FIELD, AFIELD};
	public static final String[] SINGLE_PARAM_TAGS = { GROUP_BY, CODE, JSON };
	public static final String[] STYLE_MACRO = { ""+BOLD, ""+UNDERLINE, 
		""+ITALIC, ""+SUBSCRIPT, ""+SUPERSCRIPT, ""+DELETED};
	
	/**
	 * Besides named macros, this includes the single-character style, image and link markers, so a
	 * name such as "*" counts as a container.
	 */
	public static final String[] CONTAINER_MACRO = {
		CODE, JSON, DATASET_MACRO, DATASET_BODY, GROUP_BY,
		GROUP_HEADER, GROUP_FOOTER, 
		BOLD +"", ITALIC+"", DELETED+"", UNDERLINE+"", 
		SUPERSCRIPT+"", SUBSCRIPT+"", IMAGECHAR+"", 
		START_LINK_CHAR +"", END_LINK_CHAR+""
			};

	/**
	 * A subset of CONTAINER_MACRO: only the named block macros, without the single-character
	 * markers.
	 */
	public static final String[] CONTAINER_MACRO_BREAKLINE = {
			CODE, JSON, DATASET_MACRO, DATASET_BODY, GROUP_BY,
			GROUP_HEADER, GROUP_FOOTER
	};
}
