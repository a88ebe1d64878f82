/*
 * Names the file id dataset parameter. Two spellings of the key are accepted, and isFileIdParam
 * returns true for either one.
 */
package com.beldevex.document.datasets;

public class SystemDatasetParams {
	
	public static final String PARAM_FILE_ID_OLD = "com.beldevex.ticket.datasets.SystemDatasetParams.fileId";  
	
	public static final String FILE_ID_PARAM = "com.beldevex.document.datasets.SystemDatasetParams.fileId";
	
	public static boolean isFileIdParam(String paramName ){
		return PARAM_FILE_ID_OLD.equals(paramName) || FILE_ID_PARAM.equals(paramName);
		
	}

}
