/*
 * Wizard page that collects the administrator password and e-mail and saves them through the
 * server service during asynchronous validation. The constructor builds a three-row grid of
 * labelled inputs. beginAsyncValidation first runs getInputError locally and contacts the server
 * only when that returns null. A successful save also copies the e-mail into the shared
 * installation properties' notification settings before the wizard is told the page is valid.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.beldevex.services.admin2.client.ServerIntf;
import com.beldevex.services.admin2.client.wizard.AsyncValidationCallback;
import com.beldevex.services.admin2.client.wizard.WizardPage;
import com.beldevex.services.admservlet.intf.AdminInformation;
import com.beldevex.services.admservlet.intf.InstallationProps;

public class AdminInformationPage extends WizardPage {
    private PasswordTextBox m_pass;
    private PasswordTextBox m_passConfirm;
    private TextBox m_email;
    /**
     * Shared installation settings; they are updated with the admin e-mail only after the server
     * save succeeds.
     */
    private InstallationProps m_props;

    public AdminInformationPage(InstallationProps props) {
        m_props = props;

        VerticalPanel panel = new VerticalPanel();
        panel.setWidth("100%");
        panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
        panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

        HTML label = new HTML("Database Created!");
        label.setStyleName("formhdr");
        label.addStyleName("padding20");
        panel.add(label);

        label = new HTML("Please specify your Project Kaiser Administrator (user \"Admin\") information");
        label.setStyleName("formhdr2");
        label.addStyleName("padding20");
        panel.add(label);

        Grid table = new Grid(3, 2);
        table.setCellSpacing(8);
        table.setWidget(0, 0, new Label("Admin Password:"));
        table.getCellFormatter().setAlignment(0, 0, HasHorizontalAlignment.ALIGN_RIGHT, HasVerticalAlignment.ALIGN_MIDDLE);
        table.setWidget(0, 1, m_pass = new PasswordTextBox());
        m_pass.setStyleName("textboxs");
        table.setWidget(1, 0, new Label("Password Confirmation:"));
        table.getCellFormatter().setAlignment(1, 0, HasHorizontalAlignment.ALIGN_RIGHT, HasVerticalAlignment.ALIGN_MIDDLE);
        table.setWidget(1, 1, m_passConfirm = new PasswordTextBox());
        m_passConfirm.setStyleName("textboxs");
        table.setWidget(2, 0, new Label("Admin E-Mail:"));
        table.getCellFormatter().setAlignment(2, 0, HasHorizontalAlignment.ALIGN_RIGHT, HasVerticalAlignment.ALIGN_MIDDLE);
        table.setWidget(2, 1, m_email = new TextBox());
        m_email.setStyleName("textboxs");

        panel.add(table);
        initWidget(panel);
    }

    @Override
    public ValidationType getValidationType() {
        return ValidationType.ASYNC;
    }

    @Override
    protected void beginAsyncValidation(final AsyncValidationCallback callback) {
        String error = getInputError();
        if (null == error) {
            AdminInformation info = new AdminInformation();
            info.setEmail(m_email.getText());
            info.setPassword(m_pass.getText());

            // Only the first password field is sent, because the confirmation has already been
            // checked to match it.
            ServerIntf.getService().saveAdminInformation(info, new AsyncCallback<Void>() {
                public void onFailure(Throwable caught) {
                    callback.onError(caught);
                }

                public void onSuccess(Void result) {
                    // The properties change only after the server has accepted the data, so a
                    // failed save leaves them untouched.
                    m_props.getNotificationSettings().setAdminEmail(m_email.getText());
                    callback.onValidated(true);
                }
            });
        }
        else {
            // The wizard is told the page failed before the alert blocks, and no server call is
            // made.
            callback.onValidated(false);
            Window.alert(error);
        }
    }

    /**
     * Returns the message of the first failing rule, in the order shown, or null when every rule
     * passes.
     */
    private String getInputError() {
        String ret = null;
        if (m_pass.getText().trim().equals("")) {
            ret = "Admin Password is required";
        }
        else if (m_passConfirm.getText().trim().equals("")) {
            ret = "Password Confirmation is required";
        }
        else if (!m_passConfirm.getText().equals(m_pass.getText())) {
            ret = "Passwords are different";
        }
        else if (m_email.getText().trim().equals("")) {
            ret = "Admin Email is required";
        }
        else if (!m_email.getText().matches("^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.(([0-9]{1,3})|([a-zA-Z]{2,})|(aero|coop|info|museum|name))$")) {
            ret = "Incorrect Email";
        }
        return ret;
    }
}
