/*
 * Builds a data tree from a flat record set by reading its rows in order and opening a new
 * grouping node whenever a grouping field's value differs from the previous row's. Grouping 0
 * stands for the dataset item itself, and groupings 1 and up become nested grouping nodes.
 * m_grNodes holds the node open at each level, and each row becomes a record item under the
 * deepest open node. Aggregate fields found in each grouping's header and footer are added empty
 * to every new node, and the list of them is cached per grouping definition.
 */
package com.beldevex.document.render;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSet;
import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetFieldItem;
import com.beldevex.document.render.data.DatasetGroupingItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTreeBuilder {

  private DatasetDef m_def;
  private DatasetItem m_root;
  /**
   * Node opened most recently at each grouping level; opening a new node at a level replaces the
   * entry.
   */
  private HashMap<DatasetGroupingDef, DatasetGroupingItem> m_grNodes = new HashMap<DatasetGroupingDef, DatasetGroupingItem>(); 
  /**
   * The previous row's grouping values, stored at the grouping level minus one.
   */
  private DataField[] m_currentRow;

  private void checkValidDatasetDef(DatasetDef def) {
    if(def.getGroupingsCount() < 1)
      throw new RuntimeException("DatasetDef has no root grouping");
  }

  /**
   * An empty slot counts as changed, so the first row opens a node at every grouping level.
   */
  private boolean isFieldChanged(int index, DataField newValue) {
    return (m_currentRow[index] == null || !m_currentRow[index].equals(newValue));
  }

  private HashMap<DatasetGroupingDef, List<AggregateFieldDef>> m_aggDatasetFields = new HashMap<DatasetGroupingDef, List<AggregateFieldDef>>();

  /**
   * The dataset item itself takes its aggregates from grouping 0.
   */
  private void addGroupingAggregates(DataRecordSetItem item) {
    DatasetGroupingDef def = null;
    if(item instanceof DatasetGroupingItem){
      def = ((DatasetGroupingItem)item).getDefinition();
    }else{
      def = ((DatasetItem)item).getDefinition().groupingByIndex(0);
    }
    // Cached by definition, so each header and footer is walked only once.
    List<AggregateFieldDef> aggregates = m_aggDatasetFields.get(def);
    if(aggregates == null){
      final List<AggregateFieldDef> agglist = new ArrayList<AggregateFieldDef>();
      TicketStructureWalker w = new TicketStructureWalker() {
        @Override
        protected void fieldFound(DatasetFieldDef def) {
          if(def instanceof AggregateFieldDef)
            agglist.add((AggregateFieldDef)def);
        }
      };
      if(def.getHeader() != null)
        w.walk(def.getHeader().getElementCollection());
      if(def.getFooter() != null)
        w.walk(def.getFooter().getElementCollection());
      aggregates = agglist;
      m_aggDatasetFields.put(def, aggregates);
    }
    for(int i = 0; i < aggregates.size(); ++i){
      AggDatasetFieldItem aggitem = new AggDatasetFieldItem();
      aggitem.setDefinition(aggregates.get(i));
      // Every node gets its own new aggregate item with a null value, keyed by that item's unique
      // id.
      aggitem.setValue(null);
      item.getCalcFields().put(aggitem.getUniqueId(),aggitem);
    }
  }

  private void groupingChanged(int index, DataField groupingValue) {
    DatasetGroupingDef grdef = m_def.groupingByIndex(index);
    DatasetGroupingItem newNode = new DatasetGroupingItem();
    newNode.setDefinition(grdef);
    newNode.setGroupingValue(groupingValue);
    addGroupingAggregates(newNode);
    // Level 1 hangs off the root; deeper levels hang off the node open one level up, which is
    // always set because a change at one level also reopens every level below it.
    if(index == 1) {
      m_root.getItems().add(newNode);
    } else {
      DatasetGroupingDef grPrevDef = m_def.groupingByIndex(index-1); 
      DatasetGroupingItem prevNode = m_grNodes.get(grPrevDef);
      prevNode.getItems().add(newNode);
    }
    m_grNodes.put(grdef, newNode);
  }

  private DatasetGroupingItem getCurGroupingNode() {
    return m_grNodes.get(m_def.groupingByIndex(m_def.getGroupingsCount()-1));
  }

  /**
   * Create dataset out of data record set.
   * 
   * @param item
   *          Target item to load data into
   * @param data
   *          Input dataset to take data from
   */
  public void createDatasetItem(DatasetItem item, IDataRecordSet data) {
    m_def = item.getDefinition();
    m_root = item;
    checkValidDatasetDef(m_def);
    // One slot per grouping below the root; with the root grouping alone the array is empty, no
    // grouping node is found and records go straight under the root.
    m_currentRow = new DataField[m_def.getGroupingsCount()-1];
    List<String> fields = TicketStructureWalker.getDatasetFields(m_def);
    addGroupingAggregates(item);
    while (!data.isEof()) {
      boolean changed = false;
      for (int i = 1; i < m_def.getGroupingsCount(); i++) {
        DatasetGroupingDef grouping = m_def.groupingByIndex(i);
        DataField field = data.fieldByName(grouping.getGroupingFieldName());
        // Once a level changes, every deeper level is reopened even if its own value repeats: rows
        // (A,x) then (B,x) open A with x under it, then B with a new x under it.
        if(changed || isFieldChanged(i-1, field)) {
          groupingChanged(i, field);
          changed = true;
        }
        // Stored after the check so that the next row is compared with this one.
        m_currentRow[i-1] = field;
      }
      DatasetGroupingItem gnode = getCurGroupingNode();
      DatasetRecordItem rnode = new DatasetRecordItem();
      // Each dataset field name becomes a key of the record, holding this row's value.
      for (int i = 0; i < fields.size(); i++) {
        String fname = fields.get(i);
        DatasetFieldItem df = new DatasetFieldItem();
        df.setData(data.fieldByName(fname));
        rnode.getItems().put(fname, df);
      }
      if(gnode!=null){
      gnode.getItems().add(rnode);
      }else{
        m_root.getItems().add(rnode);
      }
      // Moves to the next row; the loop ends once the record set reports end of data.
      data.next();
    }
  }
}
