/*
 * This is the client-side twin of SrvService for GWT RPC: each method has the same name and
 * request parameter but returns void and takes an AsyncCallback as its last parameter. A call
 * returns at once. Later, the callback's onSuccess receives the value SrvService would return, or
 * onFailure receives the thrown exception or a transport error. Code that needs one result before
 * sending the next request must make the next call from inside the callback.
 */
package com.beldevex.gwtintf;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.gwtintf.core.GwtBatchRequest;
import com.beldevex.gwtintf.core.GwtCollectionViewBatchRequest;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtGetMembershipRequest;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.core.GwtSessionRequest;
import com.beldevex.gwtintf.extended.GwtChangeFilesPropertyRequest;
import com.beldevex.gwtintf.extended.GwtChangeOrdNoRequest;
import com.beldevex.gwtintf.extended.GwtCollectionsViewRequest;
import com.beldevex.gwtintf.extended.GwtGenerateReportRequest;
import com.beldevex.gwtintf.extended.GwtGenerateReportResponse;
import com.beldevex.gwtintf.extended.GwtGetChatMessagesRequest;
import com.beldevex.gwtintf.extended.GwtGetFileNodesRequest;
import com.beldevex.gwtintf.extended.GwtGetFileNodesResponse;
import com.beldevex.gwtintf.extended.GwtGetGroupsForNodeRequest;
import com.beldevex.gwtintf.extended.GwtGetParentListRequest;
import com.beldevex.gwtintf.extended.GwtGetParentRequest;
import com.beldevex.gwtintf.extended.GwtGetResourceRequest;
import com.beldevex.gwtintf.extended.GwtGetServerInfoRequest;
import com.beldevex.gwtintf.extended.GwtGetSessionRequest;
import com.beldevex.gwtintf.extended.GwtInviteUserRequest;
import com.beldevex.gwtintf.extended.GwtInviteUserResponse;
import com.beldevex.gwtintf.extended.GwtModifyAndViewRequest;
import com.beldevex.gwtintf.extended.GwtModifyAndViewResponse;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkRequest;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkResponse;
import com.beldevex.gwtintf.extended.GwtPingRequest;
import com.beldevex.gwtintf.extended.GwtTranslateRequest;
import com.beldevex.gwtintf.extended.GwtTranslateResponse;
import com.beldevex.gwtintf.extended.GwtWikiTransformRequest;

public interface SrvServiceAsync {
    /**
     * The callback is a raw AsyncCallback, as in the methods up to getServerInfo, so onSuccess
     * receives an Object that must be cast to GwtLongListResponse. IGwtCollectionViewExecutor
     * declares the same call with a typed callback.
     */
    public void collectionView(GwtCollectionViewRequest request
            , AsyncCallback callback);

    /**
     * The SrvService side declares no checked exceptions, so onFailure cannot receive GwtEAuth or
     * GwtServerException here.
     */
    public void collectionsView(GwtCollectionsViewRequest request, AsyncCallback callback);

    public void modification(GwtModificationRequest request
            , AsyncCallback callback);

    /**
     * The callback receives a GwtOpenSessionResponse even though the request type is
     * GwtGetSessionRequest.
     */
    public void openSession(GwtGetSessionRequest request, AsyncCallback callback);

    public void getParent(GwtGetParentRequest request, AsyncCallback callback);

    public void getUserMembership(GwtGetMembershipRequest request, AsyncCallback callback);

    public void getGroupMembership(GwtGetMembershipRequest request, AsyncCallback callback);

    public void getParentList(GwtGetParentListRequest request, AsyncCallback callback);

    public void getPublicTree(GwtCollectionsViewRequest request, AsyncCallback callback);

    public void getPublicTree2(GwtGetFileNodesRequest request, AsyncCallback callback);

    public void getLanguageList(GwtSessionRequest request, AsyncCallback callback);

    /**
     * Takes only the callback, matching getInitialSettings in SrvService, which has no request
     * parameter.
     */
    public void getInitialSettings(AsyncCallback callback);

    /**
     * A failure of the batch arrives once in onFailure for the whole request, since SrvService
     * declares the exceptions on the batch method itself.
     */
    public void batchRequest(GwtBatchRequest request, AsyncCallback callback);

    public void batchCollectionViewRequest(GwtCollectionViewBatchRequest request, AsyncCallback callback);

    public void changeFilesProperty(GwtChangeFilesPropertyRequest request, AsyncCallback callback);

    public void wikiTransform(GwtWikiTransformRequest request, AsyncCallback callback);

    public void getGroupsForNode(GwtGetGroupsForNodeRequest request, AsyncCallback callback);

    public void getResource(GwtGetResourceRequest request, AsyncCallback callback);

    /**
     * onFailure can receive GwtServerException but never GwtEAuth, since the SrvService method
     * declares only the former.
     */
    public void ping(GwtPingRequest request, AsyncCallback callback);

    public void changeOrdNo(GwtChangeOrdNoRequest request, AsyncCallback callback);

    public void getServerInfo(GwtGetServerInfoRequest request, AsyncCallback callback);

    /**
     * From here to the end the callbacks are typed, so onSuccess gets the response class directly
     * with no cast.
     */
    public void getFileNodes(GwtGetFileNodesRequest request, AsyncCallback<GwtGetFileNodesResponse> callback);

    public void getChatMessages(GwtGetChatMessagesRequest request, AsyncCallback<GwtLongListResponse> callback);

    public void openStaticLink(GwtOpenStaticLinkRequest request, AsyncCallback<GwtOpenStaticLinkResponse> callback);

    public void generateReport(GwtGenerateReportRequest request, AsyncCallback<GwtGenerateReportResponse> callback);

    public void modifyAndView(GwtModifyAndViewRequest request, AsyncCallback<GwtModifyAndViewResponse> callback);

    public void translate(GwtTranslateRequest request, AsyncCallback<GwtTranslateResponse> callback);

    public void inviteUser(GwtInviteUserRequest request, AsyncCallback<GwtInviteUserResponse> callback);
}
