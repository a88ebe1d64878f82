/*
 * Turns a flex report configuration into a ticket definition with one dataset. getTicket stores
 * the configuration in m_cfg, which both grouping builders then read, so they work only when
 * called from getTicket. Each grouping gets a header of aggregate fields: the grouped field
 * itself, if any, then the configured aggregates. The report kind chooses between a flex layout,
 * grouped by every row and then every column, and a plain layout, grouped by rows with every
 * column listed as a body field.
 */
package com.beldevex.document.flexreports;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.flexreports.config.FlexReportColumnCfg;
import com.beldevex.document.flexreports.config.FlexReportResultCfg;

public class FlexCfgToTicket {

  /**
   * Set at the start of each getTicket call and left in place afterwards.
   */
  FlexReportCfg m_cfg;

  private DatasetGroupingDef addFlexGrouping(String fieldName) {
    DatasetGroupingDef g = new DatasetGroupingDef(fieldName);
    HeaderDef h = new HeaderDef();
    // A null name gives the outermost grouping, whose header has only the aggregates. Otherwise
    // the grouped field comes first with an empty function string.
    if (fieldName != null) {
      AggregateFieldDef a = new AggregateFieldDef(fieldName, "");
      a.setDatasetName(m_cfg.getDatasetName());
      h.addElement(a);
    }

    for (final FlexReportResultCfg item : m_cfg.getResults()) {
      AggregateFieldDef a = new AggregateFieldDef(item.getField(), item.getAggFunc());
      a.setDatasetName(m_cfg.getDatasetName());
      h.addElement(a);
    }

    g.setHeader(h);
    return g;
  }
  
  private DatasetGroupingDef addPlainReportGrouping(String fieldName) {
    DatasetGroupingDef g = new DatasetGroupingDef(fieldName);
    HeaderDef h = new HeaderDef();
    if (fieldName != null) {
      AggregateFieldDef a = new AggregateFieldDef(fieldName, "");
      a.setDatasetName(m_cfg.getDatasetName());
      h.addElement(a);
    }
    
    for (final FlexReportColumnCfg col : m_cfg.getColumns()) {
      // Columns without a plain-report function are skipped, so a config with none yields headers
      // holding at most the grouped field.
      String func = col.getPlainReportFunc();
      if (func == null || "".equals(func))
        continue;
      AggregateFieldDef a = new AggregateFieldDef(col.getColumn(), func);
      a.setDatasetName(m_cfg.getDatasetName());
      h.addElement(a);
    }

    g.setHeader(h);
    return g;
  }


  public TicketDef getTicket(FlexReportCfg cfg) {
    m_cfg = cfg;
    TicketDef ticket = new TicketDef();
    DatasetDef dataset = new DatasetDef(cfg.getDatasetName());
    ticket.addElement(dataset);
    
    // Any kind other than 0 or 1 returns the ticket with a dataset that has no groupings.
    switch (cfg.getReportKind()) {
    case 0: // flex report: groupings by rows and columns with result aggregates
      dataset.addGrouping(addFlexGrouping(null));
      for (final String row : cfg.getRows()) {
        dataset.addGrouping(addFlexGrouping(row));
      }

      for (final FlexReportColumnCfg col : cfg.getColumns()) {
        dataset.addGrouping(addFlexGrouping(col.getColumn()));
      }
      break;
    case 1: // plain report: groupings by rows, columns as body fields
      dataset.addGrouping(addPlainReportGrouping(null));
      for (final String row : cfg.getRows()) {
        dataset.addGrouping(addPlainReportGrouping(row));
      }
      for (final FlexReportColumnCfg col : m_cfg.getColumns()) {
        DatasetFieldDef field = new DatasetFieldDef(col.getColumn());
        field.setDatasetName(m_cfg.getDatasetName());
        dataset.getBody().addElement(field);
      }
      dataset.setOrderBy(m_cfg.getPlainReportOrderBy());
      break;
    }
    
    
    return ticket;
  }
}
