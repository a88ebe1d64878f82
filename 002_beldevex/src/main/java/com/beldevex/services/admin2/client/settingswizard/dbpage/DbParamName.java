/*
 * Names each database settings field, keying DbExtParamsUi's row map, labels, controls and
 * visibility.
 */
package com.beldevex.services.admin2.client.settingswizard.dbpage;

public enum DbParamName {

	IDX_FOLDER,
	OLAP_FOLDER,
	BLOB_FOLDER,

	DB_TYPE,
	LOCATION,
	CONNSTR,

	CONN_MAXWAIT,
	CONN_MAXIDLE,
	CONN_MAXACTIVE,

	SRV_ADDRESS,
	DB_NAME,
	USER,
	PASSWORD, 
	
	DB_BACKUP_FILENAME,

}
