/*
 * Builds the administration settings screen as a framed grid whose centre holds a two-column
 * content grid: the left column is a list of two clickable tab labels, and the right cell (0,1) of
 * m_content is repeatedly replaced with progress, error, detail, edit or form widgets. Every
 * server action creates an AdminService proxy aimed at the module base URL plus "adm", sends the
 * password held by AdminForm, shows a progress widget, and swaps the right cell when the callback
 * arrives. Failures are handled the same way throughout: AuthException logs out,
 * ServerBusyException shows progress and retries after a 3000 ms Timer, and other errors show an
 * error page. Database creation and update both end by polling requestSettings until a pool
 * configuration comes back, then navigate the browser away.
 */
package com.beldevex.services.admin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.services.admin.client.controls.HintBox;
import com.beldevex.services.admin2.client.controls.SmtpConnTypeSelector;
import com.beldevex.services.admservlet.intf.AdminService;
import com.beldevex.services.admservlet.intf.AdminServiceAsync;
import com.beldevex.services.admservlet.intf.AuthException;
import com.beldevex.services.admservlet.intf.InstallationProps;
import com.beldevex.services.admservlet.intf.PoolConfigurationException;
import com.beldevex.services.admservlet.intf.QueryDbException;
import com.beldevex.services.admservlet.intf.ServerBusyException;

public class SettingsPanel extends Grid {
	/**
	 * Supplies the password sent with every RPC and the logout action used on AuthException and on
	 * the Logout label.
	 */
	AdminForm m_admin;
	
	Label m_pool, m_logout, m_notifications_lbl;
	/**
	 * m_tabs is the 2x1 tab list; m_content is the 1x2 body whose cell (0,1) is the slot every
	 * method overwrites.
	 */
	Grid m_tabs, m_content;
	
	/**
	 * Set only when the server reports no pool configuration, so it may stay null.
	 */
	EditSettingsPanel m_editPoolSettingsGrid;
	
	/**
	 * Created once in the constructor and reused; it is filled from two separate RPC results, pool
	 * configuration and installation properties.
	 */
	private SettingsDetailsPanel m_detailsPanel;
	private InstallationProps m_installProps;
	
	/**
	 * -1 matches no case in switchTab, so passing it only clears both tab highlights.
	 */
	private static final int TAB_NOT_SELECTED = -1;
	private static final int TAB_POOL = 0;
	private static final int TAB_NOTIFICATIONS = 1;
	
	/**
	 * Empty placeholder; requestSettings, called right after it in switchTab, replaces it with a
	 * progress widget at once.
	 */
	private Grid createPoolPanel() {
		Grid grid = new Grid(1, 1);
		grid.setSize("100%", "100%");
		grid.setStyleName("settings-content");
		
		return grid;
	}
	
