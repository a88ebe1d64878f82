/*
 * Builds the database setup form: a Details disclosure panel holding a FlexTable, with a Create
 * database button below it. Changing the driver list removes the rows under the header and
 * rebuilds them from the DBControlsInfo for the selected index. The same text box instances are
 * reused, so entries in fill-only boxes survive a switch. A shared change handler rebuilds the
 * connection string from location, database name, user and password. On click, checkSettings
 * validates the fields and createDatabase packs them into an OwnPoolConfiguration that is handed
 * to the owning SettingsPanel.
 */
package com.beldevex.services.admin.client;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.services.admin.client.controls.HintBox;
import com.beldevex.services.admin.client.dbinfo.DBControlsInfo;
import com.beldevex.services.admin.client.dbinfo.DBControlsInfoFactory;
import com.beldevex.services.admservlet.intf.InstallationProps;

public class EditSettingsPanel extends Grid{
	/**
	 * Shared by the location, database name, user and password boxes, and also called directly. It
	 * rewrites m_connetionString for list indexes 0 to 3 and leaves it unchanged for any other
	 * index.
	 */
	private ChangeHandler m_strListener;
	
	private TextBox m_dbName;
	private FlexTable m_table;
	TextBox m_poolId;
	TextBox m_appData;
	TextBox m_indexFolder;
	TextBox m_olapFolder;
	TextBox m_blobFolder;
	ListBox m_dbType;
	TextBox m_location;
	TextBox m_maxActive;
	TextBox m_maxWait;
	TextBox m_minIdle;
	TextBox m_connetionString;
	
	TextBox m_user;
	PasswordTextBox m_password;	
	
	private SettingsPanel m_settingsPanel;
	
	protected InstallationProps m_installProps;
	
