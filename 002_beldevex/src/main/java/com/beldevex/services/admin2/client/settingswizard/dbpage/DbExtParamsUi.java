/*
 * Builds and checks the database section of a settings wizard inside a GWT FlexTable supplied by
 * the caller, then turns the entered values into an OwnPoolConfiguration. The constructor appends
 * rows for folders, database, backup and pool sizes, each laid out as label, control, optional
 * hint and error cell in columns 0 to 3, and records each row in m_rows by DbParamName. Choosing a
 * database type shows or hides rows, fills a default server address and rebuilds the connection
 * string, which edits to location, server, name, user or password also rebuild. validate marks
 * errors in column 3 and returns the failing widgets, and getConfig reads the fields once they
 * pass.
 */
package com.beldevex.services.admin2.client.settingswizard.dbpage;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasChangeHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.controls.tipbaloon.TipBaloon;
import com.beldevex.services.admin2.client.controls.HintBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DbExtParamsUi {

	/**
	 * Defaults written into the fields at the end of createControls; DEFAULT_DRIVER has to equal
	 * one of the list item values, or getDriverIndex returns -1.
	 */
	final String DEFAULT_DB_NAME = "pk";
	final String DEFAULT_MAX_WAIT = "-1";
	final String DEFAULT_MAX_IDLE = "10";
	final String DEFAULT_MAX_ACTIVE = "20";
    final String  DEFAULT_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	FlexTable m_table;
	/**
	 * Maps each parameter to its table row, filled by insertRow; setRowVisibility and the
	 * validators look rows up here.
	 */
	HashMap<DbParamName, Integer> m_rows;

	private TextBox m_blobFolder;
	private TextBox m_idxFolder;
	private TextBox m_olapFolder;

	private TextBox m_connStr;
	private TextBox m_srvAddress;
	private TextBox m_dbName;
	private TextBox m_location;
	private TextBox m_user;
	private TextBox m_password;
	private ListBox m_dbType;

	private TextBox m_maxActive;
	private TextBox m_maxWait;
	private TextBox m_maxIdle;
	
    private CheckBox m_fromBackup;
    private TextBox m_backupFilename;
	
	/**
	 * Each flag turns true when the matching text box raises a change event, and from then on
	 * setBaseFolder leaves that box's text alone.
	 */
	private boolean m_idxFolderUpdated;
	private boolean m_blobFolderUpdated;
	private boolean m_olapFolderUpdated;
	private boolean m_locationUpdated;

	/**
	 * Order matters: visibility is updated first so isParamVisible reflects the new type, and the
	 * connection string is rebuilt last so it picks up the default server address just written.
	 */
	private ChangeHandler m_dbTypeChangeHandler = new ChangeHandler() {

		@Override
		public void onChange(ChangeEvent event) {
			updateRowsVisibility();
			if (isParamVisible(DbParamName.SRV_ADDRESS)) {
				m_srvAddress.setText(getDefaultSrvAddress());
			}
			final String hint = getDbTypeHint();
			if (hint != null) {
				new TipBaloon(hint, "Click this window to hide it",
						new Image("img/info.jpg", 0, 0, 40, 40), false, 350)
						.show();

			}
			updateConnectionString();
		}
	};

	/**
	 * Derives location and the three folders from one base path, skipping any box already edited;
	 * base "/opt/app" gives "/opt/app/db", "/opt/app/idx", "/opt/app/olap" and "/opt/app/blob".
	 */
	public void setBaseFolder(String path) {
		updateLocation(path);
		if (!m_idxFolderUpdated) {
			m_idxFolder.setText(baseSubfolder(path, "idx"));
		}
		if (!m_olapFolderUpdated) {
			m_olapFolder.setText(baseSubfolder(path, "olap"));
		}
		if (!m_blobFolderUpdated) {
			m_blobFolder.setText(baseSubfolder(path, "blob"));
		}
	}

	/**
	 * Linear search over the list's item values, not its labels; returns -1 when no item carries
	 * the driver.
	 */
	private int getDriverIndex(String driver) {
		for (int i = 0; i < m_dbType.getItemCount(); i++) {
			if (driver.equals(m_dbType.getValue(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rows are appended to the table right away, so the table keeps whatever rows it already had
	 * above them.
	 */
	public DbExtParamsUi(FlexTable aTable) {
		m_table = aTable;
		createControls();
	}

	/**
	 * Row label text; also used to build the "required" and "must be an integer" error messages,
	 * and returns null for a name with no case.
	 */
	private String getParamName(DbParamName param) {
		switch (param) {
			case BLOB_FOLDER:
				return "BLOB Folder";
			case IDX_FOLDER:
				return "Index Folder";
			case OLAP_FOLDER:
				return "OLAP Folder";
			case CONN_MAXACTIVE:
				return "Max. Active";
			case CONN_MAXIDLE:
				return "Max. Idle";
			case CONN_MAXWAIT:
				return "Max. Wait";
			case CONNSTR:
				return "Connection String";
			case DB_NAME:
				return "Database Name";
			case DB_TYPE:
				return "Database Type";
			case LOCATION:
				return "Location";
			case SRV_ADDRESS:
				return "Server Address";
			case PASSWORD:
				return "Password";
			case USER:
				return "User";
            case DB_BACKUP_FILENAME:
                return "Backup file path";
			default:
				break;

		}
		return null;
	}

	private TextBox createTextBox() {
		TextBox result = new TextBox();
		result.setStyleName("textboxw");
		return result;
	}

    private TextBox createTextBoxSmall() {
        TextBox result = new TextBox();
        result.setStyleName("textboxs");
        return result;
    }
	/**
	 * getConfig identifies MS SQL by position 2, so reordering these items changes its behaviour.
	 */
	private ListBox createDbTypeListBox() {
		ListBox result = new ListBox();
		// Item values are driver class names, which the other methods compare by exact string to
		// pick visibility, default address, hint and connection string format.
		result.addItem("MySQL", "com.mysql.jdbc.Driver");
		result.addItem("Derby embedded", "org.apache.derby.jdbc.EmbeddedDriver");
		result.addItem("MS SQL", "net.sourceforge.jtds.jdbc.Driver");
		result.setVisibleItemCount(1);
		return result;
	}

	/**
	 * Creates a fresh control and stores it in its field as a side effect, so the fields are set
	 * only after insertRow has run for that parameter.
	 */
	private Widget getParamCtrl(DbParamName param) {
		switch (param) {
			case BLOB_FOLDER:
				m_blobFolder = createTextBox();
				return m_blobFolder;
			case IDX_FOLDER:
				m_idxFolder = createTextBox();
				return m_idxFolder;
			case OLAP_FOLDER:
				m_olapFolder = createTextBox();
				return m_olapFolder;
			case CONN_MAXACTIVE:
				m_maxActive = createTextBoxSmall();
				return m_maxActive;
			case CONN_MAXIDLE:
				m_maxIdle = createTextBoxSmall();
				return m_maxIdle;
			case CONN_MAXWAIT:
				m_maxWait = createTextBoxSmall();
				return m_maxWait;
			case CONNSTR:
				m_connStr = createTextBox();
				return m_connStr;
			case DB_NAME:
				m_dbName = createTextBox();
				return m_dbName;
			case DB_TYPE:
				m_dbType = createDbTypeListBox();
				return m_dbType;
			case LOCATION:
				m_location = createTextBox();
				return m_location;
			case SRV_ADDRESS:
				m_srvAddress = createTextBox();
				return m_srvAddress;
			case USER:
				m_user = createTextBoxSmall();
				return m_user;
			case PASSWORD:
				m_password = createTextBoxSmall();
				return m_password;
            case DB_BACKUP_FILENAME:
                m_backupFilename = createTextBox();
                return m_backupFilename;
			default:
				break;
		}
		return null;
	}

	/**
	 * Header text sits in column 1 and spans columns 1 to 3, leaving column 0 empty.
	 */
	private void insertHeader(int aRow, String aText) {
		HTML header = new HTML(aText);
		header.setStyleName("formhdr2l");
		m_table.setWidget(aRow, 1, header);
		m_table.getFlexCellFormatter().setColSpan(aRow, 1, 3);
	}

	/**
	 * Same layout as insertHeader but with a check box whose click handler is attached here; the
	 * box is returned so the caller can read its state.
	 */
	private CheckBox insertCheckableHeader(int aRow, String aText, ClickHandler aHandler) {
        CheckBox header = new CheckBox(aText);
        header.setStyleName("formhdr2l");
        header.addClickHandler(aHandler);
        m_table.getCellFormatter().setHorizontalAlignment(aRow, 0, HasHorizontalAlignment.ALIGN_RIGHT);
        m_table.setWidget(aRow, 1, header);
        m_table.getFlexCellFormatter().setColSpan(aRow, 1, 3);
        return header;
    }
    
	/**
	 * Clears columns 2 and 3 explicitly so a reused row carries no old hint or error, then records
	 * the row index for later lookups.
	 */
	private void insertRow(int aRow, DbParamName aParamName) {
		m_table.setText(aRow, 0, getParamName(aParamName));
		m_table.getCellFormatter().setHorizontalAlignment(aRow, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		m_table.setWidget(aRow, 1, getParamCtrl(aParamName));
		final String msg = getParamHint(aParamName);
		if (msg != null) {
			HintBox hint = new HintBox(msg);
			m_table.setWidget(aRow, 2, hint);

		} else {
			m_table.setWidget(aRow, 2, null);
		}
		m_table.setWidget(aRow, 3, null);
		m_rows.put(aParamName, aRow);
	}

	/**
	 * Driver value for Derby embedded or H2 counts as embedded: only Location shows then, while
	 * server, name, user and password show only otherwise; all other rows always show.
	 */
	private boolean isParamVisible(DbParamName aParamName) {
		final String dbType = m_dbType.getValue(m_dbType.getSelectedIndex());
		final boolean isEmbedded = "org.apache.derby.jdbc.EmbeddedDriver".equals(dbType) || "org.h2.Driver".equals(dbType);
		switch (aParamName) {
			case LOCATION:
				return isEmbedded;
			case SRV_ADDRESS:
			case DB_NAME:
			case USER:
			case PASSWORD:
				return !isEmbedded;
			default:
				return true;
		}
	}

	private void setRowVisibility(DbParamName aParamName) {
		m_table.getRowFormatter().setVisible(m_rows.get(aParamName), isParamVisible(aParamName));
	}

	/**
	 * Default host and port per driver, e.g. MySQL gives "localhost:3306"; an unmatched driver
	 * gives an empty string.
	 */
	private String getDefaultSrvAddress() {
		final String driverName = m_dbType.getValue(m_dbType.getSelectedIndex());
		if ("com.mysql.jdbc.Driver".equals(driverName)) {
			return "localhost:3306";
		} else if ("org.apache.derby.jdbc.ClientDriver".equals(driverName)) {
			return "localhost:1527";
		} else if ("net.sourceforge.jtds.jdbc.Driver".equals(driverName)) {
			return "localhost:1433";
		}
		return "";
	}

	/**
	 * HTML text for the info balloon; null means no balloon is shown.
	 */
	private String getDbTypeHint() {
		final String dbType = m_dbType.getValue(m_dbType.getSelectedIndex());
		if ("com.mysql.jdbc.Driver".equals(dbType)) {
			return "Empty database with specified <b>Database Name</b> must be created by MySQL administrator before proceeding.";
		}
		if ("net.sourceforge.jtds.jdbc.Driver".equals(dbType)) {
			return "Empty database with specified <b>Database Name</b> must be created by MSSQL administrator before proceeding.";
		}
		return null;
	}

	/**
	 * Any backslash anywhere in the path selects backslash, otherwise forward slash.
	 */
	private static char getSeparator(String path) {
		if (path.contains("\\")) {
			return '\\';
		}
		return '/';
	}

	/**
	 * Only Location has a hint; null leaves the hint cell empty.
	 */
	private String getParamHint(DbParamName aParamName) {
		switch (aParamName) {
			case LOCATION:
				return "Folder where Project Kaiser should create Derby database. Before creating new database ensure that folder doesn't exist.";
		}
		return null;
	}

	private void updateConnectionString() {
		final String driverName = m_dbType.getValue(m_dbType.getSelectedIndex());
		if ("org.apache.derby.jdbc.EmbeddedDriver".equals(driverName)) {
			m_connStr.setText("jdbc:derby:" + m_location.getText().trim() + ";create=true");
		} else if ("org.h2.Driver".equals(driverName)) {
			m_connStr.setText("jdbc:h2:file:" + m_location.getText().trim() +";MVCC=TRUE");
		} else if ("org.apache.derby.jdbc.ClientDriver".equals(driverName)) {
			m_connStr.setText("jdbc:derby://" + m_srvAddress.getText().trim() + "/" + m_dbName.getText().trim() + ";create=true");
		} else if ("net.sourceforge.jtds.jdbc.Driver".equals(driverName)) {
			m_connStr.setText("jdbc:jtds:sqlserver://" + m_srvAddress.getText().trim() + ";DatabaseName=" + m_dbName.getText().trim()
					+ ";User=" + m_user.getText().trim() + ";Password=" + m_password.getText().trim());
		} else if ("com.mysql.jdbc.Driver".equals(driverName)) {
			m_connStr.setText("jdbc:mysql://" + m_srvAddress.getText().trim() + "/" + m_dbName.getText().trim() + "?user=" + m_user.getText().trim()
					+ "&password=" + m_password.getText().trim() + "&useUnicode=true&characterEncoding=UTF8");
		}

	}

	/**
	 * Adds a separator only when the trimmed base lacks a trailing one: "C:\data" with "idx" gives
	 * "C:\data\idx", "/opt/" gives "/opt/idx", and an empty or blank base stays "".
	 */
	public static String baseSubfolder(String base, String sub) {
		base = base.trim();
		if (!"".equals(base)) {
			char sep = getSeparator(base);
			if (base.charAt(base.length() - 1) != sep) {
				base = base + sep;
			}
			base = base + sub;
		}
		return base;
	}

	/**
	 * The connection string is refreshed here as well, because setting the text in code raises
	 * none of the change or key handlers on the box.
	 */
	private void updateLocation(String path) {
		if (!m_locationUpdated) {
			m_location.setText(baseSubfolder(path, "db"));
			updateConnectionString();
		}
	}

	/**
	 * Only these five rows depend on the database type; this class itself calls it only from the
	 * type change handler.
	 */
	public void updateRowsVisibility() {
		setRowVisibility(DbParamName.LOCATION);
		setRowVisibility(DbParamName.SRV_ADDRESS);
		setRowVisibility(DbParamName.DB_NAME);
		setRowVisibility(DbParamName.USER);
		setRowVisibility(DbParamName.PASSWORD);
	}

	/**
	 * Rows go in first because the default values and handlers below use fields that getParamCtrl
	 * sets; row visibility and the connection string are computed only when updateRowsVisibility,
	 * setBaseFolder or an edit runs them.
	 */
	private Widget createControls() {
		int row = m_table.getRowCount();
		m_rows = new HashMap<DbParamName, Integer>();

		insertHeader(row, "Folders");
		row++;

		insertRow(row, DbParamName.IDX_FOLDER);
		row++;

		insertRow(row, DbParamName.OLAP_FOLDER);
		row++;

		insertRow(row, DbParamName.BLOB_FOLDER);
		row++;

		insertHeader(row, "Database");
		row++;

		insertRow(row, DbParamName.DB_TYPE);
		row++;

		insertRow(row, DbParamName.SRV_ADDRESS);
		row++;

		insertRow(row, DbParamName.LOCATION);
		row++;

		insertRow(row, DbParamName.CONNSTR);
		row++;

		insertRow(row, DbParamName.DB_NAME);
		row++;

		insertRow(row, DbParamName.USER);
		row++;

		insertRow(row, DbParamName.PASSWORD);
		row++;
		
		m_fromBackup = insertCheckableHeader(row, "Restore from backup", new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// Enables the file path box only while the box is ticked.
				m_backupFilename.setEnabled(m_fromBackup.getValue());
			}
		});
		row++;
		insertRow(row, DbParamName.DB_BACKUP_FILENAME);
		// Starts disabled to match the unticked restore box.
		m_backupFilename.setEnabled(false);
		row++;
		
		insertHeader(row, "Connections");
		row++;

		insertRow(row, DbParamName.CONN_MAXWAIT);
		row++;

		insertRow(row, DbParamName.CONN_MAXIDLE);
		row++;

		insertRow(row, DbParamName.CONN_MAXACTIVE);

		m_dbName.setText(DEFAULT_DB_NAME);
		m_maxActive.setText(DEFAULT_MAX_ACTIVE);
		m_maxIdle.setText(DEFAULT_MAX_IDLE);
		m_maxWait.setText(DEFAULT_MAX_WAIT);

		m_dbType.setSelectedIndex(getDriverIndex(DEFAULT_DRIVER));
		m_dbType.addChangeHandler(m_dbTypeChangeHandler);

		// These handlers record that the user edited a folder or the location, which stops
		// setBaseFolder from overwriting it.
		m_idxFolder.addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				m_idxFolderUpdated = true;
			}
		});

		m_blobFolder.addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				m_blobFolderUpdated = true;
			}
		});
		m_olapFolder.addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				m_olapFolderUpdated = true;
			}
		});
		m_location.addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				m_locationUpdated = true;
			}
		});

		// Both change and key up are listened to, so the connection string follows each keystroke
		// as well as pasted or committed edits.
		addConnStrHandlers(m_location);
		addConnStrHandlers(m_srvAddress);
		addConnStrHandlers(m_dbName);
		addConnStrHandlers(m_user);
		addConnStrHandlers(m_password);


		return m_table;
	}

	/**
	 * The widget must support both change and key up handlers; the casts below assume it.
	 */
	private void addConnStrHandlers(Widget aWidget) {
		assert (aWidget instanceof HasChangeHandlers);
		((HasChangeHandlers) aWidget).addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				updateConnectionString();
			}
		});

		assert (aWidget instanceof HasKeyUpHandlers);
		((HasKeyUpHandlers) aWidget).addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				updateConnectionString();
			}
		});
	}


	public Widget createErrMsg(String aMsg) {
		HTML validatorMark = new HTML();
		validatorMark.setText(aMsg);
		validatorMark.setStyleName("validator");
		return validatorMark;
	}

	/**
	 * Hidden parameters pass without touching their error cell; for shown ones an empty or blank
	 * text sets the message, otherwise the old message is cleared.
	 */
	private boolean validateNonEmpty(DbParamName aParam, TextBox aTextBox) {
		if (isParamVisible(aParam)) {
			int row = m_rows.get(aParam);
			if ("".equals(aTextBox.getText().trim())) {
				m_table.setWidget(row, 3, createErrMsg(getParamName(aParam) + " required!"));
				return false;
			}
			m_table.clearCell(row, 3);
		}
		return true;
	}

	/**
	 * The untrimmed text is parsed, so "20 " fails as not an integer while "-1" passes.
	 */
	private boolean validateInteger(DbParamName aParam, TextBox aTextBox) {
		if (!validateNonEmpty(aParam, aTextBox)) {
			return false;
		}
		try {
			Integer.parseInt(aTextBox.getText());
		} catch (NumberFormatException e) {
			m_table.setWidget(m_rows.get(aParam), 3, createErrMsg(getParamName(aParam) + " must be an integer!"));
			return false;
		}
		return true;
	}

	/**
	 * Compares path elements up to the shorter length, so it is true whenever one path's elements
	 * are a prefix of the other's: "/a/b" and "/a/b/c" give true, "/a/bc" and "/a/b" give false.
	 * The separator is taken from the parent path only.
	 */
	private boolean isSubfolder(String parentPath, String childPath) {
		String separatorRegEx = "/";
		if (getSeparator(parentPath) == '\\') {
			separatorRegEx = "\\\\";
		}
		String[] parentPathElements = parentPath.split(separatorRegEx);
		String[] childPathElements = childPath.split(separatorRegEx);

		for (int i = 0; i < Math.min(parentPathElements.length, childPathElements.length); i++) {
			if (!parentPathElements[i].equals(childPathElements[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the widgets that failed, empty when all pass, and writes or clears each shown row's
	 * error cell.
	 */
	public List<Widget> validate() {
		int idxFolderRow, olapFolderRow, blobFolderRow;
		boolean isOkIdxFolder = true;
		boolean isOkBlobFolder = true;
		boolean isOkOlapFolder = true;
		// Location is used only by the embedded drivers
		if (isParamVisible(DbParamName.LOCATION)) {
			idxFolderRow = m_rows.get(DbParamName.IDX_FOLDER);
			olapFolderRow = m_rows.get(DbParamName.OLAP_FOLDER);
			blobFolderRow = m_rows.get(DbParamName.BLOB_FOLDER);
			String location = m_location.getText();
			String idxFolder = m_idxFolder.getText();
			String blobFolder = m_blobFolder.getText();
			String olapFolder = m_olapFolder.getText();
			// Equal paths get their own message; any other overlap gets the subfolder message.
			if (isSubfolder(location, idxFolder)) {
				isOkIdxFolder = false;
				if (location.equals(idxFolder)) {
					m_table.setWidget(idxFolderRow, 3, createErrMsg("Can not be equal to \"Location\""));
				} else {
					m_table.setWidget(idxFolderRow, 3, createErrMsg("Can not be subfolder of \"Location\""));
				}
			} else {
				m_table.clearCell(idxFolderRow, 3);
			}
			if (isSubfolder(location, olapFolder)) {
				isOkOlapFolder = false;
				if (location.equals(olapFolder)) {
					m_table.setWidget(olapFolderRow, 3, createErrMsg("Can not be equal to \"Location\""));
				} else {
					m_table.setWidget(olapFolderRow, 3, createErrMsg("Can not be subfolder of \"Location\""));
				}
			} else {
				m_table.clearCell(olapFolderRow, 3);
			}
			if (isSubfolder(location, blobFolder)) {
				isOkBlobFolder = false;
				if (location.equals(blobFolder)) {
					m_table.setWidget(blobFolderRow, 3, createErrMsg("Can not be equal to \"Location\""));
				} else {
					m_table.setWidget(blobFolderRow, 3, createErrMsg("Can not be subfolder of \"Location\""));
				}
			} else {
				m_table.clearCell(blobFolderRow, 3);
			}


		}

		List<Widget> result = new ArrayList<Widget>();

		final String dbType = m_dbType.getValue(m_dbType.getSelectedIndex());

		if ("org.apache.derby.jdbc.EmbeddedDriver".equals(dbType) || "org.h2.Driver".equals(dbType)) {
			if (!validateNonEmpty(DbParamName.LOCATION, m_location)) {
				result.add(m_location);
			}
		} else {
			if (!validateNonEmpty(DbParamName.SRV_ADDRESS, m_srvAddress)) {
				result.add(m_srvAddress);
			}
			if (!validateNonEmpty(DbParamName.DB_NAME, m_dbName)) {
				result.add(m_dbName);
			}
		}

		// Folders already flagged for overlap skip this check, so their overlap message is not
		// cleared by a passing non-empty test.
		if (isOkIdxFolder && !validateNonEmpty(DbParamName.IDX_FOLDER, m_idxFolder)) {
			result.add(m_idxFolder);
		}

		if (isOkBlobFolder && !validateNonEmpty(DbParamName.BLOB_FOLDER, m_blobFolder)) {
			result.add(m_blobFolder);
		}
		if (isOkOlapFolder && !validateNonEmpty(DbParamName.OLAP_FOLDER, m_olapFolder)) {
			result.add(m_olapFolder);
		}

		if (!validateInteger(DbParamName.CONN_MAXACTIVE, m_maxActive)) {
			result.add(m_maxActive);
		}

		if (!validateInteger(DbParamName.CONN_MAXIDLE, m_maxIdle)) {
			result.add(m_maxIdle);
		}

		if (!validateInteger(DbParamName.CONN_MAXWAIT, m_maxWait)) {
			result.add(m_maxWait);
		}

		if (!validateNonEmpty(DbParamName.CONNSTR, m_connStr)) {
			result.add(m_connStr);
		} 
		
		if (isBackupEnabled()) {
		    if (!validateNonEmpty(DbParamName.DB_BACKUP_FILENAME, m_backupFilename)) {
		        result.add(m_backupFilename);
		    } 
		} else {
		    // Clears a message left from an earlier run when restore is turned off.
		    m_table.clearCell(m_rows.get(DbParamName.DB_BACKUP_FILENAME), 3);
		}
		
		// Overlap failures are added after all other checks.
		if (isOkIdxFolder == false) {
			result.add(m_idxFolder);
		}
		if (isOkOlapFolder == false) {
			result.add(m_olapFolder);
		}
		if (isOkBlobFolder == false) {
			result.add(m_blobFolder);
		}
		return result;
	}
	
	public boolean isBackupEnabled() {
	    return m_fromBackup.getValue();
	}
	
	/**
	 * Null when restore is not selected, even if the path box holds text.
	 */
	public String getBackupFilePath() {
	    if (isBackupEnabled()) {
	        return m_backupFilename.getText();
	    } else {
	        return null;
	    }
	}

	/**
	 * Meant to run after validate passes: a pool field that is not an integer makes
	 * Integer.parseInt throw NumberFormatException. Location and folders are copied whatever the
	 * database type.
	 */
	public com.beldevex.cfg.client.OwnPoolConfiguration getConfig() {
		OwnPoolConfiguration result = new OwnPoolConfiguration();
		result.setConnectionString(m_connStr.getText().trim());
		result.setDriver(m_dbType.getValue(m_dbType.getSelectedIndex()));
		// validate has checked that these fields hold integers.
		result.setMaxActive(Integer.parseInt(m_maxActive.getText()));
		result.setMaxWait(Integer.parseInt(m_maxWait.getText()));
		result.setMinIdle(Integer.parseInt(m_maxIdle.getText()));

		// MS SQL (index 2) carries user and password in the connection string
		if(m_dbType.getSelectedIndex() != 2) {
			result.setUser(m_user.getText().trim());
			result.setPassword(m_password.getText().trim());
		}
		result.setLocation(m_location.getText().trim());
		result.setIndexFolder(m_idxFolder.getText().trim());
		result.setOlapFolder(m_olapFolder.getText().trim());
		result.setBlobFolder(m_blobFolder.getText().trim());
		return result;
	}
}
