/*
 * Final wizard page showing a header line and an HTML message; both texts default to a
 * database-created notice and are copied into the widgets each time the page attaches.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.beldevex.services.admin2.client.wizard.WizardPage;

public class DBCreatedWizardPage extends WizardPage {
    private String m_resultMsg = "Database is created";
    /**
     * This message is set with setHTML, so markup such as the line break is rendered, while the
     * header uses setText and would show markup literally.
     */
    private String m_resultMsg2 = "Press \"Go!\" to start working with Project Kaiser.<br/>Use 'Administration\" Section for changing server settings";
    private HTML m_html;
    private HTML m_header;

    public void setResultMsg(String msg) {
        m_resultMsg = msg;
    }

    public void setResultMsg2(String msg) {
        m_resultMsg2 = msg;
    }

    public DBCreatedWizardPage() {
        VerticalPanel panel = new VerticalPanel();
        panel.setWidth("100%");

        HTML h = m_header = new HTML();
        h.setStyleName("formhdr");
        h.addStyleName("padding20");
        panel.add(h);
        
        m_html = new HTML();
        m_html.setStyleName("formhdr2");
        panel.add(m_html);

        initWidget(wrapWidget(panel));
    }

    /**
     * The texts are set on each attach, so setResultMsg and setResultMsg2 must be called before
     * the page is shown.
     */
    @Override
    protected void onAttach() {
        super.onAttach();
        m_header.setText(m_resultMsg);
        m_html.setHTML(m_resultMsg2);
    }
}
