/*
 * Writes an aggregate-field definition back out as one wiki-style {afield ...} marker with no
 * closing part. doStartTag writes name first, then func, format, dataset, visible and id, each
 * only when set. When getWikiSyntaxVersion() is below 1, ":" follows "afield" and "|" separates
 * attributes; otherwise spaces do both. The dataset attribute is left out when it names the
 * innermost dataset on the "datasets" context stack, which TicketDatasetDefParams pushes to.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.EWrongDOMException;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.Stack;

public class TicketAggregateFieldDefParams extends DOM2HtmlParams {

	/**
	 * Compares, ignoring case, only with the top of the "datasets" stack, so a field naming an
	 * outer dataset still gets its dataset attribute. With no stack the result is false.
	 */
	private boolean isCurrentDataset(IDOM2HtmlContext context, String datasetName) {
		Stack<DatasetDef> datasets = (Stack<DatasetDef>)context.getContextAttribute("datasets");
		if (datasets != null){
			DatasetDef dataset = datasets.peek();
			return dataset.getName().equalsIgnoreCase(datasetName); 
		}
		return false;
	}
	
	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		//NOOP
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		AggregateFieldDef afield = (AggregateFieldDef)context.current();
		context.append("{afield");

		if (null != afield.getName()){
			context.append(context.getWikiSyntaxVersion()<1?":":" ");
			context.append("name=\"" + afield.getName() + "\"");
		}
		else{
			// "{afield" has already been appended when this is thrown.
			throw new EWrongDOMException("AggregateField has no name");
		}

		if (null != afield.getAggregateFunc()){
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("func=\"" + afield.getAggregateFunc() + "\"");
		}

		if (null != afield.getFormat()){
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("format=\"" + afield.getFormat() + "\"");
		}
		
		if ((null != afield.getDatasetName()) && (!isCurrentDataset(context, afield.getDatasetName()))){
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("dataset=\"" + afield.getDatasetName() + "\"");
		}

		// Only a hidden field writes the attribute, as visible="false"; visible fields omit it.
		if (!afield.isVisible()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("visible=\"" + afield.isVisible() + "\"");
		}

		if (null != afield.getId()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("id=\"" + afield.getId() + "\"");
		}

		context.append("}");
	}

	public Class getConvertClass() {
		return AggregateFieldDef.class;
	}

	@Override
	public int getOptions(TicketElement e) {
		return 0;
	}

}
