/*
 * Declares the client-side asynchronous form of a GWT RPC service. Each method sends one request
 * object and returns at once; the server's reply or error later reaches the given AsyncCallback
 * through onSuccess or onFailure. Calls do not wait for each other, so several can be in flight
 * and their callbacks can arrive in any order. A step that needs an earlier result has to be
 * started from inside that earlier callback. The methods from collectionView through getServerInfo
 * take a raw AsyncCallback, so their callers get the reply as Object and must cast it. The methods
 * from getFileNodes on declare the response class in the callback type.
 */
package com.beldevex.gwtintf;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.gwtintf.core.GwtBatchRequest;
import com.beldevex.gwtintf.core.GwtCollectionViewBatchRequest;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtGetMembershipRequest;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.extended.GwtAddIconFromLibRequest;
import com.beldevex.gwtintf.extended.GwtAddIconFromLibResponse;
import com.beldevex.gwtintf.extended.GwtAddMembersListRequest;
import com.beldevex.gwtintf.extended.GwtAddMembersListResponse;
import com.beldevex.gwtintf.extended.GwtBackupDatabaseRequest;
import com.beldevex.gwtintf.extended.GwtBackupDatabaseResponse;
import com.beldevex.gwtintf.extended.GwtChangeFilesPropertyRequest;
import com.beldevex.gwtintf.extended.GwtChangeOrdNoRequest;
import com.beldevex.gwtintf.extended.GwtChangeTypeRequest;
import com.beldevex.gwtintf.extended.GwtChangeTypeResponse;
import com.beldevex.gwtintf.extended.GwtCheckInsertRightsRequest;
import com.beldevex.gwtintf.extended.GwtCheckInsertRightsResponse;
import com.beldevex.gwtintf.extended.GwtCollectionsViewRequest;
import com.beldevex.gwtintf.core.GwtLongListResponse;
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
import com.beldevex.gwtintf.extended.GwtGetLanguageList;
import com.beldevex.gwtintf.extended.GwtGetPKSettingsRequest;
import com.beldevex.gwtintf.extended.GwtGetPKSettingsResponse;
import com.beldevex.gwtintf.extended.GwtGetParentListRequest;
import com.beldevex.gwtintf.extended.GwtGetParentRequest;
import com.beldevex.gwtintf.extended.GwtGetResourceRequest;
import com.beldevex.gwtintf.extended.GwtGetServerInfoRequest;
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
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkRequest;
import com.beldevex.gwtintf.extended.GwtOpenStaticLinkResponse;
import com.beldevex.gwtintf.extended.GwtPingRequest;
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

/**
 * GWT RPC expects each method here to match a synchronous service method by name and request
 * parameter, with that method's return type as the result handed to the callback.
 */
public interface SrvServiceAsync {
	
	/**
	 * Queries one collection through a GwtCollectionViewRequest, which carries the target name,
	 * columns, where values and expressions, ordering, field functions, arguments and output mode.
	 */
	void collectionView(	GwtCollectionViewRequest req, AsyncCallback callback);
	/**
	 * Takes the extended GwtCollectionsViewRequest rather than the core collection request, and
	 * the raw callback leaves the caller to cast the reply.
	 */
	void collectionsView(	GwtCollectionsViewRequest req, AsyncCallback callback);
	/**
	 * Sends a single GwtModificationRequest, while batchRequest sends an array of these in one
	 * call.
	 */
	void modification(  GwtModificationRequest req, AsyncCallback callback);
	/**
	 * The raw callback means the caller must cast whatever session result the server returns for
	 * this GwtGetSessionRequest.
	 */
	void openSession (GwtGetSessionRequest request, AsyncCallback callback);
	void getParent(GwtGetParentRequest request,
			AsyncCallback callback);
	/**
	 * Shares GwtGetMembershipRequest with getGroupMembership, so the method called, not the
	 * request object, chooses which membership is looked up.
	 */
	void getUserMembership (GwtGetMembershipRequest request,AsyncCallback callback);
	void getGroupMembership (GwtGetMembershipRequest request,AsyncCallback callback);
	void getParentList(GwtGetParentListRequest request,
			AsyncCallback callback);
	/**
	 * Takes the same GwtGetFileNodesRequest as getFileNodes but with a raw callback, so its reply
	 * must be cast, while getFileNodes delivers a typed GwtGetFileNodesResponse.
	 */
	void getPublicTree2(	GwtGetFileNodesRequest req,	AsyncCallback callback);
	
	void getLanguageList (GwtGetLanguageList req,	AsyncCallback callback);
	/**
	 * The only method with no request object, so no request headers or parameters travel with this
	 * call.
	 */
	void getInitialSettings (	AsyncCallback callback);

