/*
 * Defines the synchronous GWT RPC contract: each method takes at most one request object and
 * returns one response object, and extending RemoteService lets GWT pair it with SrvServiceAsync.
 * The two interfaces must stay in step, so any method added, renamed or retyped here needs a
 * matching void method with a trailing AsyncCallback there. Checked exceptions declared here,
 * mostly GwtEAuth and GwtServerException, are serialized back to the client and delivered to the
 * callback's failure path; a few methods declare fewer.
 */
package com.beldevex.gwtintf;

import com.google.gwt.user.client.rpc.RemoteService;
import com.beldevex.gwtintf.core.GwtBatchRequest;
import com.beldevex.gwtintf.core.GwtBatchResponse;
import com.beldevex.gwtintf.core.GwtCollectionViewBatchRequest;
import com.beldevex.gwtintf.core.GwtCollectionViewBatchResponse;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtGetMembershipRequest;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.core.GwtModificationResponse;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtSessionRequest;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.gwtintf.extended.GwtChangeFilesPropertyRequest;
import com.beldevex.gwtintf.extended.GwtChangeFilesPropertyResponse;
import com.beldevex.gwtintf.extended.GwtChangeOrdNoRequest;
import com.beldevex.gwtintf.extended.GwtCollectionsViewRequest;
import com.beldevex.gwtintf.extended.GwtCollectionsViewResponse;
import com.beldevex.gwtintf.extended.GwtGenerateReportRequest;
import com.beldevex.gwtintf.extended.GwtGenerateReportResponse;
import com.beldevex.gwtintf.extended.GwtGetChatMessagesRequest;
import com.beldevex.gwtintf.extended.GwtGetFileNodesRequest;
import com.beldevex.gwtintf.extended.GwtGetFileNodesResponse;
import com.beldevex.gwtintf.extended.GwtGetGroupsForNodeRequest;
import com.beldevex.gwtintf.extended.GwtGetInitialResponse;
import com.beldevex.gwtintf.extended.GwtGetParentListRequest;
import com.beldevex.gwtintf.extended.GwtGetParentListResponse;
import com.beldevex.gwtintf.extended.GwtGetParentRequest;
import com.beldevex.gwtintf.extended.GwtGetParentResponse;
import com.beldevex.gwtintf.extended.GwtGetPublicTreeResponse;
import com.beldevex.gwtintf.extended.GwtGetPublicTreeResponse2;
import com.beldevex.gwtintf.extended.GwtGetResourceRequest;
import com.beldevex.gwtintf.extended.GwtGetResourceResponse;
import com.beldevex.gwtintf.extended.GwtGetServerInfoRequest;
import com.beldevex.gwtintf.extended.GwtGetServerInfoResponse;
import com.beldevex.gwtintf.extended.GwtGetSessionRequest;
import com.beldevex.gwtintf.extended.GwtInviteUserRequest;
import com.beldevex.gwtintf.extended.GwtInviteUserResponse;
import com.beldevex.gwtintf.extended.GwtModifyAndViewRequest;
import com.beldevex.gwtintf.extended.GwtModifyAndViewResponse;
import com.beldevex.gwtintf.extended.GwtOpenSessionResponse;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkRequest;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkResponse;
import com.beldevex.gwtintf.extended.GwtPingRequest;
import com.beldevex.gwtintf.extended.GwtPingResponse;
import com.beldevex.gwtintf.extended.GwtTranslateRequest;
import com.beldevex.gwtintf.extended.GwtTranslateResponse;
import com.beldevex.gwtintf.extended.GwtWikiTransformRequest;

public interface SrvService extends RemoteService {
    /**
     * Returns a GwtLongListResponse, the same response type as getUserMembership,
     * getGroupMembership, getLanguageList, getGroupsForNode and getChatMessages, so one
     * client-side handler for that type can serve each of them.
     */
    public GwtLongListResponse collectionView(GwtCollectionViewRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * Declares no checked exceptions, so an implementation cannot throw GwtEAuth or
     * GwtServerException from here, and any failure reaches the client only as an unchecked
     * exception.
     */
    public GwtCollectionsViewResponse collectionsView(GwtCollectionsViewRequest request);

    public GwtModificationResponse modification(GwtModificationRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtOpenSessionResponse openSession(GwtGetSessionRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGetParentResponse getParent(GwtGetParentRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * Takes the same request type as getGroupMembership and returns the same response type, so
     * only the method name separates the two calls.
     */
    public GwtLongListResponse getUserMembership(GwtGetMembershipRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtLongListResponse getGroupMembership(GwtGetMembershipRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGetParentListResponse getParentList(GwtGetParentListRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * Takes the same GwtCollectionsViewRequest as collectionsView, while getPublicTree2 takes
     * GwtGetFileNodesRequest like getFileNodes; the two tree calls return different response
     * types.
     */
    public GwtGetPublicTreeResponse getPublicTree(GwtCollectionsViewRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGetPublicTreeResponse2 getPublicTree2(GwtGetFileNodesRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtLongListResponse getLanguageList(GwtSessionRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * This is the only method with no request parameter, so its async twin takes just the
     * callback.
     */
    public GwtGetInitialResponse getInitialSettings()
            throws GwtEAuth, GwtServerException;

    /**
     * Declares the same two checked exceptions as the single calls, so a thrown exception fails
     * the whole call and is not reported per item.
     */
    public GwtBatchResponse batchRequest(GwtBatchRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtCollectionViewBatchResponse batchCollectionViewRequest(GwtCollectionViewBatchRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * Like collectionsView, this declares no checked exceptions, so authentication or server
     * errors cannot surface here as GwtEAuth or GwtServerException.
     */
    public GwtChangeFilesPropertyResponse changeFilesProperty(GwtChangeFilesPropertyRequest request);

    /**
     * Returns a GwtVariant rather than a dedicated response class.
     */
    public GwtVariant wikiTransform(GwtWikiTransformRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtLongListResponse getGroupsForNode(GwtGetGroupsForNodeRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGetResourceResponse getResource(GwtGetResourceRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * Declares only GwtServerException, so GwtEAuth cannot be thrown from this call.
     */
    public GwtPingResponse ping(GwtPingRequest request)
            throws GwtServerException;

    /**
     * Returns GwtModificationResponse, the same type as modification, so its result can be handled
     * like a modification result.
     */
    public GwtModificationResponse changeOrdNo(GwtChangeOrdNoRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGetServerInfoResponse getServerInfo(GwtGetServerInfoRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGetFileNodesResponse getFileNodes(GwtGetFileNodesRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtLongListResponse getChatMessages(GwtGetChatMessagesRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtOpenStaticLinkResponse openStaticLink(GwtOpenStaticLinkRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtGenerateReportResponse generateReport(GwtGenerateReportRequest request)
            throws GwtEAuth, GwtServerException;

    /**
     * Returns its own GwtModifyAndViewResponse rather than the GwtModificationResponse used by
     * modification and changeOrdNo.
     */
    public GwtModifyAndViewResponse modifyAndView(GwtModifyAndViewRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtTranslateResponse translate(GwtTranslateRequest request)
            throws GwtEAuth, GwtServerException;

    public GwtInviteUserResponse inviteUser(GwtInviteUserRequest request)
            throws GwtEAuth, GwtServerException;
}
