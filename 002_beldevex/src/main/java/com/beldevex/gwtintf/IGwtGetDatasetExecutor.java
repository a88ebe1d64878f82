/*
 * Issues a dataset request asynchronously, delivering the reply or failure to a GWT AsyncCallback,
 * and exposes a session id.
 */
package com.beldevex.gwtintf;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetResponse;

public interface IGwtGetDatasetExecutor {
	void getDataset(final GwtGetDatasetRequest datasetRequest, AsyncCallback<GwtGetDatasetResponse> callback) ;
	String getSessionId();
}
