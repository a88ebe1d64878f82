/*
 * Wizard page that shows an error message together with a button that reloads the browser page.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.beldevex.services.admin2.client.HTMLUtils;
import com.beldevex.services.admin2.client.wizard.WizardPage;
import com.beldevex.services.admservlet.intf.ServerBusyException;

public class ErrorWizardPage extends WizardPage {
    HTML m_message;

    public ErrorWizardPage() {
        m_message =new HTML("");
        VerticalPanel panel = new VerticalPanel();
        panel.setWidth("100%"); //$NON-NLS-1$
        panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        panel.setSpacing(16);
        
        panel.add(new HTML("<span class=\"formhdr padding20\">Error</span>"));
        panel.add(m_message);
        
        Button reload = new Button("Reload wizard", new ClickHandler() {
            
            @Override
            public void onClick(ClickEvent event) {
                // Reloads the current browser page, discarding all wizard state held on the
                // client.
                Window.Location.reload();
            }
        });
        panel.add(reload);

        initWidget(wrapWidget(panel));
        
    }
    

    public void setMessage(String message) {
        // Callers pass plain text, which goes through HTMLUtils.encodeHTML before being set as the
        // widget's HTML.
        m_message.setHTML(HTMLUtils.encodeHTML(message));
    }


    public void setError(Throwable caught) {
        // A busy server gets a fixed retry message instead of the exception text; any other error
        // shows the text returned by getMessage().
        if (caught instanceof ServerBusyException) {
            setMessage("The database is being upgraded. Try again in few seconds");
        }
        else {
            setMessage(caught.getMessage());
        }
    }

}
