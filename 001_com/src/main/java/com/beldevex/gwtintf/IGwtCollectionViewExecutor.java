/*
 * Declares one asynchronous collection-view call that matches SrvServiceAsync.collectionView but
 * types its callback to GwtLongListResponse.
 */
package com.beldevex.gwtintf;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtLongListResponse;

public interface IGwtCollectionViewExecutor {
    public void collectionView(GwtCollectionViewRequest request, AsyncCallback<GwtLongListResponse> callback);
}
