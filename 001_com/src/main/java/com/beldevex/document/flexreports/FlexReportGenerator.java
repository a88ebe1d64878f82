package com.beldevex.document.flexreports;

import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.flexreports.printers.FlexReportPrinter;
import com.beldevex.document.flexreports.printers.HtmlFlexReportPrinter;
import com.beldevex.document.render.BaseRendererConfig;

public abstract class FlexReportGenerator {

  protected TicketDef m_ticket;

  protected FlexGenCtx m_ctx;

  StringBuilder m_report = new StringBuilder();

  protected FlexReportPrinter m_printer;

  public FlexReportGenerator(IDatasetFactory factory, BaseRendererConfig config,
      FlexReportCfg cfg) {
    m_ctx = new FlexGenCtx(factory, cfg, config);
    // HTML into m_report unless a subclass is given another printer
    m_printer = new HtmlFlexReportPrinter(m_report);
  }

  /**
   * The page printed by the default HTML printer; empty when another printer was given.
   */
  public String getHTML() {
    return m_report.toString();
  }

  protected abstract void buildReport();

  /**
   * Final, so the ticket is always built from the config before buildReport runs, and subclasses
   * can rely on m_ticket being set there.
   */
  public final void generate() {
    
    FlexCfgToTicket cc = new FlexCfgToTicket();
    m_ticket = cc.getTicket(m_ctx.getCfg());

    buildReport();
  }
}
