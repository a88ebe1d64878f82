/*
 * One node of the row-header tree, holding a grouping value, its field metadata, a parent link,
 * and children in insertion order.
 */
package com.beldevex.document.flexreports.pivot;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.FieldMetadata;

import java.util.ArrayList;

public class PivotRow {
	public PivotRow parent;
	public boolean bottom;
	public FieldMetadata fmeta;
	public String id;
	public DataField value;

	public
	PivotRow(PivotRow parent, DataField value, boolean bottom, FieldMetadata fmeta) {
		super();
		this.parent = parent;
		this.value = value;
		this.bottom = bottom;
		this.fmeta = fmeta;
	}
	
	private ArrayList<PivotRow> nodes = new ArrayList<PivotRow>();

	/**
	 * The id comes from the parent's id and the child's position. Children of a parent with no id
	 * get "r0", "r1"; the third child of "r0" gets "r0_2". Ids stay distinct only because nodes
	 * are only appended.
	 */
	public void addNode(PivotRow node) {
		nodes.add(node);
		if (id==null)
			node.id = "r"+String.valueOf(nodes.size()-1);
		else
			node.id = id + "_" + String.valueOf(nodes.size()-1);
	}

	public PivotRow getNode(int index) {
		return nodes.get(index);
	}

	public int nodesCount() {
		return nodes.size();
	}

	public Iterable<PivotRow> getNodes() {
		return nodes;
	}
}
