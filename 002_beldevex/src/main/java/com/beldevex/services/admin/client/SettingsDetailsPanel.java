/*
 * Shows a read-only summary of the installation folders and the pool configuration inside a
 * single-child GWT panel. The two setters store their inputs and call refresh, which does nothing
 * until both are present and otherwise rebuilds the whole grid from scratch. The grid holds folder
 * and configuration tables, then either an update button or a link to the parent path, then a line
 * for the last server error. The update button hands the work back to the owning SettingsPanel.
 */
package com.beldevex.services.admin.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.beldevex.cfg.client.ExternalPoolConfiguration;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.services.admservlet.intf.InstallationProps;

public class SettingsDetailsPanel extends SimplePanel {
    /**
     * Set only through setPoolConfiguration; the builder methods read it without null checks
     * because refresh runs them only once both fields are non-null.
     */
    PoolConfiguration m_poolConf;
    InstallationProps m_appConf;
    /**
     * Owner that receives the update request when the button is clicked.
     */
    private SettingsPanel m_panel;
    public SettingsDetailsPanel(SettingsPanel panel) {
        this.m_panel = panel;
    }
    /**
     * Lays out four rows in one column: heading, details, action, and error line.
     */
    private Grid createShowConfiguration() {
        Grid grid = new Grid(4,1);
        grid.setCellPadding(6);
        grid.setStyleName("settings-content");
        
        {
            HTML html = new HTML("Existing pool configuration:");
            grid.setWidget(0, 0, html);
        }
        
        Grid keyInfo = new Grid(2,1);
        {
            keyInfo.setStyleName("settings-details");
            keyInfo.setWidget(0, 0, createFolderPanel());
            keyInfo.setWidget(1, 0, createConfigurationPanel());
            
            grid.setWidget(1, 0, keyInfo);
        }
        
        // When an upgrade is needed the row holds a button calling back into the owner; otherwise
        // it holds static markup with a link to the relative path "../".
        if(m_poolConf.isUpgradeNeeded()) {
            Button updateDatabas = new Button("Update", new ClickListener() {

                public void onClick(Widget sender) {
                    m_panel.updateDatabase();
                }
            });
            grid.setWidget(2, 0, updateDatabas);
        }
        else {
            HTML html = new HTML("<table border=\"0\" cellpadding=\"4\" cellspacing=\"0\"><tr>"
                    +"<td valign=\"middle\"><img src=\"pklogo.png\" wisth=\"30\" height=\"20\" /></td>"
                    +"<td valign=\"middle\"><a href=\"../\">Open Project Kaiser</a></td></tr></table>");
            grid.setWidget(2, 0, html);
        }
        
        {
            // Row 3 always exists, holding a non-breaking space, and its text turns red only when
            // the pool configuration reports a last server error, which is escaped before being
            // inserted.
            HTML html = new HTML("&nbsp");
            grid.setWidget(3, 0, html);
            if(m_poolConf.getLastServerError()!=null) {
                html.setHTML("<font color=\"red\">" + escapeHtml(m_poolConf.getLastServerError()) + "</font>");
            }
        }
        return grid;
    }
    // Escapes markup characters so text can be embedded into HTML safely
    private static String escapeHtml(String text) {
        // Null passes through unchanged instead of throwing, so a missing value reaches the HTML
        // widget as null.
        if (text == null)
            return null;
        // "&" must be replaced first, or the entities added by later replacements would be escaped
        // again: "<" would become "&lt;" and then "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    /**
     * Rows depend on the runtime subclass: External shows one pool row, Own shows six rows; any
     * other PoolConfiguration leaves the table empty under the heading.
     */
    private Widget createConfigurationPanel() {
        VerticalPanel panel = new VerticalPanel();
        panel.setWidth("100%");
        panel.add(new HTML("<h4>Configuration</h4>"));
        
        FlexTable flt = new FlexTable();
        
        if((Object)m_poolConf instanceof ExternalPoolConfiguration) {
            ExternalPoolConfiguration poolConf  = (ExternalPoolConfiguration)(Object)m_poolConf;
            flt.setWidget(0, 0, new HTML("Pool:"));
            flt.setWidget(0, 1, new HTML(escapeHtml(poolConf.getPool())));
        }
        else if(m_poolConf instanceof OwnPoolConfiguration) {
            OwnPoolConfiguration poolConf  = (OwnPoolConfiguration)m_poolConf;
            
            flt.setWidget(0, 0, new HTML("Connetion string:", false));
            flt.setWidget(0, 1, new HTML(escapeHtml(poolConf.getConnectionString())));
            
            flt.setWidget(1, 0, new HTML("Driver:"));
            flt.setWidget(1, 1, new HTML(escapeHtml(poolConf.getDriver())));
            
            flt.setWidget(2, 0, new HTML("User:"));
            flt.setWidget(2, 1, new HTML(escapeHtml(poolConf.getUser())));

            flt.setWidget(3, 0, new HTML("Max active:"));
            flt.setWidget(3, 1, new HTML(String.valueOf(poolConf.getMaxActive())));

            flt.setWidget(4, 0, new HTML("Max wait:"));
            flt.setWidget(4, 1, new HTML(String.valueOf(poolConf.getMaxWait())));

            flt.setWidget(5, 0, new HTML("Max idle:"));
            flt.setWidget(5, 1, new HTML(String.valueOf(poolConf.getMinIdle())));
        }
        panel.add(flt);
        return panel;
    }
    /**
     * Mixes sources: the data path comes from the installation properties, the three folders from
     * the pool configuration, and every value is escaped before it becomes HTML.
     */
    private Widget createFolderPanel() {
        VerticalPanel panel = new VerticalPanel();
        panel.setWidth("100%");
        panel.add(new HTML("<h4>Folders</h4>"));
        
        FlexTable flt = new FlexTable();
        flt.setWidget(0, 0, new HTML("Application data:"));
        flt.setWidget(0, 1, new HTML(escapeHtml(m_appConf.getDefaultDataPath())));
        
        flt.setWidget(1, 0, new HTML("Index folder:"));
        flt.setWidget(1, 1, new HTML(escapeHtml(m_poolConf.getIndexFolder())));

        flt.setWidget(2, 0, new HTML("OLAP folder:"));
        flt.setWidget(2, 1, new HTML(escapeHtml(m_poolConf.getOlapFolder())));

        flt.setWidget(3, 0, new HTML("BLOB folder:"));
        flt.setWidget(3, 1, new HTML(escapeHtml(m_poolConf.getBlobFolder())));

        panel.add(flt);
        return panel;
    }    
    /**
     * Calling the setters in either order works, since whichever arrives first only stores its
     * value; every later call rebuilds the display.
     */
    public void setPoolConfiguration(PoolConfiguration poolConf) { 
        m_poolConf = poolConf;
        refresh();
    }
    
    public void setAppConfiguration(InstallationProps appConf) {
        m_appConf = appConf;
        refresh();
    }
    /**
     * Skips rendering until both configurations are known, which keeps the builders from
     * dereferencing null.
     */
    private void refresh() {
        if(m_appConf==null || m_poolConf==null)
            return;

        Grid grid = createShowConfiguration();
        // SimplePanel holds one child, so this replaces any grid built by an earlier refresh.
        setWidget(grid);
    }
}