	/**
	 * Returns the form immediately while its values load asynchronously; the Apply button is only
	 * placed in row 6 on load success, so the form cannot be submitted with empty fields from a
	 * pending or failed load.
	 */
	private Widget createNotificationsPanel() {
		final Grid panel = new Grid(7, 3);
		panel.setWidth("100%");
		panel.setCellPadding(6);
		panel.setStyleName("settings-content");
		
		final TextBox smtp = new TextBox();
		smtp.setWidth("100%");
		
		final SmtpConnTypeSelector conntype = new SmtpConnTypeSelector();
		
		final TextBox smtpUser = new TextBox();
		smtpUser.setWidth("100%");
		
		final PasswordTextBox smtpPassword = new PasswordTextBox();
		smtpPassword.setWidth("100%");
		
		final TextBox adminEmail = new TextBox();
		adminEmail.setWidth("100%");
		
		final TextBox serverURL = new TextBox();
		serverURL.setWidth("100%");
		
		final TextBox serverName = new TextBox();
		serverName.setWidth("100%");

		final Button change = new Button("Apply", new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Checks run in order (URL, name, email) and stop at the first failure; the SMTP
				// server, user and password are not checked and may be empty.
				if (serverURL.getText().trim().equals("")) {
					Window.alert("Server URL is required");
					return;
				}
				if (serverName.getText().trim().equals("")) {
					Window.alert("Server name is required");
					return;
				}
				if (!adminEmail.getText().matches("^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.(([0-9]{1,3})|([a-zA-Z]{2,})|(aero|coop|info|museum|name))$")) {
					Window.alert("Incorrect Email");
					return;
				}
				EvtaNixSettings settings = new EvtaNixSettings();
				settings.setSmtpServer(smtp.getText());
				settings.setAdminEmail(adminEmail.getText());
				settings.setSmtpUser(smtpUser.getText());
				settings.setSmtpPassword(smtpPassword.getText());
				settings.setServerURL(serverURL.getText());
				settings.setServerName(serverName.getText());
				// Port and TLS are taken together from the selector rather than from separate
				// fields.
				settings.setSmtpPort(conntype.getPort());
				settings.setSmtpTls(conntype.getTLS());
				applyNotifications(settings);
			}
		});
		
		// Columns 0 and 2 hold labels and hint boxes, so they are narrowed and column 1 takes the
		// rest.
		panel.getColumnFormatter().setWidth(0, "10px");
		panel.getColumnFormatter().setWidth(2, "10px");
		
		panel.setWidget(0, 0, new HTML("SMTP Server", false));
		panel.setWidget(0, 1, smtp);
		panel.setWidget(0, 2, conntype);
		
		panel.setWidget(1, 0, new HTML("SMTP User", false));
		panel.setWidget(1, 1, smtpUser);
		
		panel.setWidget(2, 0, new HTML("SMTP Password", false));
		panel.setWidget(2, 1, smtpPassword);
		
		panel.setWidget(3, 0, new HTML("Server E-Mail", false));
		panel.setWidget(3, 1, adminEmail);
		
		panel.setWidget(3, 2, new HintBox("This value is used as \"from\" address in E-Mail messages which are sent by Project Kaiser notifier"));

		panel.setWidget(4, 0, new HTML("Server URL", false));
		panel.setWidget(4, 1, serverURL);
		
		panel.setWidget(4, 2, new HintBox("This value is used as your server URL in E-Mail messages"));

		panel.setWidget(5, 0, new HTML("Server name", false));
		panel.setWidget(5, 1, serverName);

		panel.setWidget(5, 2, new HintBox("This value is used as your server name in E-Mail messages"));

		
		AdminServiceAsync async = GWT.create(AdminService.class);
		((ServiceDefTarget)async).setServiceEntryPoint(GWT.getModuleBaseURL()+"adm");
		
		// Placeholder in the cell the Apply button later occupies.
		panel.setWidget(6, 1, new HTML("Loading settings...", false));
		
		async.loadNotificationsSettings(m_admin.getPassword(), new AsyncCallback<EvtaNixSettings>() {
			
			public void onSuccess(EvtaNixSettings settings) {
				// Shows Apply only now that the fields hold the stored values.
				panel.setWidget(6, 1, change);
				smtp.setText(settings.getSmtpServer());
				adminEmail.setText(settings.getAdminEmail());
				smtpUser.setText(settings.getSmtpUser());
				smtpPassword.setText(settings.getSmtpPassword());
				serverURL.setText(settings.getServerURL());
				serverName.setText(settings.getServerName());
				conntype.setPort(settings.getSmtpPort());
				conntype.setTLS(settings.isSmtpTls());
			}
			
			// On busy, the whole panel is rebuilt after 3 s, which issues a fresh load rather than
			// retrying the old call.
			public void onFailure(Throwable e) {
				if (e instanceof AuthException) {
					m_admin.logout();
				} else if (e instanceof ServerBusyException) {
					m_content.setWidget(0, 1, createProgress("Please wait - server is busy"));
					new Timer() {
						public void run() {
							m_content.setWidget(0, 1, createNotificationsPanel());
						}
					}.schedule(3000);
				} else {
					m_content.setWidget(0, 1, createErrorPage(e.toString()));
				}
			}
		});
		
		return panel;
	}
	
	/**
	 * The message sits bottom-aligned in a 100px top row and the image top-aligned below it, so
	 * the two meet near the top of the content area.
	 */
	private Grid createProgress(String message) {
		Grid grid = new Grid(2, 1);
		grid.setStyleName("settings-content");
		grid.setSize("100%", "100%");
		grid.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		grid.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_BOTTOM);
		grid.getCellFormatter().setHeight(0, 0, "100px");
		
		grid.getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);
		grid.getCellFormatter().setVerticalAlignment(1, 0, HasVerticalAlignment.ALIGN_TOP);
		
		grid.setWidget(0, 0, new HTML(message));
		grid.setWidget(1, 0, new Image("progress.gif"));
		return grid;
	}
	
	private Grid createErrorPage(String message) {
		Grid grid = new Grid(1, 1);
		grid.setStyleName("settings-content");
		grid.setSize("100%", "100%");
		grid.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		grid.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_MIDDLE);
		// The message is placed into the HTML widget as markup inside a red font tag.
		grid.setWidget(0, 0, new HTML("<font color=\"red\">" + message + "</font>"));

		// Clears both tab highlights so no tab appears active while the error is shown; callers
		// put the returned grid into the right cell.
		switchTab(TAB_NOT_SELECTED);
		return grid;
	}
	
	private void requestSettings(boolean creatingDatabase) {
		// Used by the tab click and by database creation; the update path calls the two-flag form
		// directly.
		requestSettings(creatingDatabase, false);
	}
	
	/**
	 * Flag pairs mean: (false,false) plain tab view, (true,false) after creating a database,
	 * (true,true) after updating one. Two independent RPCs are sent and their callbacks may arrive
	 * in either order.
	 */
	private void requestSettings(final boolean creatingDatabase, final boolean updating) {
		AdminServiceAsync async = GWT.create(AdminService.class);
		((ServiceDefTarget)async).setServiceEntryPoint(GWT.getModuleBaseURL()+"adm");
		
		m_content.setWidget(0, 1, createProgress("Requesting pool settings..."));
		
		AsyncCallback<PoolConfiguration> callback = new AsyncCallback<PoolConfiguration>() {
			
			public void onSuccess(final PoolConfiguration configuration) {
				// A null configuration means no pool is configured yet, so the edit form is shown
				// instead of the details.
				if (configuration == null) {
					m_editPoolSettingsGrid = new EditSettingsPanel(SettingsPanel.this, m_installProps);
					m_editPoolSettingsGrid.setCellPadding(6);
					m_editPoolSettingsGrid.setWidth("100%");
					m_content.setWidget(0, 1, m_editPoolSettingsGrid);
					
				} else {
					m_detailsPanel.setPoolConfiguration(configuration);
					m_content.setWidget(0, 1, m_detailsPanel);
					// Only the create and update flows redirect; the new-database redirect adds
					// first=1 and warns that the Admin password is empty.
					if (creatingDatabase) {
						if (updating) {
							Window.alert("Database successfully updated. Now you will be redirected to Project Kaiser");
							Window.open("../", "_self", null);
						} else {
							Window.alert("Database created. Now you will be logged into Project Kaiser as Admin.\nDo not forget to change Admin password - now it is empty");
							Window.open("../?first=1", "_self", null);
						}
					}
				}
			}
			
			public void onFailure(Throwable e) {
				if (e instanceof AuthException) {
					m_admin.logout();
				} else if (e instanceof ServerBusyException) {
					String message = "Server is busy. <br /> Please wait, it may take several minutes.";
					// The busy message reflects which flow is waiting, and the retry repeats
					// requestSettings with the same flags, so both RPCs are sent again each time.
					if (creatingDatabase) {
						if (updating) {
							message = "Database is being updated. <br /> It may take several minutes.";
						} else {
							message = "Database is being created. <br /> It may take several minutes.";
						}
					}
					m_content.setWidget(0, 1, createProgress(message));
					new Timer() {
						public void run() {
							requestSettings(creatingDatabase, updating);
						}
					}.schedule(3000);
				} else if (e instanceof QueryDbException) {
					m_content.setWidget(0, 1, createErrorPage(((QueryDbException) e).getMessage()));
				} else {
					m_content.setWidget(0, 1, createErrorPage(e.toString()));
				}
			}
		};
		
		// Result fills either the edit or details panel through the callback above.
		async.queryDBConfiguration(m_admin.getPassword(), callback);
		
		async.getInstallationProps(m_admin.getPassword(), new AsyncCallback<InstallationProps>() {
			public void onFailure(Throwable e) {
				if (e instanceof AuthException) {
					m_admin.logout();
				} else if (e instanceof ServerBusyException) {
					// nothing to do
				} else {
					m_content.setWidget(0, 1, createErrorPage(e.toString()));
				}
			}

			public void onSuccess(InstallationProps props) {
				// Can arrive before or after setPoolConfiguration, since the two calls are not
				// ordered.
				m_detailsPanel.setAppConfiguration(props);
			}
		});
	}
	
	/**
	 * Resets both labels and both tab cells first so exactly one (or, for -1, none) ends up
	 * active.
	 */
	private void switchTab(int tab) {
		m_pool.setStyleName("label-inactive");
		m_notifications_lbl.setStyleName("label-inactive");
		
		m_tabs.getCellFormatter().setStyleName(0, 0, "button-inactive");
		m_tabs.getCellFormatter().setStyleName(1, 0, "button-inactive");
		
		switch (tab) {
		case TAB_POOL:
			m_pool.setStyleName("label-active");
			m_tabs.getCellFormatter().setStyleName(0, 0, "button-active");
			// The pool tab always re-requests settings from the server instead of reusing the
			// details panel as it was.
			m_content.setWidget(0, 1, createPoolPanel());
			requestSettings(false);
			break;
		case TAB_NOTIFICATIONS:
			m_notifications_lbl.setStyleName("label-active");
			m_tabs.getCellFormatter().setStyleName(1, 0, "button-active");
			// Rebuilding the panel triggers a new settings load each time the tab is clicked.
			m_content.setWidget(0, 1, createNotificationsPanel());
			break;
		}
	}
	
	private Grid createTabs() {
		// Assigns m_tabs, m_pool and m_notifications_lbl, which switchTab needs, so this must run
		// before any switchTab call.
		m_tabs = new Grid(2, 1);
		m_tabs.setWidth("100%");
		m_tabs.setCellPadding(0);
		m_tabs.setCellSpacing(0);
		m_tabs.setWidget(0, 0, m_pool = new Label("Database", false));
		m_tabs.setWidget(1, 0, m_notifications_lbl = new Label("Application Settings", false));
		m_tabs.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		m_tabs.getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		m_pool.addClickHandler(new ClickHandler() {
			
			public void onClick(ClickEvent event) {
				switchTab(TAB_POOL);
			}
		});
		m_notifications_lbl.addClickHandler(new ClickHandler() {
			
			public void onClick(ClickEvent event) {
				switchTab(TAB_NOTIFICATIONS);
			}
		});
		return m_tabs;
	}
	
	private Grid createContent() {
		// Fixed layout: 150px tab column, 300px content column and 370px height.
		m_content = new Grid(1, 2);
		HTMLTable.ColumnFormatter columnFormatter = m_content.getColumnFormatter();
		columnFormatter.setWidth(0, "150px");
		columnFormatter.setWidth(1, "300px");
		m_content.setHeight("370px");
		m_content.setCellPadding(0);
		m_content.setCellSpacing(0);
		m_content.setWidget(0, 0, createTabs());
		m_content.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
		m_content.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);
		m_content.getCellFormatter().setStyleName(0, 1, "content-container");
		return m_content;
	}
	
	/**
	 * On success the configuration is not reused; requestSettings(true) polls the server until a
	 * configuration is returned and then redirects.
	 */
	public void createDatabase(PoolConfiguration configuration) {
		AdminServiceAsync async = GWT.create(AdminService.class);
		((ServiceDefTarget)async).setServiceEntryPoint(GWT.getModuleBaseURL()+"adm");
		
		m_content.setWidget(0, 1, createProgress("Sending command..."));
		
		async.createDatabase(m_admin.getPassword(), configuration, new AsyncCallback<Void>() {
			
			public void onSuccess(Void v) {
				requestSettings(true);
			}
			
			public void onFailure(Throwable e) {
				if (e instanceof AuthException) {
					m_admin.logout();
				} else if (e instanceof ServerBusyException) {
					m_content.setWidget(0, 1, createProgress("Please wait - server is busy"));
					new Timer() {
						public void run() {
							// The busy retry calls requestSettings, not createDatabase, so the
							// create command is not resent.
							requestSettings(true);
						}
					}.schedule(3000);
				} else if (e instanceof PoolConfigurationException){
					// For PoolConfigurationException only the message is shown; other errors show
					// the full toString text.
					String message = e.getMessage();
					m_content.setWidget(0, 1, createErrorPage(message));
				} else {
					m_content.setWidget(0, 1, createErrorPage(e.toString()));
				}
			}
		});
	}
	
	public void updateDatabase() {
		AdminServiceAsync async = GWT.create(AdminService.class);
		((ServiceDefTarget)async).setServiceEntryPoint(GWT.getModuleBaseURL()+"adm");
		
		m_content.setWidget(0, 1, createProgress("Sending command..."));
		
		// Mirrors createDatabase but without a configuration argument and with the updating flag
		// set on every follow-up request.
		async.updateDatabase(m_admin.getPassword(), new AsyncCallback<Void>() {
			
			public void onSuccess(Void v) {
				requestSettings(true, true);
			}
			
			public void onFailure(Throwable e) {
				if (e instanceof AuthException) {
					m_admin.logout();
				} else if (e instanceof ServerBusyException) {
					m_content.setWidget(0, 1, createProgress("Please wait - server is busy"));
					new Timer() {
						public void run() {
							requestSettings(true, true);
						}
					}.schedule(3000);
				} else {
					m_content.setWidget(0, 1, createErrorPage(e.toString()));
				}
			}
		});
	}
	
	/**
	 * Saves the given settings; the same object is kept and resent on each busy retry.
	 */
	public void applyNotifications(final EvtaNixSettings settings) {
		AdminServiceAsync async = GWT.create(AdminService.class);
		((ServiceDefTarget)async).setServiceEntryPoint(GWT.getModuleBaseURL()+"adm");
		
		m_content.setWidget(0, 1, createProgress("Saving settings..."));
		
		async.saveNotificationsSettings(m_admin.getPassword(), settings, new AsyncCallback<Void>() {
			
			public void onSuccess(Void v) {
				Window.alert("Settings are saved");
				// Rebuilding the panel reloads the values from the server, showing what was
				// actually stored.
				m_content.setWidget(0, 1, createNotificationsPanel());
			}
			
			public void onFailure(Throwable e) {
				if (e instanceof AuthException) {
					m_admin.logout();
				} else if (e instanceof ServerBusyException) {
					m_content.setWidget(0, 1, createProgress("Please wait - server is busy"));
					new Timer() {
						public void run() {
							applyNotifications(settings);
						}
					}.schedule(3000);
				} else {
					m_content.setWidget(0, 1, createErrorPage(e.toString()));
				}
			}
		});
	}
	
	/**
	 * Lays out a 4x3 frame: corner and edge cells get border style names and spacer HTML, row 1
	 * holds the title and Logout label, and cell (2,1) holds the content grid.
	 */
	public SettingsPanel(AdminForm admin, InstallationProps installateProps) {
		super(4, 3);
		m_admin = admin;
		m_installProps = installateProps;
		// Created before switchTab, whose RPC callbacks write into it.
		m_detailsPanel = new SettingsDetailsPanel(this);
		setBorderWidth(0);
		setCellPadding(0);
		setCellSpacing(0);
		setStyleName("settings");
		
		HTMLTable.CellFormatter cellFormatter = getCellFormatter();
		cellFormatter.setStyleName(0, 0, "tl");
		cellFormatter.setStyleName(0, 1, "top");
		cellFormatter.setStyleName(0, 2, "tr");
		
		cellFormatter.setStyleName(1, 0, "left");
		cellFormatter.setStyleName(1, 1, "clientarea");
		cellFormatter.setStyleName(1, 2, "left");
		
		cellFormatter.setStyleName(2, 0, "left");
		cellFormatter.setStyleName(2, 1, "clientarea");
		cellFormatter.setStyleName(2, 2, "left");
		
		cellFormatter.setStyleName(3, 0, "bl");
		cellFormatter.setStyleName(3, 1, "top");
		cellFormatter.setStyleName(3, 2, "br");
		
		setWidget(0, 0, new HTML("<spacer></spacer>"));
		setWidget(0, 1, new HTML("<spacer></spacer>"));
		setWidget(0, 2, new HTML("<spacer></spacer>"));
		
		setWidget(1, 0, new HTML("<spacer></spacer>"));
		
		FlexTable table = new FlexTable();
		table.setWidth("100%");
		table.setWidget(0, 0,
				new HTML("&copy;Beldevex <b>Project Kaiser</b>&trade; Administration panel"));
		table.setWidget(0, 1, m_logout = new Label("Logout"));
		table.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
		table.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_RIGHT);
		m_logout.setStyleName("logout-label");
		m_logout.addClickHandler(new ClickHandler() {
			
			public void onClick(ClickEvent event) {
				m_admin.logout();
			}
		});
		
		setWidget(1, 1, table);
		setWidget(1, 2, new HTML("<spacer></spacer>"));
		
		setWidget(2, 0, new HTML("<spacer></spacer>"));
		setWidget(2, 2, new HTML("<spacer></spacer>"));
		
		setWidget(3, 0, new HTML("<spacer></spacer>"));
		setWidget(3, 1, new HTML("<spacer></spacer>"));
		setWidget(3, 2, new HTML("<spacer></spacer>"));
		
		// createContent must run before switchTab, since it builds m_content and, through
		// createTabs, the tab labels switchTab styles.
		setWidget(2, 1, createContent());
		
		// Opens on the Database tab, which immediately starts requesting the pool settings.
		switchTab(TAB_POOL);
	}
}
