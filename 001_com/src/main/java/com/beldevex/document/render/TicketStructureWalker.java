/*
 * Walks a TicketElementCollection depth-first and passes datasets, dataset fields, simple macros
 * and container macros to hooks that do nothing by default. The static helpers create anonymous
 * subclasses that override these hooks. Each subclass adds results to a list held by the enclosing
 * method, and that list is returned once the walk ends. getDatasetFields and
 * getDatasetRecordFields list the fields that a DatasetDef's layout refers to. getOrderByList
 * builds a sort list from the groupings alone.
 */
package com.beldevex.document.render;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.ITicketElementContainer;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;

import java.util.ArrayList;
import java.util.List;

public abstract class TicketStructureWalker {
	protected void datasetFound(DatasetDef def) {
	}
	protected void fieldFound(DatasetFieldDef field) {
	}
	
	protected void simpleMacroFound(TicketSimpleMacro macro) {
	}
	
	protected void containerMacroFound(TicketContainerMacro macro) {
	}
	
	/**
	 * For each element only the first matching type test runs, so the order of the tests decides
	 * the branch for an element that matches several types. A DatasetDef is passed to datasetFound
	 * and its contents are not walked here. Elements that match no test are skipped.
	 */
	public void walk(TicketElementCollection items) {
		for (int i = 0; i < items.size(); i++){
			TicketElement element = items.getElementAt(i);
			if (element instanceof DatasetDef) {
				datasetFound((DatasetDef) element);
			}
			else if (element instanceof ICContainer) {
				walk(((ICContainer) element).getElementCollection());
			}
			else if (element instanceof ITicketElementContainer) {
				walk((ITicketElementContainer) element);
			}
			else if (element instanceof DatasetFieldDef) {
				fieldFound((DatasetFieldDef) element);
			}
			else if (element instanceof TicketSimpleMacro) {
				simpleMacroFound((TicketSimpleMacro)element);
			}
			else if (element instanceof TicketContainerMacro) {
				containerMacroFound((TicketContainerMacro)element);
			}
		} // for
	}
	
	/**
	 * This overload only descends and reports nothing itself. Elements placed directly in the
	 * container reach a hook only when they sit inside a nested ICContainer's collection, which
	 * the public overload walks.
	 */
	private void walk(ITicketElementContainer container) {
		for (int count = 0; count < container.getElements().size(); count++) {
			if (container.getElements().get(count) instanceof ITicketElementContainer){
				walk((ITicketElementContainer) container.getElements().get(count));
			}
			else if (container.getElements().get(count) instanceof ICContainer) {
				ICContainer item = (ICContainer) container.getElements().get(count);
				walk(item.getElementCollection());
			}
		}
	}
	
	/**
	 * Collects distinct field names in first-seen order. It takes the grouping field of every
	 * grouping after index 0, then the fields found in each grouping's header and footer, then
	 * those in the body.
	 */
	public static List<String> getDatasetFields(DatasetDef datasetDef) {
		final ArrayList<String> m_fields = new ArrayList<String>();
		TicketStructureWalker w = new TicketStructureWalker() {
			
			private void checkMacroFields(ITicketMacro macro) {
				ITicketMacroDef def = RegisteredMacros.byName(macro.getMacroDefName(), true);
				if (def instanceof PKMacroDef) {
					ArrayList<String> fields = ((PKMacroDef)def).getDatasetFields();
					if (fields != null)
						for (String f: fields) {
							// A leading colon marks a parameter reference: for ":col" on a macro
							// whose col parameter is "amount", "amount" is added. A missing or
							// empty parameter adds nothing.
							if (f.startsWith(":")) {
								String pv = macro.getParam(f.substring(1));
								if (pv != null && !"".equals(pv))
									if (m_fields.contains(pv) == false) m_fields.add(pv);
							} else
								if (m_fields.contains(f) == false) m_fields.add(f);
						}
				}
			}
			
			@Override
			protected void fieldFound(DatasetFieldDef def) {
				// Fields whose dataset name differs from this dataset's name are ignored, and a
				// repeated name is added only once.
				if (datasetDef.getName().equals(def.getDatasetName()))
					if (m_fields.indexOf(def.getName()) < 0)
						m_fields.add(def.getName());
			}

			@Override
			protected void simpleMacroFound(TicketSimpleMacro macro) {
				super.simpleMacroFound(macro);
				checkMacroFields(macro);
			}

			@Override
			protected void containerMacroFound(TicketContainerMacro macro) {
				super.containerMacroFound(macro);
				checkMacroFields(macro);
			}
			
		};
		// The grouping field at index 0 is not added, but that grouping's header and footer are
		// still walked.
		for (int i = 0; i < datasetDef.getGroupingsCount(); i++) {
			DatasetGroupingDef gdef = datasetDef.groupingByIndex(i);
			if (i > 0)
				if (m_fields.indexOf(gdef.getGroupingFieldName()) < 0)
					m_fields.add(gdef.getGroupingFieldName());
			if (gdef.getHeader() != null)
				w.walk(gdef.getHeader().getElementCollection());
			if (gdef.getFooter() != null)
				w.walk(gdef.getFooter().getElementCollection());
		}
		w.walk(datasetDef.getBody().getElementCollection());
		return m_fields;
	}

	/**
	 * Walks only the body and keeps every matching DatasetFieldDef without removing repeats, so a
	 * field placed twice appears twice.
	 */
	public static List<DatasetFieldDef> getDatasetRecordFields(DatasetDef datasetDef) {
		final ArrayList<DatasetFieldDef> m_fields = new ArrayList<DatasetFieldDef>();
		TicketStructureWalker w = new TicketStructureWalker() {

			@Override
			protected void fieldFound(DatasetFieldDef def) {
				if (datasetDef.getName().equals(def.getDatasetName()))
					m_fields.add(def);
			}
		};
		w.walk(datasetDef.getBody().getElementCollection());
		return m_fields;
	}

	/**
	 * For example, groupings g0, g1 on region and g2 on city, with order-by date, give [region,
	 * city, date]. A null or empty order-by adds nothing.
	 */
	public static List<String> getOrderByList(DatasetDef def) {
		ArrayList<String> orderby = new ArrayList<String>();
		for (int i = 0; i < def.getGroupingsCount(); i++) {
			if (i > 0)
				orderby.add(def.groupingByIndex(i).getGroupingFieldName());
		}
		if (def.getOrderBy() != null && !"".equals(def.getOrderBy()))
			orderby.add(def.getOrderBy());
		return orderby;
	}

}
