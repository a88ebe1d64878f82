/*
 * Wizard page that gathers the application data folder and extended pool parameters, then asks the
 * server to create the database, optionally restoring it from a backup file. The data folder text
 * box passes its trimmed value to the DbExtParamsUi on every change or key release, so
 * folder-based parameters follow what the user types. Validation runs locally first, then calls
 * createDatabase2 and polls checkBusy every three seconds while the server reports busy. When a
 * backup was used, it marks the shared wizard state as restored and updates the completed page's
 * message before reporting success.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.services.admin2.client.ServerIntf;
import com.beldevex.services.admin2.client.controls.HintBox;
import com.beldevex.services.admin2.client.settingswizard.dbpage.DbExtParamsUi;
import com.beldevex.services.admin2.client.wizard.AsyncValidationCallback;
import com.beldevex.services.admin2.client.wizard.WizardPage;
import com.beldevex.services.admservlet.intf.InstallationProps;
import com.beldevex.services.admservlet.intf.ServerBusyException;

import java.util.List;

public class CreateDatabaseWizardPage extends WizardPage {

    private TextBox m_appDataFolder;
    /**
     * Supplies the initial data folder for both the text box and the parameter UI.
     */
    InstallationProps m_installProps;
    /**
     * Set by setAdminPassword; if that is never called it stays null, and it is passed to the
     * server as it is.
     */
    private String m_adminPassword;
    private DbExtParamsUi m_paramsUI;
    FlexTable m_table;

    /**
     * Row holding the data folder input; column 3 of this row shows or clears the Required
     * message.
     */
    private int m_appDataFolderRow = 0;

    private SettingsWizard getSettingsWizard(){
        // The page must be hosted inside a SettingsWizard, or this cast throws ClassCastException.
        return (SettingsWizard) getWizardForm();
    }

    public CreateDatabaseWizardPage(InstallationProps props) {
        m_installProps = props;
        // Must run before the table is filled, because row 0 places m_appDataFolder into it.
        createInputControls();
        VerticalPanel layout = new VerticalPanel();
        layout.setWidth("100%"); //$NON-NLS-1$

        HTML h = new HTML(
                "Create New Database"); //$NON-NLS-1$
        h.setStyleName("formhdr"); //$NON-NLS-1$
        h.addStyleName("padding10"); //$NON-NLS-1$
        layout.add(h);

        h = new HTML(
                "Specify required parameters and press \"Next\""); //$NON-NLS-1$
        h.setStyleName("formhdr2"); //$NON-NLS-1$
        h.addStyleName("padding10"); //$NON-NLS-1$
        layout.add(h);

        int row = 0;
        m_table = new FlexTable();

        m_table.setCellPadding(2);

        m_appDataFolderRow = row;
        m_table.setWidget(row, 0, new HTML("Application Data Folder:")); //$NON-NLS-1$
        m_table.setWidget(row, 1, m_appDataFolder);
        m_table.setWidget(row++, 2, new HintBox("Folder to store application data")); //$NON-NLS-1$

        // Column 3 cells are placeholders for the error messages set during validation.
        m_table.setWidget(row, 3, null);
        final int moreRow = row;
        final CheckBox cbxMore = new CheckBox("More");


        // Shows or hides the extended parameter rows below the "More" checkbox
        ClickHandler moreHandler = new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                HTMLTable.RowFormatter rf = m_table.getRowFormatter();
                // Rows start after the More row, so the data folder row and the checkbox itself
                // always stay visible.
                for (int r = moreRow+1;r<m_table.getRowCount();r++)
                {
                    rf.setVisible(r, cbxMore.getValue());
                }

                if (cbxMore.getValue()) {
                    // The loop has just made every row below visible, so the parameter UI is asked
                    // to reapply its own per-row visibility.
                    m_paramsUI.updateRowsVisibility();
                }
            }
        };
        cbxMore.addClickHandler(moreHandler);
        m_table.setWidget(moreRow, 1, cbxMore);
        m_table.setWidget(moreRow, 2, null);
        m_table.setWidget(moreRow, 3, null);

        // Built after the More row exists, so the extended rows it places in m_table fall below
        // moreRow, where the handler toggles them.
        m_paramsUI = new DbExtParamsUi(m_table);
        if (null != m_installProps.getDefaultDataPath())
            m_paramsUI.setBaseFolder(m_installProps.getDefaultDataPath());

        layout.add(m_table);
        layout.setCellHorizontalAlignment(m_table, HasHorizontalAlignment.ALIGN_CENTER);

        initWidget(layout);
        // Runs the handler once while the box is unchecked, which hides the extended rows at
        // start; the handler never reads the event, so passing null is accepted.
        moreHandler.onClick(null);
    }

    public ValidationType getValidationType() {
        return ValidationType.ASYNC;
    }

    @Override
    protected String getAsyncProgressMessage() {
        return "Database is being created.\nIt may take few minutes.";
    }

    private void createInputControls() {
        m_appDataFolder = new TextBox();
        m_appDataFolder.setStyleName("textboxw");
        if (null != m_installProps.getDefaultDataPath()){
            m_appDataFolder.setText(m_installProps.getDefaultDataPath());
        }

        // Both change and key-up update the parameter UI, so derived paths follow each keystroke
        // and not only loss of focus. These handlers use m_paramsUI, which is assigned later in
        // the constructor but before any user event can fire.
        m_appDataFolder.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                m_paramsUI.setBaseFolder(m_appDataFolder.getText().trim());
            }
        });
        m_appDataFolder.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                m_paramsUI.setBaseFolder(m_appDataFolder.getText().trim());
            }
        });
    }

    @Override
    protected void beginAsyncValidation(final AsyncValidationCallback callback) {
        // Untrimmed text is read here; the emptiness test and the value stored in the config both
        // use the trimmed form.
        String appDataFolder = m_appDataFolder.getText();
        if ("".equals(appDataFolder.trim())) {
            m_table.setWidget(m_appDataFolderRow, 3, m_paramsUI.createErrMsg("Required"));
            callback.onValidated(false);
            getWizardForm().getScroll().ensureVisible(m_appDataFolder);
            return;
        }
        // Clears any Required message left by an earlier failed attempt.
        m_table.setWidget(m_appDataFolderRow, 3, null);

        // The list holds the widgets with errors; the first one is scrolled into view.
        List errorFields = m_paramsUI.validate();
        if (errorFields.size()>0)
        {
            callback.onValidated(false);
            getWizardForm().getScroll().ensureVisible((UIObject) errorFields.get(0));
            return;
        }

        OwnPoolConfiguration cfg = m_paramsUI.getConfig();

        cfg.setAppFolder(m_appDataFolder.getText().trim());
        // A null dump means no restore; a backup path is sent only when backup is enabled.
        String dump = null;
        if (m_paramsUI.isBackupEnabled()) {
            dump = m_paramsUI.getBackupFilePath();
        }

        ServerIntf.getService().createDatabase2(m_adminPassword, cfg, dump, new AsyncCallback<Void>() {

            public void onSuccess(Void result) {
                // Creation has returned, but the server may still be working, so completion is
                // confirmed by polling.
                checkBusy(callback);
            }

            public void onFailure(Throwable caught) {
                
                if (caught instanceof ServerBusyException) {
                    // A busy server at creation time is treated as work still in progress: the
                    // page polls again after 3000 ms instead of failing.
                    new Timer() {
                            
                        @Override
                        public void run() {
                            checkBusy(callback);
                        }
                    }.schedule(3000);
                }
                else {
                    callback.onError(caught);
                }
            }
        });

    }

    /**
     * Polls the server until it is no longer busy, retrying every 3000 ms with no limit on
     * attempts; any other failure ends the page's validation through onError.
     */
    private void checkBusy(final AsyncValidationCallback callback) {
        ServerIntf.getService().checkBusy(new AsyncCallback<Void>() {
                
            @Override
            public void onSuccess(Void result) {
                if (m_paramsUI.isBackupEnabled()) {
                    // The restored flag and the completed page's message are set before
                    // onValidated(true), so they are in place when the wizard moves on.
                    getSettingsWizard().getState().setRestored(true);
                    getSettingsWizard().m_completedPage.setResultMsg("Database created and restored from file: " + m_paramsUI.getBackupFilePath());
                }
                callback.onValidated(true);
                
            }
            
            @Override
            public void onFailure(Throwable caught) {
                if (caught instanceof ServerBusyException) {
                    
                    new Timer() {
                        @Override
                        public void run() {
                            checkBusy(callback);
                        }
                    }.schedule(3000);
                }
                else {
                    callback.onError(caught);
                }
            }
        });
    }

    /**
     * Must be called before validation; the value is passed unchanged to createDatabase2.
     */
    public void setAdminPassword(String pass) {
        m_adminPassword = pass;
    }

}
