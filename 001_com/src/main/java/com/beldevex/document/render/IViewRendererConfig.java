/*
 * Declares the settings and callbacks a renderer draws on: class names, click handlers and link
 * targets, date and field formatting, and notices of progress such as new datasets, rows,
 * summaries, aggregates, errors and completion. It also carries hooks for images, diagrams,
 * reports, HTML includes and user macros, plus URL encoding and the session id.
 */
package com.beldevex.document.render;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.document.elements.TicketImage;
import com.beldevex.document.elements.TicketLink;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;
import com.beldevex.dom.ConvertParameters;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IViewRendererConfig {
	
	/**
	 * Each CLASS_ method returns a class name string; CLASS_FOUND alone takes an index.
	 */
	public String CLASS_FOUND(int i);
	public String CLASS_SECTION();
	public String CLASS_SECTIONROW(); 
	public String CLASS_SECTIONCOLUMN(); 
	public String CLASS_IMAGE();
	public String CLASS_QUOTEHEADER();
	public String CLASS_QUOTEBODY();
	public String CLASS_CODE();
	public String CLASS_LIST();
	public String CLASS_SIMPLE_TABLE();
	public String CLASS_SIMPLE_TABLE_TD_NOBORDER();
	
	public String formatQuoteHeader(String date, String ticket);
	
	// common call-backs
	public String getLinkHrefOnClick(String href);
	public String getAnchorOnClick(String anchor, String style);	
	public String getReportLinkHref(TicketSimpleMacro m, ConvertParameters cp);
	
	/**
	 * Cloak support: a click handler built from a guid, and class names for the header and for the
	 * collapsed and expanded icon and block.
	 */
	String getCloakOnClick(String guid);
	String CLASS_CLOAK_ICON_COLLAPSED();
	String CLASS_CLOAK_BLOCK_COLLAPSED();
	String CLASS_CLOAK_ICON_EXPANDED();
	String CLASS_CLOAK_BLOCK_EXPANDED();
	String CLASS_CLOAK_HEADER();
	
	// formatting
	public String getFormattedDate(long l, String format);
	public String getFormattedDateTime(long l, String format);
	public String getStringFmt(String key, String param1);
	/**
	 * Field rendering and comparison both receive the field's metadata along with its value.
	 */
	public String renderField(DataField field, String format, FieldMetadata fmeta);
	public int compareFields(DataField d1, FieldMetadata fm1, DataField d2, FieldMetadata fm2);
	
	/*
	 *	Set to link "rendererParam" of "elementCollectionProccessing" method
	 */
	public void setRendererParam(String rendererParamName, String rendererParamValue);
	
	public void rendererInitialized();
	
	public void renderComplete(String rendered);
	
	//Link to another ticket. Return safe HTML to render
	public String onTicketLink(TicketLink linkModel);

	public void onTicketComplete(TicketItem item);
	
	/**
	 * The value parameter carries text rather than a DataField.
	 */
	public void onNewAfield(AggDatasetFieldItem afield, DataRecordSetItem item, String value);

	public void onNewRow(DatasetItem dataset, String string);
	public void onNewGroupingSummary(DatasetItem dataset, String string);

	public void onNewDataset(DatasetItem dataset);
	public void onDatasetError(DatasetItem dataset, Throwable error);
	
	String urlEncode(String in);

	public void onThisFileAttachmentImage(Long fileId, TicketImage model);

	/**
	 * Extra attributes and styles are collected in LinkedHashMaps, so entries keep the order in
	 * which they are added.
	 */
	public void fillImageExtraAttribs(TicketImage image, String src, LinkedHashMap<String, String> attribs, LinkedHashMap<String, String> styles);

	/**
	 * Receives the output builder rather than returning a string.
	 */
	public void initDiagram(TicketSimpleMacro model, Map<String, String> params, StringBuilder output);

	public void initReport(TicketSimpleMacro model, ConvertParameters cp);

	public void initHtmlInclude(TicketSimpleMacro model);

	/**
	 * Also gets the record being rendered, giving macros access to the current row.
	 */
	public void initUserMacro(ITicketMacro m, String baseTicketUrl, DatasetRecordItem current);
	
	public String getSessionId();
}
