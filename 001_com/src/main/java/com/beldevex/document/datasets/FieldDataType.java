/*
 * Lists the value types a dataset field can hold, from strings and numbers to dates, times and
 * time amounts.
 */
package com.beldevex.document.datasets;

public enum FieldDataType {
	STRING,DATE,DATETIME,TIME,INTEGER, LONG, DOUBLE, MONTH, TIME_AMOUNT, DAY_OF_WEEK;
}
