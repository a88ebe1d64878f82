/*
 * Shared context for building a flex report. It keeps the dataset factory, the report
 * configuration and the renderer configuration, and turns raw data fields into FlexCell values.
 * Dataset metadata is fetched from the factory on first use and cached.
 */
package com.beldevex.document.flexreports;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.document.flexreports.config.FlexReportCfg;
import com.beldevex.document.render.BaseRendererConfig;

public class FlexGenCtx {
  public final static char QQ = '\'';
  
  BaseRendererConfig m_renderConfig;
  FlexReportCfg m_cfg;
  IDatasetFactory m_factory;
 

  public BaseRendererConfig getRenderConfig() {
    return m_renderConfig;
  }
  public IDatasetFactory getFactory() {
    return m_factory;
  }
  DatasetMetadata m_datasetMeta = null;
  /**
   * Fetches metadata for the configured dataset once. If the factory returns null, the next call
   * fetches it again.
   */
  public DatasetMetadata getDatasetMeta() {
    if (m_datasetMeta == null)
      m_datasetMeta = m_factory.getDatasetMeta(m_cfg.getDatasetName());
    
    return m_datasetMeta;
  }
  public FieldMetadata getFieldMeta(String fieldName) {
    return getDatasetMeta().getFieldMeta(fieldName);
  }

  public FlexReportCfg getCfg() {
    return m_cfg;
  }

  public FlexGenCtx(IDatasetFactory factory, FlexReportCfg cfg, BaseRendererConfig config) {
    m_cfg = cfg;
    m_factory = factory;
    m_renderConfig = config;
  }

  public FlexCell createDataCell(DataField data, String fieldName, String func, boolean strong) {
    // A count shows "0" typed INTEGER when the value is null, unknown or not numeric. Otherwise it
    // shows its own text typed STRING, and no field metadata is read.
    if ("count".equals(func)) {
      if (data.isNull() || !data.isNumeric() || data.isUnknown()) {
        return new FlexCell("0", FieldDataType.INTEGER, strong);
      }
      return new FlexCell(data.toString(), FieldDataType.STRING, strong);
    }
    
    FieldMetadata meta = getFieldMeta(fieldName);
    return createDataCell(data, meta, strong);
  }



  public FlexCell createDataCell(DataField data, FieldMetadata meta, boolean strong) {
    String textValue = "";
    double dblValue = 0.0;
    // Time amounts are read as whole minutes and shown as hours with two decimals in the default
    // locale, so 90 gives 1.5 and "1.50". Other types go through the renderer and keep 0.0.
    if (meta.getDataType() == FieldDataType.TIME_AMOUNT) {
      int minutes = data.getAsInt();
      dblValue = minutes / 60.0;
      textValue = String.format("%.2f", dblValue);
    } else {
      textValue = m_renderConfig.renderField(data, null, meta);
    }
    FlexCell cell = new FlexCell(textValue, meta.getDataType(), strong);
    cell.setDoubleValue(dblValue);
    return cell;
  }
}
