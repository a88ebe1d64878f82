/*
 * XML element names for ticket document elements, one constant per element kind. They cover
 * dataset and aggregate field definitions, the ticket with its text, links, images, headers,
 * lists, tables and paragraphs, header and footer sections, code, JSON and escaped blocks, and
 * user macros. Most names are camel case. Dataset parameters use "param", and plain and container
 * user macros use "macro" and "cmacro".
 */
package com.beldevex.dom;

public class TicketElementXmlTags {
	public static String DATASET_FIELD_DEF = "datasetFieldDef";
	public static String AGGREGATE_FIELD_DEF = "aggregateFieldDef";
	public static String TICKET_DEF = "ticketDef";
	public static String DATASET_DEF = "datasetDef";
	public static String DATASET_PARAM = "param";
	public static String TICKET_TEXT = "ticketText";
	public static String TICKET_LINK = "ticketLink";
	public static String TICKET_IMAGE = "ticketImage";
	public static String TICKET_HEADER = "ticketHeader";
	public static String TICKET_NEW_LINE = "ticketNewLine";
	public static String TICKET_TEXT_EFFECT = "ticketTextEffect";
	public static String TICKET_LIST = "ticketList";
	public static String TICKET_LIST_ITEM = "ticketListItem";
	public static String TICKET_TABLE = "ticketTable";
	public static String TICKET_TABLE_ROW = "ticketTableRow";
	public static String TICKET_TABLE_CELL = "ticketTableCell";
	public static String TICKET_PARAGRAPH = "ticketParagraph";
	public static String DATASET_GROUPING_DEF = "datasetGroupingDef";
	public static String HEADER = "header";
	public static String FOOTER = "footer";
	public static String TICKET_CODE = "ticketCode";
	public static String TICKET_JSON = "ticketJSON";
	public static String TICKET_ESCAPED = "ticketEscaped";
	public static String TICKET_USER_MACRO = "macro";
	public static String TICKET_USER_CONTAINER_MACRO = "cmacro";
}