	/**
	 * The request's GwtModificationRequest array defaults to zero length, so a batch whose
	 * requests were never set carries no modifications rather than null.
	 */
	void batchRequest (GwtBatchRequest req,	AsyncCallback callback);
	/**
	 * Carries a list of GwtCollectionViewRequest plus a maximum execution time in milliseconds,
	 * which stays 0 unless it is set on the request.
	 */
	void batchCollectionViewRequest (GwtCollectionViewBatchRequest req,	AsyncCallback callback);
	void changeFilesProperty (GwtChangeFilesPropertyRequest req,	AsyncCallback callback);

	void wikiTransform(GwtWikiTransformRequest request, AsyncCallback callback);

	
	void getGroupsForNode(GwtGetGroupsForNodeRequest request, AsyncCallback callback);
	void getResource(GwtGetResourceRequest request, AsyncCallback callback);
	/**
	 * Takes a GwtPingRequest with a raw callback, so this signature does not fix what type the
	 * reply has.
	 */
	void ping(GwtPingRequest request, AsyncCallback callback);
	void changeOrdNo(GwtChangeOrdNoRequest request, AsyncCallback callback);
	void getServerInfo(GwtGetServerInfoRequest request, AsyncCallback callback);

	void getFileNodes(GwtGetFileNodesRequest req, AsyncCallback<GwtGetFileNodesResponse> resp);
	/**
	 * Replies with the GwtLongListResponse the service returns, not a chat-specific response type.
	 */
	void getChatMessages(GwtGetChatMessagesRequest req, AsyncCallback<GwtLongListResponse> resp);
	void openStaticLink(GwtOpenStaticLinkRequest req, AsyncCallback<GwtOpenStaticLinkResponse> resp);
	void generateReport(GwtGenerateReportRequest req, AsyncCallback<GwtGenerateReportResponse> resp);
	void modifyAndView(GwtModifyAndViewRequest req, AsyncCallback<GwtModifyAndViewResponse> resp);
	void translate(GwtTranslateRequest req, AsyncCallback<GwtTranslateResponse> resp);
	void inviteUser(GwtInviteUserRequest req, AsyncCallback<GwtInviteUserResponse> resp);
	void copy(GwtCopyFilesRequest req, AsyncCallback<GwtCopyFilesResponse> resp);
	void getWorkspaceProjects(GwtWorkspaceProjectsRequest req, AsyncCallback<GwtWorkspaceProjectsResponse> resp);
	void getDataset(GwtGetDatasetRequest req, AsyncCallback<GwtGetDatasetResponse> resp);
	void listDatasets(GwtListDatasetsRequest req, AsyncCallback<GwtListDatasetsResponse> resp);
	void transition(GwtTransitionRequest req, AsyncCallback<GwtTransitionResponse> resp);
	void loadLocalizationPkg(GwtLoadLocalizationPkgRequest req, AsyncCallback<GwtLoadLocalizationPkgResponse> resp);
	void changeFileType(GwtChangeTypeRequest req, AsyncCallback<GwtChangeTypeResponse> resp);
	/**
	 * Reading and writing these settings use separate request and response classes in each
	 * direction.
	 */
	void getPKSettings(GwtGetPKSettingsRequest req, AsyncCallback<GwtGetPKSettingsResponse> resp);
	void setPKSettings(GwtSetPKSettingsRequest req, AsyncCallback<GwtSetPKSettingsResponse> resp);
	void backupDatabase(GwtBackupDatabaseRequest req, AsyncCallback<GwtBackupDatabaseResponse> resp);
	void checkServerStatus(GwtGetServerStatusRequest req, AsyncCallback<GwtGetServerStatusResponse> resp);
	/**
	 * As with the PK settings pair, reading and writing go through four distinct request and
	 * response classes.
	 */
	void getGoogleServicesSettings(GwtGetGoogleServicesSettingsRequest req, AsyncCallback<GwtGetGoogleServicesSettingsResponse> resp);
	void setGoogleServicesSettings(GwtSetGoogleServicesSettingsRequest req, AsyncCallback<GwtSetGoogleServicesSettingsResponse> resp);
	void updateAssistants(GwtUpdateAssistantsRequest req, AsyncCallback<GwtUpdateAssistantsResponse> resp);
	void checkInsertRights(GwtCheckInsertRightsRequest req, AsyncCallback<GwtCheckInsertRightsResponse> resp);
	void getAddMembersList(GwtAddMembersListRequest req, AsyncCallback<GwtAddMembersListResponse> resp);
	/**
	 * getIconLibraries, getIconLibrary and addIconFromLib each take their own request class and
	 * reply through a typed callback.
	 */
	void getIconLibraries(GwtGetIconLibrariesRequest req, AsyncCallback<GwtGetIconLibrariesResponse> resp);
	void getIconLibrary(GwtGetIconLibraryRequest req, AsyncCallback<GwtGetIconLibraryResponse> resp);
	void addIconFromLib(GwtAddIconFromLibRequest req, AsyncCallback<GwtAddIconFromLibResponse> resp);
	
}
