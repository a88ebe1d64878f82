/*
 * Compact date pattern constants; the date-time one appends an unpadded 24-hour hour and minutes.
 */
package com.beldevex.misc;

public class PKDatasetConsts {
	public static final String SHORT_DATETIME_FORMAT = //$NON-NLS-1$
        "yyyyMMdd H:mm"; //$NON-NLS-1$
	public static final String SHORT_DATE_FORMAT = //$NON-NLS-1$
        "yyyyMMdd"; //$NON-NLS-1$
}
