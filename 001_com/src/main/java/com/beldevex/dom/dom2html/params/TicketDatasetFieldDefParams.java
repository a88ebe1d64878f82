/*
 * Writes a dataset field definition as one {field ...} marker with no closing part. It writes name
 * first, then format, dataset, visible and id only when set. A missing name throws
 * EWrongDOMException after "{field" has already been appended. The dataset attribute is skipped
 * when it matches, ignoring case, the innermost dataset on the shared "datasets" context stack.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.EWrongDOMException;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.Stack;

public class TicketDatasetFieldDefParams extends DOM2HtmlParams {

	/**
	 * With no stack in the context the result is false, so the field's dataset name is written.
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
		DatasetFieldDef datasetField = (DatasetFieldDef)context.current();
		context.append("{field");

		if (null != datasetField.getName()){
			// Example at version 0: name "price" with format "0.00" gives
			// {field:name="price"|format="0.00"}. From version 1, spaces replace ":" and "|".
			context.append(context.getWikiSyntaxVersion()<1?":":" ");
			context.append("name=\"" + datasetField.getName() + "\"");
		}
		else{
			throw new EWrongDOMException("DatasetField without name");
		}

		if (null != datasetField.getFormat()){
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("format=\"" + datasetField.getFormat() + "\"");
		}
		
		if ((null != datasetField.getDatasetName()) && (!isCurrentDataset(context, datasetField.getDatasetName()))){
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("dataset=\"" + datasetField.getDatasetName() + "\"");
		}

		if (!datasetField.isVisible()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("visible=\"" + datasetField.isVisible() + "\"");
		}

		if (null != datasetField.getId()) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("id=\"" + datasetField.getId() + "\"");
		}

		context.append("}");
	}

	@Override
	public int getOptions(TicketElement e) {
		return 0;
	}

	public Class getConvertClass() {
		return DatasetFieldDef.class;
	}

}