	public EditSettingsPanel(SettingsPanel settingsPanel, InstallationProps installProps) {
		super(2,1);
		m_settingsPanel = settingsPanel;
		m_installProps = installProps;
		m_table = new FlexTable();
		m_table.setWidth("100%");
		
		// Must run before the driver handler fires below, because the rebuilt rows place these
		// boxes and use m_strListener.
		initUserInput();
		
		final ChangeHandler dbTypeListener = new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				//Remove all rows except header
				int cnt = m_table.getRowCount();
				// Row 0, which holds the driver label and list, is kept. Rows are removed from the
				// end.
				while (cnt > 1){
					m_table.removeRow(cnt-1);
					cnt--;
				}
				DBControlsInfo dbControlsInfo = DBControlsInfoFactory.
						getDBControlsInfo(m_dbType.getSelectedIndex(),
								m_installProps);
				createDBParamsPanel(dbControlsInfo);		
			}
		};
		
		m_table.setWidget(0, 0, new HTML("Database type:", false));
		m_table.setWidget(0, 1, m_dbType = new ListBox(false));
		m_dbType.setVisibleItemCount(1);
		m_dbType.setSelectedIndex(0);
		// Each item's value is a driver class name that createDatabase reads back with getValue.
		// The item's index selects both the DBControlsInfo and the connection string format.
		m_dbType.addItem("Derby embedded", "org.apache.derby.jdbc.EmbeddedDriver");
		m_dbType.addItem("Derby", "org.apache.derby.jdbc.ClientDriver");
		m_dbType.addItem("MS SQL", "net.sourceforge.jtds.jdbc.Driver");
		m_dbType.addItem("MySQL", "com.mysql.jdbc.Driver");
		m_dbType.addChangeHandler(dbTypeListener);
		
		// Called once by hand with a null event so the first rows are built; the handler never
		// reads the event.
		dbTypeListener.onChange(null);
		
		DisclosurePanel detailsPanel;

		String defaultDataPath = m_installProps.getDefaultDataPath();
		// With no default data path the details start open; otherwise they start collapsed.
		if ((defaultDataPath == null) || ("".equals(defaultDataPath))) {
			detailsPanel = new DisclosurePanel("Details");
			detailsPanel.setOpen(true);
		} else {
			detailsPanel = new DisclosurePanel("Details");
			detailsPanel.setOpen(false);
		}

		detailsPanel.add(m_table);
		
		setWidget(0, 0, detailsPanel);
		setWidget(1, 0, new Button("Create database", new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (checkSettings())
					createDatabase();
			}
		}));
	}
	
	/**
	 * Reports only the first failing check, and alerting returns false so nothing is sent. For
	 * index 0 it also compares folders against location split on backslashes. For example,
	 * location C:\data\db and index C:\data\db\idx give [C:,data,db] and [C:,data,db,idx], so the
	 * subfolder message is chosen. Identical texts switch it to the equality message. Only the
	 * first offender among index, OLAP and BLOB is named.
	 */
	private boolean checkSettings(){
		String restrictionMessage = null;
		if (isEmpty(m_location)) {
			restrictionMessage = "Location can not be empty";
		} else if (isEmpty(m_appData)) {
			restrictionMessage = "Application Data folder can not be empty";
		} else if (isEmpty(m_indexFolder)) {
			restrictionMessage = "Index folder can not be empty";
		} else if (isEmpty(m_olapFolder)) {
			restrictionMessage = "OLAP folder can not be empty";
		} else if (isEmpty(m_blobFolder)) {
			restrictionMessage = "BLOB folder can not be empty";		
		} else if (isEmpty(m_connetionString)) {
			restrictionMessage = "Connection string can not be empty";
		} else if (m_dbType.getSelectedIndex() == 0) {
			//check that LOCATION does not contains index, OLAP or BLOB paths
			String[] partsLocation = m_location.getText().split("\\\\");
			String[] partsFolder = m_indexFolder.getText().split("\\\\");
			if (isContain(partsFolder, partsLocation)) {
				restrictionMessage = "Index folder can not be subfolder of \"location\"";
				if (m_indexFolder.getText().equals(m_location.getText()))
					restrictionMessage = "Index folder can not be equal to \"location\"";
			} else {
				partsFolder = m_olapFolder.getText().split("\\\\");
				if (isContain(partsFolder, partsLocation)) {
					restrictionMessage = "OLAP folder can not be subfolder of \"location\"";
					if (m_olapFolder.getText().equals(m_location.getText()))
						restrictionMessage = "OLAP folder can not be equal to \"location\"";
				} else {
					partsFolder = m_blobFolder.getText().split("\\\\");
					if (isContain(partsFolder, partsLocation)) {
						restrictionMessage = "BLOB folder can not be subfolder of \"location\"";
						if (m_blobFolder.getText().equals(m_location.getText()))
							restrictionMessage = "BLOB folder can not be equal to \"location\"";
					}	
				}
			}
		}
		if (restrictionMessage != null){
			Window.alert(restrictionMessage);
			return false;
		} else {
			return true;
		}
	}
	
	private boolean isEmpty( TextBoxBase textBox){
		if ("".equals(textBox.getText()))
			return true;
		else 
			return false;
	}
	
	private void initUserInput(){
		m_strListener = new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				switch (m_dbType.getSelectedIndex()) {
				case 0:
					m_connetionString.setText("jdbc:derby:" + m_location.getText() + ";create=true");
					break;
				case 1:
					m_connetionString.setText("jdbc:derby://" + m_location.getText() +
							"/" + m_dbName.getText() +
							";create=true");
					break;
				case 2:
					m_connetionString.setText("jdbc:jtds:sqlserver://" + m_location.getText()
							+ ";DatabaseName=" + m_dbName.getText()
							+ ";User=" + m_user.getText()
							+ ";Password=" + m_password.getText());
					break;
				case 3:
					m_connetionString.setText("jdbc:mysql://" + m_location.getText() +
							"/" + m_dbName.getText() +
							"?user=" + m_user.getText() +
							"&useUnicode=true&characterEncoding=UTF8");
					break;
				default:
					break;
				}
			}
		};
		
		m_indexFolder = new TextBox();
		m_olapFolder = new TextBox();
		m_blobFolder = new TextBox();
		
		m_appData = new TextBox();
		m_appData.addBlurHandler(new BlurHandler() {
			private char getSeparator(String appData){
				// A limit of -1 keeps trailing empty strings, so any backslash, even a final one,
				// yields more than one element and selects backslash.
				String[] array = appData.split("\\\\", -1);
				if (array.length>1) return '\\';
				return '/';
			}
			
			// Adds a separator if it is missing and fills only empty folder boxes, so C:\data
			// yields C:\data\idx, C:\data\olap and C:\data\blob. For index 0, an empty location
			// becomes C:\data\db and the string is rebuilt by hand, because setText fires no
			// change event.
			public void onBlur(BlurEvent event) {
				String appData = m_appData.getText();
				if (!"".equals(appData)) {
					char separator = getSeparator(appData);
					if (appData.charAt(appData.length() - 1) != separator)
						appData +=  separator;
					
					if ("".equals(m_indexFolder.getText()))
						m_indexFolder.setText(appData + "idx");
					if ("".equals(m_olapFolder.getText()))
						m_olapFolder.setText(appData + "olap");
					if ("".equals(m_blobFolder.getText()))
						m_blobFolder.setText(appData + "blob");
					if (m_dbType.getSelectedIndex() == 0)
						if ("".equals(m_location.getText())) {
							m_location.setText(appData + "db");
							m_strListener.onChange(null);
						}
				}

			}
		});
				
		m_location = new TextBox();
		m_location.addChangeHandler(m_strListener);
				
		m_dbName = new TextBox();
		m_dbName.addChangeHandler(m_strListener);
		
		m_maxActive= new TextBox();
		
		m_minIdle= new TextBox();
		
		m_maxWait= new TextBox();
		
		m_user= new TextBox();
		m_user.addChangeHandler(m_strListener);
		
		m_password = new PasswordTextBox();	
		m_password.addChangeHandler(m_strListener);
		
		m_connetionString= new TextBox();		
	}
	
	/**
	 * The three pool fields must hold integers. Empty or non-numeric text is reported to the user,
	 * and then no request is sent.
	 */
	private void createDatabase(){
		OwnPoolConfiguration cfg = new OwnPoolConfiguration();
		
		cfg.setConnectionString(m_connetionString.getText());
		cfg.setDriver(m_dbType.getValue(m_dbType.getSelectedIndex()));
		
		try {
			cfg.setMaxActive(Integer.parseInt(m_maxActive.getText()));
			cfg.setMaxWait(Integer.parseInt(m_maxWait.getText()));
			cfg.setMinIdle(Integer.parseInt(m_minIdle.getText()));
		} catch (NumberFormatException e) {
			Window.alert("Max Active, Max Idle and Max Wait must be integers");
			return;
		}
		
		// User and password are copied only for these three drivers; with the embedded driver they
		// stay unset.
		if ( ("net.sourceforge.jtds.jdbc.Driver".equals(cfg.getDriver())) ||
				("com.mysql.jdbc.Driver".equals(cfg.getDriver())) ||
				("org.apache.derby.jdbc.ClientDriver".equals(cfg.getDriver()))){
			cfg.setUser(m_user.getText());
			cfg.setPassword(m_password.getText());
		}
		
		cfg.setLocation(m_location.getText());
		cfg.setAppFolder(m_appData.getText());
		cfg.setIndexFolder(m_indexFolder.getText());
		cfg.setOlapFolder(m_olapFolder.getText());
		cfg.setBlobFolder(m_blobFolder.getText());
		
		m_settingsPanel.createDatabase(cfg);
	}
	
	/**
	 * Folder rows come first, then configuration rows; each optional row appears only when
	 * hasField accepts its id. Application data and Connection string are always added.
	 */
	private Widget createDBParamsPanel(DBControlsInfo dbControlsInfo) {

		//Create content with folders
		addRow("<h4>Folders</h4>");
		addRow("Application data", m_appData,
				dbControlsInfo.getFieldDefaultValue(11),
				dbControlsInfo.getFieldHint(11),
				true);
		
		if (dbControlsInfo.hasField(7))
			addRow("Index folder", m_indexFolder,
					dbControlsInfo.getFieldDefaultValue(7),
					dbControlsInfo.getFieldHint(7),
					true);
		
		if (dbControlsInfo.hasField(8))
			addRow("OLAP folder", m_olapFolder,
					dbControlsInfo.getFieldDefaultValue(8),
					dbControlsInfo.getFieldHint(8),
					true);
		
		if (dbControlsInfo.hasField(9))
			addRow("BLOB folder", m_blobFolder,
					dbControlsInfo.getFieldDefaultValue(9),
					dbControlsInfo.getFieldHint(9),
					true);
	
		//Create content for DataBase properties
		addRow("<h4>Configuration</h4>");
				
		if (dbControlsInfo.hasField(1))
			addRow(dbControlsInfo.getFieldName(1), m_location,
					dbControlsInfo.getFieldDefaultValue(1),
					dbControlsInfo.getFieldHint(1),
					false);
		
		if (dbControlsInfo.hasField(10))
			addRow("Database Name", m_dbName, dbControlsInfo.getFieldDefaultValue(10),
					dbControlsInfo.getFieldHint(10),
					true);
		
		if (dbControlsInfo.hasField(2))
			addRow("Max Active", m_maxActive, dbControlsInfo.getFieldDefaultValue(2),
					dbControlsInfo.getFieldHint(2),
					true);
		
		if (dbControlsInfo.hasField(3))
			addRow("Max Idle", m_minIdle, dbControlsInfo.getFieldDefaultValue(3),
					dbControlsInfo.getFieldHint(3),
					true);
		
		if (dbControlsInfo.hasField(4))
			addRow("Max Wait", m_maxWait, dbControlsInfo.getFieldDefaultValue(4),
					dbControlsInfo.getFieldHint(4),
					true);
		
		if (dbControlsInfo.hasField(5))
			addRow("User", m_user, dbControlsInfo.getFieldDefaultValue(5),
					dbControlsInfo.getFieldHint(5),
					true);
		
		if (dbControlsInfo.hasField(6))
			addRow("Password", m_password, dbControlsInfo.getFieldDefaultValue(6),
					dbControlsInfo.getFieldHint(6),
					true);
		
		addRow("Connection string", m_connetionString, dbControlsInfo.getFieldDefaultValue(12),
				dbControlsInfo.getFieldHint(12),
				false);
		
		// Runs after every row exists, so the string uses this driver's defaults and replaces the
		// default just placed in the connection string row for indexes 0 to 3.
		m_strListener.onChange(null);
				
		return m_table;
	}
	
	private void addRow(String rowText) {
		int numRow = m_table.getRowCount();
		m_table.setWidget(numRow, 0, new HTML(rowText, false));
	}
	
	/**
	 * With overwriteValue true, a box is filled only when it is empty, and a null default becomes
	 * empty text. With false, any non-null default replaces the text. A hint goes in a third
	 * column only when one exists.
	 */
	private void addRow(String header, TextBoxBase textBox, String value, String hint, boolean overwriteValue) {
		int numRow = m_table.getRowCount();
		m_table.setWidget(numRow, 0, new HTML(header + ":", false));
		if (overwriteValue && "".equals(textBox.getText())) {
			textBox.setText(value == null ? "" : value);
		} else if (!overwriteValue && value != null) {
			textBox.setText(value);
		}
		m_table.setWidget(numRow, 1, textBox);
		if (hint != null)
			m_table.setWidget(numRow, 2, new HintBox(hint));
	}
	
	/**
	 * @return returns true if all elements in "location" are in "folder"
	 */
	private boolean isContain(String[] folder, String[] location){
		// True when location's parts are a prefix of folder's. Equal arrays count as a prefix, a
		// longer location fails, and an empty location array passes.
		for (int i = 0; i< location.length; i++) {
			if ( i >= folder.length || !(location[i].equals(folder[i])))
				return false;
		}
		return true;
	}
	
}
