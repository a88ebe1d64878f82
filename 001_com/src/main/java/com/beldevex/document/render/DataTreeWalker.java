package com.beldevex.document.render;

import com.beldevex.document.render.data.CalcFieldItem;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetGroupingItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;

import java.util.Iterator;
import java.util.Set;

/**
 * Data tree walker used for rendering Ticket
 */
public class DataTreeWalker {
  
  /**
   * Hooks with empty defaults; subclasses override the ones they need.
   */
  protected void datasetFound(DatasetItem dataset) {  }

  protected void recordFound(DatasetRecordItem row){  }

  protected void groupingStarted(DatasetGroupingItem gr) {}

  protected void groupingFinished(DatasetGroupingItem gr) {}

  protected void calcFieldFound(CalcFieldItem calcFieldItem) {}

  /**
   * Scan through datasets of given Ticket.
   *
   * @param ticket
   *            Ticket to be scanned.
   */
  public void walk(TicketItem ticket) {
    for(DatasetItem dataset : ticket.getDatasets()) {
      walk(dataset);
    }
  }

  /**
   * Scan through items of given dataset.
   * 
   * @param dataset
   *          The dataset which is needed to be scanned.
   */
  void walk(DatasetItem dataset) {
    walk(dataset, true);
  }

  /**
   * Scan through items of given dataset.
   * 
   * @param dataset
   *          The dataset which is needed to be scanned.
   * @param walkInnerDatasets
   *          Flag, specifies if inner datasets should be walked.
   */
  void walk(DatasetItem dataset, boolean walkInnerDatasets) {
    // datasetFound fires before the dataset's calc fields and items. Java picks overloads by
    // static type, so only the DatasetItem overloads fire it; a dataset passed as a DataItem does
    // not.
    datasetFound(dataset);
    Set<String> keys = dataset.getCalcFields().keySet();
    for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
      calcFieldFound((CalcFieldItem) dataset.getCalcFields().get(iterator.next()));
    }
    for(DataItem item : dataset.getItems()) {
      walk(item, walkInnerDatasets);
    }
  }

  /**
   * Scan through items of given data item.
   *
   * @param item
   *            Root data item to be scanned.
   */
  public void walk(DataItem item){
    walk(item, true);
  }

  /**
   * Scan through items of given data item.
   *
   * @param item
   *            Root data item to be scanned.
   * @param walkInnerDatasets
   *            Flag, specifies if inner datasets should be walked.
   */
  public void walk(DataItem item, boolean walkInnerDatasets){
    // Items that are neither record sets nor records are skipped.
    if(item instanceof DataRecordSetItem) {
      DataRecordSetItem gr = (DataRecordSetItem)item;
      // groupingStarted fires before the grouping's calc fields and children, groupingFinished
      // after all of them, so the callbacks nest like the tree.
      if(item instanceof DatasetGroupingItem)
        groupingStarted((DatasetGroupingItem)item);
      Set<String> keys = gr.getCalcFields().keySet();
      for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
        calcFieldFound((CalcFieldItem) gr.getCalcFields().get(iterator.next()));
      }
      for(DataItem i : gr.getItems()) {
        walk(i, walkInnerDatasets);
      }
      if(item instanceof DatasetGroupingItem)
        groupingFinished((DatasetGroupingItem)item);
    } else if(item instanceof DatasetRecordItem) {
      DatasetRecordItem row = (DatasetRecordItem)item;
      recordFound(row);
      // Inner datasets are visited after their record; the flag is passed down, so false skips
      // them at every depth.
      if(walkInnerDatasets) {
        for(DatasetItem d : row.getInnerDatasets()) {
          walk(d, walkInnerDatasets);
        }
      }
    }
      
  }

}
