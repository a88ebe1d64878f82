/*
 * Declares the GWT remote procedure call contract between client and server. Each method takes one
 * request object, or none for getInitialSettings, and returns one response object. All but three
 * declare GwtEAuth, and all but two declare GwtServerException. Because it extends RemoteService,
 * GWT expects a matching asynchronous interface whose methods mirror these with an AsyncCallback,
 * so a signature change here must be made there too. Every request, response and exception type
 * must also be serializable by GWT RPC.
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
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.gwtintf.extended.GwtAddIconFromLibRequest;
import com.beldevex.gwtintf.extended.GwtAddIconFromLibResponse;
import com.beldevex.gwtintf.extended.GwtAddMembersListRequest;
import com.beldevex.gwtintf.extended.GwtAddMembersListResponse;
import com.beldevex.gwtintf.extended.GwtBackupDatabaseRequest;
import com.beldevex.gwtintf.extended.GwtBackupDatabaseResponse;
import com.beldevex.gwtintf.extended.GwtChangeFilesPropertyRequest;
import com.beldevex.gwtintf.extended.GwtChangeFilesPropertyResponse;
import com.beldevex.gwtintf.extended.GwtChangeOrdNoRequest;
import com.beldevex.gwtintf.extended.GwtChangeTypeRequest;
import com.beldevex.gwtintf.extended.GwtChangeTypeResponse;
import com.beldevex.gwtintf.extended.GwtCheckInsertRightsRequest;
import com.beldevex.gwtintf.extended.GwtCheckInsertRightsResponse;
import com.beldevex.gwtintf.extended.GwtCollectionsViewRequest;
import com.beldevex.gwtintf.extended.GwtCollectionsViewResponse;
import com.beldevex.gwtintf.extended.GwtCopyFilesRequest;
import com.beldevex.gwtintf.extended.GwtCopyFilesResponse;
import com.beldevex.gwtintf.extended.GwtGenerateReportRequest;
import com.beldevex.gwtintf.extended.GwtGenerateReportResponse;
import com.beldevex.gwtintf.extended.GwtGetChatMessagesRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetResponse;
import com.beldevex.gwtintf.extended.GwtGetFileNodesRequest;
import com.beldevex.gwtintf.extended.GwtGetFileNodesResponse;
import com.beldevex.gwtintf.extended.GwtGetGoogleServicesSettingsRequest;
import com.beldevex.gwtintf.extended.GwtGetGoogleServicesSettingsResponse;
import com.beldevex.gwtintf.extended.GwtGetGroupsForNodeRequest;
import com.beldevex.gwtintf.extended.GwtGetIconLibrariesRequest;
import com.beldevex.gwtintf.extended.GwtGetIconLibrariesResponse;
import com.beldevex.gwtintf.extended.GwtGetIconLibraryRequest;
import com.beldevex.gwtintf.extended.GwtGetIconLibraryResponse;
import com.beldevex.gwtintf.extended.GwtGetInitialResponse;
import com.beldevex.gwtintf.extended.GwtGetLanguageList;
import com.beldevex.gwtintf.extended.GwtGetPKSettingsRequest;
import com.beldevex.gwtintf.extended.GwtGetPKSettingsResponse;
import com.beldevex.gwtintf.extended.GwtGetParentListRequest;
import com.beldevex.gwtintf.extended.GwtGetParentListResponse;
import com.beldevex.gwtintf.extended.GwtGetParentRequest;
import com.beldevex.gwtintf.extended.GwtGetParentResponse;
import com.beldevex.gwtintf.extended.GwtGetPublicTreeResponse2;
import com.beldevex.gwtintf.extended.GwtGetResourceRequest;
import com.beldevex.gwtintf.extended.GwtGetResourceResponse;
import com.beldevex.gwtintf.extended.GwtGetServerInfoRequest;
import com.beldevex.gwtintf.extended.GwtGetServerInfoResponse;
import com.beldevex.gwtintf.extended.GwtGetServerStatusRequest;
import com.beldevex.gwtintf.extended.GwtGetServerStatusResponse;
import com.beldevex.gwtintf.extended.GwtGetSessionRequest;
import com.beldevex.gwtintf.extended.GwtInviteUserRequest;
import com.beldevex.gwtintf.extended.GwtInviteUserResponse;
import com.beldevex.gwtintf.extended.GwtListDatasetsRequest;
import com.beldevex.gwtintf.extended.GwtListDatasetsResponse;
import com.beldevex.gwtintf.extended.GwtLoadLocalizationPkgRequest;
import com.beldevex.gwtintf.extended.GwtLoadLocalizationPkgResponse;
import com.beldevex.gwtintf.extended.GwtModifyAndViewRequest;
import com.beldevex.gwtintf.extended.GwtModifyAndViewResponse;
import com.beldevex.gwtintf.extended.GwtOpenSessionResponse;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkRequest;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkResponse;
import com.beldevex.gwtintf.extended.GwtPingRequest;
import com.beldevex.gwtintf.extended.GwtPingResponse;
import com.beldevex.gwtintf.extended.GwtSetGoogleServicesSettingsRequest;
import com.beldevex.gwtintf.extended.GwtSetGoogleServicesSettingsResponse;
import com.beldevex.gwtintf.extended.GwtSetPKSettingsRequest;
import com.beldevex.gwtintf.extended.GwtSetPKSettingsResponse;
import com.beldevex.gwtintf.extended.GwtTransitionRequest;
import com.beldevex.gwtintf.extended.GwtTransitionResponse;
import com.beldevex.gwtintf.extended.GwtTranslateRequest;
import com.beldevex.gwtintf.extended.GwtTranslateResponse;
import com.beldevex.gwtintf.extended.GwtUpdateAssistantsRequest;
import com.beldevex.gwtintf.extended.GwtUpdateAssistantsResponse;
import com.beldevex.gwtintf.extended.GwtWikiTransformRequest;
import com.beldevex.gwtintf.extended.GwtWorkspaceProjectsRequest;
import com.beldevex.gwtintf.extended.GwtWorkspaceProjectsResponse;

public interface SrvService extends RemoteService {

    /**
     * Returns the flat layout that SelectAsyncDataRecordSet reads as a cursor, with values laid
     * row after row and the row count equal to values divided by columns.
     */
    GwtLongListResponse collectionView(GwtCollectionViewRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Declares no checked exceptions, so a server failure here cannot reach the caller typed as
     * GwtEAuth or GwtServerException.
     */
    GwtCollectionsViewResponse collectionsView(GwtCollectionsViewRequest request);
    /**
     * Returns the same GwtModificationResponse type as changeOrdNo, so one reader of that response
     * serves both calls.
     */
    GwtModificationResponse modification(GwtModificationRequest request) throws GwtEAuth, GwtServerException;
    /**
     * The request is GwtGetSessionRequest, but the response is GwtOpenSessionResponse; match them
     * by this signature, not by their names.
     */
    GwtOpenSessionResponse openSession(GwtGetSessionRequest request)  throws GwtEAuth, GwtServerException;
    GwtGetParentResponse getParent (GwtGetParentRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Shares GwtGetMembershipRequest with getGroupMembership, and both return GwtLongListResponse,
     * so each reply can be wrapped as a row cursor.
     */
    GwtLongListResponse getUserMembership(GwtGetMembershipRequest request) throws GwtEAuth, GwtServerException;
    GwtLongListResponse getGroupMembership(GwtGetMembershipRequest request) throws GwtEAuth, GwtServerException;
    GwtGetParentListResponse getParentList (GwtGetParentListRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Takes the same GwtGetFileNodesRequest type as getFileNodes but returns a different response
     * type.
     */
    GwtGetPublicTreeResponse2 getPublicTree2(GwtGetFileNodesRequest req)  throws GwtEAuth, GwtServerException;
    /**
     * Takes a request type whose name has no Request suffix; its reply uses the same flat row
     * layout as collectionView.
     */
    GwtLongListResponse getLanguageList(GwtGetLanguageList request) throws GwtEAuth, GwtServerException;
    /**
     * The only method here with no request parameter.
     */
    GwtGetInitialResponse getInitialSettings() throws GwtEAuth, GwtServerException;
    /**
     * A GwtBatchRequest goes in and a GwtBatchResponse comes back; collection-view batches use
     * their own pair on the next method.
     */
    GwtBatchResponse batchRequest(GwtBatchRequest request) throws GwtEAuth, GwtServerException;
    GwtCollectionViewBatchResponse batchCollectionViewRequest(GwtCollectionViewBatchRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Like collectionsView, declares no checked exceptions.
     */
    GwtChangeFilesPropertyResponse changeFilesProperty(GwtChangeFilesPropertyRequest request);
    /**
     * Returns a bare GwtVariant rather than a dedicated response class.
     */
    GwtVariant wikiTransform(GwtWikiTransformRequest req) throws GwtEAuth, GwtServerException;
    /**
     * Another reply in the flat row layout that SelectAsyncDataRecordSet can read.
     */
    GwtLongListResponse getGroupsForNode(GwtGetGroupsForNodeRequest req) throws GwtEAuth, GwtServerException;
    GwtGetResourceResponse getResource (GwtGetResourceRequest req) throws GwtEAuth, GwtServerException;
    /**
     * Declares GwtServerException but not GwtEAuth, one of the three methods without GwtEAuth.
     */
    GwtPingResponse ping (GwtPingRequest request) throws GwtServerException;
    /**
     * Returns GwtModificationResponse, the same type as modification, although its request type
     * differs.
     */
    GwtModificationResponse changeOrdNo(GwtChangeOrdNoRequest req)  throws GwtEAuth, GwtServerException;
    GwtGetServerInfoResponse getServerInfo (GwtGetServerInfoRequest req) throws GwtEAuth, GwtServerException;
    /**
     * Shares GwtGetFileNodesRequest with getPublicTree2 but returns GwtGetFileNodesResponse.
     */
    GwtGetFileNodesResponse getFileNodes(GwtGetFileNodesRequest req) throws GwtEAuth, GwtServerException;
    /**
     * Returns GwtLongListResponse, so the reply can be read row by row through
     * SelectAsyncDataRecordSet.
     */
    GwtLongListResponse getChatMessages(GwtGetChatMessagesRequest req) throws GwtEAuth, GwtServerException;
    GwtOpenStaticLinkResponse openStaticLink(GwtOpenStaticLinkRequest req) throws GwtEAuth, GwtServerException;
    GwtGenerateReportResponse generateReport(GwtGenerateReportRequest request)throws GwtEAuth, GwtServerException;
    /**
     * Takes one request and returns one response type of its own, not the modification or
     * collection view types used elsewhere.
     */
    GwtModifyAndViewResponse modifyAndView(GwtModifyAndViewRequest request) throws GwtEAuth, GwtServerException;
    GwtTranslateResponse translate(GwtTranslateRequest req)throws GwtEAuth, GwtServerException; 
    GwtInviteUserResponse inviteUser(GwtInviteUserRequest request)throws GwtEAuth, GwtServerException;
    GwtCopyFilesResponse copy(GwtCopyFilesRequest request) throws GwtEAuth, GwtServerException;
    GwtWorkspaceProjectsResponse getWorkspaceProjects(GwtWorkspaceProjectsRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Uses the same request and response types as IGwtGetDatasetExecutor.getDataset, whose
     * callback result DbDatasetFactory wraps as a PKDatasetRecordSet.
     */
    GwtGetDatasetResponse getDataset(GwtGetDatasetRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Uses its own request and response pair, separate from the getDataset types.
     */
    GwtListDatasetsResponse listDatasets(GwtListDatasetsRequest request) throws GwtEAuth, GwtServerException;
    GwtTransitionResponse transition(GwtTransitionRequest request)throws GwtEAuth, GwtServerException;
    GwtLoadLocalizationPkgResponse loadLocalizationPkg(GwtLoadLocalizationPkgRequest request) throws GwtEAuth, GwtServerException;
    GwtChangeTypeResponse changeFileType(GwtChangeTypeRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Paired with setPKSettings below; each direction has its own request and response types.
     */
    GwtGetPKSettingsResponse getPKSettings(GwtGetPKSettingsRequest request) throws GwtEAuth, GwtServerException;
    GwtSetPKSettingsResponse setPKSettings(GwtSetPKSettingsRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Declares both GwtEAuth and GwtServerException, like most methods here.
     */
    GwtBackupDatabaseResponse backupDatabase(GwtBackupDatabaseRequest request) throws GwtEAuth, GwtServerException;
    GwtGetServerStatusResponse checkServerStatus(GwtGetServerStatusRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Paired with setGoogleServicesSettings; each direction again has separate request and
     * response classes.
     */
    GwtGetGoogleServicesSettingsResponse getGoogleServicesSettings(GwtGetGoogleServicesSettingsRequest request) throws GwtEAuth, GwtServerException;
    GwtSetGoogleServicesSettingsResponse setGoogleServicesSettings(GwtSetGoogleServicesSettingsRequest request) throws GwtEAuth, GwtServerException;
    GwtUpdateAssistantsResponse updateAssistants(GwtUpdateAssistantsRequest request) throws GwtEAuth, GwtServerException;
    GwtCheckInsertRightsResponse checkInsertRights(GwtCheckInsertRightsRequest request) throws GwtEAuth, GwtServerException;
    /**
     * The request and response types share a stem, but the method name adds a get prefix to it.
     */
    GwtAddMembersListResponse getAddMembersList(GwtAddMembersListRequest request) throws GwtEAuth, GwtServerException;
    /**
     * Begins three icon library calls that each have their own request and response pair.
     */
    GwtGetIconLibrariesResponse getIconLibraries(GwtGetIconLibrariesRequest request) throws GwtEAuth, GwtServerException;
	GwtGetIconLibraryResponse getIconLibrary(GwtGetIconLibraryRequest request) throws GwtEAuth, GwtServerException;
	/**
	 * Declares the same two checked exceptions as the two icon calls above it.
	 */
	GwtAddIconFromLibResponse addIconFromLib(GwtAddIconFromLibRequest request) throws GwtEAuth, GwtServerException;
}
