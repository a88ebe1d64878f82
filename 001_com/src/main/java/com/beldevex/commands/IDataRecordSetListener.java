/*
 * Callback that receives either a loaded record set or the failure.
 */
package com.beldevex.commands;

public interface IDataRecordSetListener {
	public void onReceived(IDataRecordSet dataSet);
	public void onError(Throwable caught);
}
