/*
 * Implements the browser client's remote service as a GWT RPC servlet. Most methods decode the
 * client's Gwt* objects through the shared GwtStructCodec, build a collection-view, modification
 * or batch request for a named target, run it through ServerInstance.executeOperation with the
 * current thread's HTTP request and the servlet context, and encode the result back. init must run
 * before any call, because it creates the codec and sets the version, timestamps and
 * customized-file list that later calls read. Many methods first call getLastVisit or checkSession
 * only so that credential errors surface before the real work. Other methods read and save
 * application settings, list icon folders on disk, and start a database backup thread whose state
 * is kept in servlet-context attributes.
 */
package com.beldevex.services.server.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.evtanix.datasets.IPKDataset;
import com.evtanix.datasets.PKEPDatasets;
import com.evtanix.projecttemplates.IPKProjectTemplate;
import com.evtanix.projecttemplates.PKEPProjectTemplates;
import com.beldevex.cfg.AppSettings;
import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.files.FileConstants;
import com.beldevex.files.FileDescriptor;
import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.IGwtGetDatasetExecutor;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.SrvService;
import com.beldevex.gwtintf.core.GwtAuthScheme;
import com.beldevex.gwtintf.core.GwtBatchRequest;
import com.beldevex.gwtintf.core.GwtBatchResponse;
import com.beldevex.gwtintf.core.GwtClientId;
import com.beldevex.gwtintf.core.GwtCollectionViewBatchRequest;
import com.beldevex.gwtintf.core.GwtCollectionViewBatchResponse;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtExprColumnOr;
import com.beldevex.gwtintf.core.GwtExprContainsWord;
import com.beldevex.gwtintf.core.GwtFieldFunctionRequest;
import com.beldevex.gwtintf.core.GwtGetMembershipRequest;
import com.beldevex.gwtintf.core.GwtInExpr;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.core.GwtModificationResponse;
import com.beldevex.gwtintf.core.GwtNull;
import com.beldevex.gwtintf.core.GwtNumber;
import com.beldevex.gwtintf.core.GwtOperation;
import com.beldevex.gwtintf.core.GwtOrderByDesc;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtSessionAuthScheme;
import com.beldevex.gwtintf.core.GwtString;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.gwtintf.extended.AssistantItem;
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
import com.beldevex.gwtintf.extended.OAuthClientItem;
import com.beldevex.locales.PublicLangDefLookup;
import com.beldevex.plugins.projecttemplates.PKProjectTemplateDef;
import com.beldevex.server.plugins.kernel.BatchRequestHandler;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.webclient.MacrosPluginUtils;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.BatchRequest;
import com.beldevex.server.soap.BatchResponse;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.license.ILicenseInfo;
import com.beldevex.server.srvapi.license.LicenseHelper;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.admservlet.thread.BackupDatabaseThread;
import com.beldevex.services.reports.ReportGenerator;
import com.beldevex.services.server.oauth.OAuthDescr;
import com.beldevex.services.server.resources.ServerResources;
import com.beldevex.services.util.DictionaryUtils;
import com.beldevex.services.util.FileCounter;
import com.beldevex.services.util.GeneralFileInfo;
import com.beldevex.services.util.GwtLongListDataRecordSet;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;
import com.beldevex.services.util.UserInfo;
import com.beldevex.utils.Base64;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

/**
 * One servlet instance serves every client call, so calls can run at the same time. Instance
 * fields are written only in init and only read afterwards. Everything tied to a single call comes
 * from getThreadLocalRequest, which the GWT base class binds to the calling thread.
 */
@SuppressWarnings("deprecation")
public class SrvServiceImpl extends RemoteServiceServlet implements SrvService {

	private static final long serialVersionUID = -2604929496767971646L;

	/**
	 * Shared static logger. Most public methods log ">>" on entry and "<<" in a finally block, so
	 * each call's start and end show at debug level even when it throws.
	 */
	private static Log m_logger = LogFactory.getLog(SrvServiceImpl.class);
	/**
	 * Keeps "Unknown" until init replaces it. openSession and getServerInfo send it to the client.
	 */
	private String m_version = "Unknown";
	/**
	 * Build time in epoch milliseconds. init parses it from a fixed yyyyMMdd string, so it is
	 * local midnight in the JVM's default time zone.
	 */
	private long m_buildDate;
	/**
	 * Time at which this servlet instance was initialized, returned by getServerInfo.
	 */
	private long m_startedDate;
	/**
	 * Converts between the client's Gwt* transfer objects and the server's request and response
	 * types. init creates it from the servlet context, so it is null until init has run.
	 */
	private GwtStructCodec m_codec;
	/**
	 * Customized file names obtained from ServerPreInit at startup and passed unchanged to each
	 * client in openSession.
	 */
	private String[] m_customizedFiles;

	/**
	 * super.init must come first, because getServletContext, which the codec and the
	 * customized-file lookup need, only works once the base servlet holds the config.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Joins three integer parts with dots after the word "Release", giving a version string of
		// the form "Release a.b.c".
		m_version = "Release" + " " + String.valueOf(Integer.valueOf(15)) + "." + String.valueOf(Integer.valueOf(1)) + "." + String.valueOf(Integer.valueOf(2362));
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
		Date bd;
		try {
			bd = dateFormatter.parse("20140904");
		} catch (
		ParseException e) {
			// A parse failure is rethrown unchecked, so it aborts servlet initialization instead
			// of leaving m_buildDate unset.
			throw new RuntimeException(e);
		}
		m_buildDate = bd.getTime();
		m_startedDate = System.currentTimeMillis();
		m_codec = new GwtStructCodec(getServletContext());
		m_customizedFiles = ServerPreInit.getCustomizedFiles(getServletContext());
		m_logger.debug("SrvServiceImpl servlet initialized");
	}

	/**
	 * Returns the calling user's last visit time by reading the single column last_visit_time from
	 * the LastVisitTime target under parent 1. It returns 0 when no row comes back. Any GwtEAuth
	 * or GwtServerException from the query reaches the caller, which is why many methods call it
	 * and ignore the result: bad credentials are rejected before their main work starts.
	 */
	private long getLastVisit(AuthScheme scheme) throws GwtServerException, GwtEAuth {
		// A plain Guest login has no stored visit time, so it gets 0 and no query runs.
		if (isGuestOpenSession(scheme))
			return 0;
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(scheme);
		request.getColumns().add("last_visit_time");
		request.setParentId(new Long(1));
		request.setTarget("com.beldevex.server.plugins.kernel.cd.LastVisitTime");
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
		LongListDataRecordSet set = new LongListDataRecordSet(lv);
		// Only the first row is read; any further rows are ignored.
		if (!set.isEof()) {
			Long lastVisit = set.fieldByName("last_visit_time").getAsLong();
			return lastVisit;
		}
		return 0;
	}

	/**
	 * Blocks for up to about two seconds until the given inbox item shows a modification time
	 * newer than the one the client already has. It returns at once when no id is given or the
	 * scheme is not session-based, because the query's parent is the session's user id. The wait
	 * ends without error on timeout or interrupt.
	 */
	private void waitForInboxFileUpdated(AuthScheme scheme, Long waitForUpdateInboxFileId, Long waitForUpdateInboxFileModifiedDate) throws GwtServerException, GwtEAuth {
		if (waitForUpdateInboxFileId == null)
			return;
		if (!(scheme instanceof SessionAuthScheme))
			return;
		m_logger.debug(">> waitForInboxFileUpdated: " + waitForUpdateInboxFileId.toString());
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(scheme);
		request.setTarget("com.beldevex.server.plugins.kernel.cd.MyTasks");
		request.getColumns().add("modified");
		// The MyTasks query is parented by the session owner's user id, and the where clause
		// narrows it to the single item being waited for.
		request.setParentId(ServerInstance.getUserId(getServletContext(), ((SessionAuthScheme)scheme).getSession()));
		request.getWhere().put("id", waitForUpdateInboxFileId);
		long started = System.currentTimeMillis();
		// poll for up to 2 seconds until the file shows a newer modification time
		while (true) {
			// The deadline is checked before each query, so at least one query always runs.
			// Queries are spaced about 100 ms apart, which gives roughly twenty attempts within
			// 2000 ms.
			if (System.currentTimeMillis() >= started + 2000)
				break;
			LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
			LongListDataRecordSet set = new LongListDataRecordSet(lv);
			// The loop stops when the item exists and either no reference date was given or its
			// modified value is strictly greater. Example: with a reference of 1000, a row showing
			// 1000 keeps polling, and a row showing 1001 ends the wait.
			if ((!set.isEof() && (waitForUpdateInboxFileModifiedDate == null || Long.valueOf(set.fieldByName("modified").getAsLong()) > waitForUpdateInboxFileModifiedDate))) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early. The interrupt flag is not restored here.
				break;
			}
		}
		m_logger.debug("<< waitForInboxFileUpdated: " + waitForUpdateInboxFileId.toString());
	}
	
	/**
	 * Serves one collection view. getLastVisit runs first so bad credentials fail early. The
	 * optional inbox wait lets the result reflect a change the client just made. The query itself
	 * goes to RequestUtils.collectionView with the raw GWT request. The scheme is decoded
	 * separately for each of the first two steps.
	 */
	@Override
	public GwtLongListResponse collectionView(GwtCollectionViewRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> collectionView");
		try {
			getLastVisit(m_codec.decodeScheme(args.getScheme()));
			if (args.getWaitForUpdateInboxFileId() != null)
				waitForInboxFileUpdated(m_codec.decodeScheme(args.getScheme()), args.getWaitForUpdateInboxFileId(), args.getWaitForUpdateInboxFileModifiedDate());
			return RequestUtils.collectionView(getServletContext(), getThreadLocalRequest(), args, m_logger);
		} finally {
			m_logger.debug("<< collectionView");
		}
	}
	
	
	
	/**
	 * Runs several collection views in one round trip. The responses and errors lists stay
	 * parallel: at index i exactly one of them holds a value and the other holds null. So one
	 * failing view with GwtEAuth or GwtServerException does not stop the rest. Any other Throwable
	 * is logged and rethrown unchecked, which discards results already gathered. An empty request
	 * list yields an empty response.
	 */
	@Override
	public GwtCollectionsViewResponse collectionsView(
			GwtCollectionsViewRequest args) {
		m_logger.debug(">> collectionsView");
		try {
			try {
				GwtCollectionsViewResponse resp = new GwtCollectionsViewResponse();
				for (int i = 0; i < args.getRequests().size(); i++) {
					try {
						GwtCollectionViewRequest req = args.getRequests().get(i);
						// Only the first request pays for the getLastVisit credential check. Later
						// requests rely on their own query to reject bad credentials.
						if (i == 0)
							getLastVisit(m_codec.decodeScheme(req.getScheme()));
						if (req.getWaitForUpdateInboxFileId() != null)
							waitForInboxFileUpdated(m_codec.decodeScheme(req.getScheme()), req.getWaitForUpdateInboxFileId(), req.getWaitForUpdateInboxFileModifiedDate());
						GwtLongListResponse r = RequestUtils.collectionView(getServletContext(), getThreadLocalRequest(), req, m_logger);
						resp.getResponses().add(r);
						resp.getErrors().add(null);
					} catch (GwtEAuth e) {
						resp.getResponses().add(null);
						resp.getErrors().add(e);
					} catch (GwtServerException e) {
						resp.getResponses().add(null);
						resp.getErrors().add(e);
					}
				}
				
				return resp;
			} catch (Throwable e) {
				m_logger.error(e);
				throw new RuntimeException(e);
			}
		} finally {
			m_logger.debug("<< collectionsView");
		}
	}

	/**
	 * Resolves a session id to its user id through ServerInstance; nothing in this class caches
	 * the result.
	 */
	private Long getUserId(String session) throws GwtServerException {
		return ServerInstance.getUserId(getServletContext(), session);
	}

	/**
	 * True only for a PlainAuthScheme whose user name is "Guest", compared case-insensitively. A
	 * session-based scheme never counts as a guest here, whatever user it belongs to.
	 */
	private boolean isGuestOpenSession(AuthScheme scheme) {
		if (scheme instanceof PlainAuthScheme) {
			PlainAuthScheme ps = (PlainAuthScheme)scheme;
			if ("Guest".equalsIgnoreCase(ps.getUserName()))
				return true;
		}
		return false;
	}
	
	/**
	 * Builds everything the client needs after login: session and user identity, version and
	 * license data, locale strings, time zones, user settings, datasets, plugin macros and project
	 * templates. GwtEAuth and GwtServerException pass through unchanged so the client can react to
	 * them. Any other failure is logged and wrapped in a RuntimeException.
	 */
	@Override
	public GwtOpenSessionResponse openSession(GwtGetSessionRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> openSession");
		try {
			AuthScheme scheme = m_codec.decodeScheme(args.getScheme());
			CollectionViewRequest request = new CollectionViewRequest();
			request.setScheme(scheme);
			request.setParentId(FileConstants.ID_DB_ROOT);
			request.getColumns().add("session");
			request.setTarget("com.beldevex.server.plugins.kernel.cd.Session");
			CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
	
			
			String session = null;
			LongListResponse lv = null;
			Long lastVisit, userId;
			UserInfo userInfo = new UserInfo();
			// For a real login, the Session target under the database root returns the session id.
			// If it returns no row, session stays null and is still passed to getUserId.
			if (!isGuestOpenSession(scheme)) {
				lv = (LongListResponse) ServerInstance.executeOperation(
						this.getThreadLocalRequest(), getServletContext(),
						handler, request);
				LongListDataRecordSet set = new LongListDataRecordSet(lv);
				if (!set.isEof()) {
					session = set.fieldByName("session").getAsString();
				}
				userId = getUserId(session);
				lastVisit = getLastVisit(scheme);
				userInfo = ServerInstance.getUserInfo(getServletContext(), getThreadLocalRequest(), scheme, userId);
			} else {
				userId = new Long(SrvApiConsts.ReservedKeys.GUEST.getKey());
				lastVisit = System.currentTimeMillis();
			}
			
			EvtaNixSettings ps = AppSettings.loadEvtaNixSettings(m_logger, getServletContext());
	
			GwtOpenSessionResponse resp = new GwtOpenSessionResponse();
			resp.setLastVisit(lastVisit);
			resp.setUserId(userId);
			resp.setSessionId(session);
			resp.setVersion(m_version);
			resp.setBuildDate(m_buildDate);
			resp.setUserName(userInfo.name);
			resp.setUserEmail(userInfo.email);
			resp.setSignature(userInfo.signature);
			resp.setUserUpdateTime(userInfo.userUpdateTime);
			resp.setOauthProviderName(userInfo.oAuthProviderName);
			resp.setSignupAllowed(ps.isAllowSignup());
			
			String serverNameOverride = AppSettings
					.getSetting(m_logger, getServletContext(), AppSettings.SERVERNAME);
			// The server name comes from the SERVERNAME setting, with a built-in name when the
			// setting is absent.
			if (serverNameOverride == null)
				serverNameOverride = "Project Kaiser";
			
			resp.setServerName(serverNameOverride);
			resp.setGoogleApiServiceEmail(AppSettings.getSetting(m_logger, getServletContext(), AppSettings.GOOGLE_SERV_ACC_EMAIL));
	
			ServerInstance serverInstance = ServerInstance.getServerInstance(getServletContext());
	
			resp.setExpireDate(serverInstance.getServer().getLicenseInfo().getExpired());
			resp.setLimited(serverInstance.getServer().getLicenseInfo().isLimited());
			
	        resp.setUsersAllowed(serverInstance.getServer().getLicenseInfo().getUsers());
	        resp.setWorkflowsAllowed(serverInstance.getServer().getLicenseInfo().getWFNumber());
	
			// The owner line is set only when the license names a non-empty company. The company
			// and department are joined with an HTML line break, so the client is expected to
			// render it as markup.
			if (serverInstance.getServer().getLicenseInfo().getCompany()!=null && !"".equals(serverInstance.getServer().getLicenseInfo().getCompany())) {
				resp.setOwner(serverInstance.getServer().getLicenseInfo().getCompany()+"<br />"+
						serverInstance.getServer().getLicenseInfo().getDepartment());
				}
			// The admin check is given the undecoded GWT scheme, not the decoded one used
			// elsewhere in this method.
			boolean isAdmin = ServerInstance.isAdmin(this.getThreadLocalRequest(), getServletContext(), args.getScheme());
			resp.setAdmin(isAdmin);
			// Admins always see the projects section. Other users see it only when reading the
			// projects root as them finds at least one child node.
			if (isAdmin) {
				resp.setProjectsSectionVisible(true);
			} else {
				if (!isProjectRootEmpty(scheme)) {
					resp.setProjectsSectionVisible(true);
				}
				else {
					resp.setProjectsSectionVisible(false);
				}
			}
	
			Locale preferredLocale = RequestUtils.getUserPreferredLocale(getThreadLocalRequest(), true);
			if (preferredLocale != null) {
				resp.getUserLocale().setLocaleLanguage(preferredLocale.getLanguage());
				resp.getUserLocale().setLocaleCountry(preferredLocale.getCountry());
				resp.getUserLocale().setLocaleVariant(preferredLocale.getVariant());
			}
			
			// Lists every Joda time zone id with its offset from UTC in hours, two decimals, taken
			// at the moment of the call so daylight saving is reflected. Example: an offset of
			// 19800000 ms gives 19800000/1000/3600 = 5.5, shown as "+5.50"; -18000000 ms gives
			// "-5.00". Zero gets a plus sign, "+0.00".
			DecimalFormat zoneOffsetFormat = new DecimalFormat("0.00");
			for (String tz : (Set<String>) DateTimeZone.getAvailableIDs()) {
				TimeZone timeZone = DateTimeZone.forID(tz).toTimeZone();
				int offset = timeZone.getOffset(System.currentTimeMillis());
				String offsetString;
				if (offset >= 0) {
					offsetString = "+"+zoneOffsetFormat.format(offset/1000.0/3600.0);
				} else {
					offsetString = zoneOffsetFormat.format(offset/1000.0/3600.0);
				}
				
				resp.getUserLocale().getTzList().put(tz, offsetString);
			}
			
			// The dictionary is loaded with the decoded scheme, so a guest gets the same lookup
			// path as any other user.
			resp.getUserLocale().setStrings(RequestUtils.getDictionary(scheme, this.getThreadLocalRequest(), getServletContext()));
			resp.getUserLocale().setCountries(DictionaryUtils.getCountryNames(preferredLocale));
			resp.getUserLocale().setCacheVersion(RequestUtils.getCacheVersion(getServletContext()));
	
			// Guests have no user record to read settings from, so their settings map stays empty.
			if (!isGuestOpenSession(scheme))
				readUserSettings(scheme, userId, resp);
			
			resp.setCustomizedFiles(m_customizedFiles);
			resp.setDatasets(RequestUtils.getDatasets(getServletContext()));
			
			Server server = serverInstance.getServer();			
			resp.setPluginMacros(MacrosPluginUtils.getMacros(server));
			resp.setPluginMacroCategories(MacrosPluginUtils.getMacroCategories(server));
			resp.setPersonalTreeNodes(MacrosPluginUtils.getPersonalTreeNodes(server));
			
			resp.setProjectTemplates(getProjectTemplates());
			
			// Non-commercial licenses count as valid without a check. A commercial license is
			// validated against this server's URL at the current time, and the license server URL
			// is also sent to the client.
			boolean validLicense = true;
			ILicenseInfo licenseInfo = server.getLicenseInfo();
			if (licenseInfo.isCommercial()) {
				validLicense = LicenseHelper.validateLicenseURL(System.currentTimeMillis(), licenseInfo.getUrl(), serverInstance.getServerUrl());
				resp.setLicenseServerURL(licenseInfo.getUrl());
			}
			resp.setValidLicense(validLicense);
			
			return resp;
		} catch (GwtEAuth e){
			throw e;
		} catch (GwtServerException e) {
			throw e;
		} catch (Throwable e) {
			m_logger.error(e);
			throw new RuntimeException(e);
		} finally {
			m_logger.debug("<< openSession"); //$NON-NLS-1$
		}
	}

	/**
	 * Collects one template definition from each extension registered at the project-templates
	 * extension point, in the iteration order of that extension map.
	 */
	private List<PKProjectTemplateDef> getProjectTemplates() throws GwtServerException {
		ArrayList<PKProjectTemplateDef> ret = new ArrayList<PKProjectTemplateDef>();
		ServerInstance instance = ServerInstance.getServerInstance(getServletContext());
		Server server = instance.getServer();
		PKEPProjectTemplates extensionPoint = (PKEPProjectTemplates)server.getExtensionPoint(PKEPProjectTemplates.class);
		Map<String, IPKExtension> extensions = extensionPoint.getExtensions();
		Collection<IPKExtension> values = extensions.values();
		for (IPKExtension ext : values) {
			IPKProjectTemplate template = (IPKProjectTemplate)ext.getInstance();
			ret.add(template.getTemplateDef());
		}
		return ret;
	}

	/**
	 * Copies the user's key/value properties into the response's settings map. The user id is both
	 * the query parent and its first argument. If two rows share a key, the later one overwrites
	 * the earlier.
	 */
	private void readUserSettings(AuthScheme scheme,
			Long userId, GwtOpenSessionResponse resp) throws GwtEAuth,
			GwtServerException {
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(scheme);
		request.setParentId(userId);
		request.getColumns().add("key");
		request.getColumns().add("value");
		request.setTarget("com.beldevex.server.plugins.kernel.cd.UserProperties");
		request.getArgs().add(new Long(userId));
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
		LongListDataRecordSet set = new LongListDataRecordSet(lv);
		while (!set.isEof()) {
			String key = set.fieldByName("key").getAsString();
			String val = set.fieldByName("value").getAsString();
			resp.getUserSettings().put(key, val);
			set.next();
		}
	}

	/**
	 * Makes a placeholder node for the projects root, has NodesReader fill its children as seen
	 * through the given scheme, and reports whether none were added. It is used to decide whether
	 * non-admins see the projects section.
	 */
	private boolean isProjectRootEmpty(AuthScheme scheme) throws GwtEAuth, GwtServerException {
		FileNode root = new FileNode();
		root.setDescriptor(FileDescriptor.createDescriptor(null, FileConstants.ID_PROJECTS_ROOT, "", ""));
		
		ArrayList<FileNode> roots = new ArrayList<FileNode>();
		roots.add(root);
		
		NodesReader.readNodes(getThreadLocalRequest(), getServletContext(), 1000L, scheme, roots, true, 0);
		
		return root.isEmpty();
	}

	/**
	 * Decodes one modification request, applies the user-license check to it, executes it and
	 * encodes the response. A GwtEAuth is rebuilt with only its message. Other exceptions and
	 * throwables are logged and turned into the GWT exception type through
	 * ServerInstance.createGwtException.
	 */
	@Override
	public GwtModificationResponse modification(GwtModificationRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> modification");
		try {
			getLastVisit(m_codec.decodeScheme(args.getScheme()));
			ModificationRequest request = m_codec.decodeModificationRequest(args);
			// The license check runs before anything is executed, so a request that would exceed
			// the licensed user count changes nothing.
			modificationRequestCheck(request);
	
			ModificationRequestHandler handler = 
				new ModificationRequestHandler();
			
	
			ModificationResponse response = (ModificationResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
	        return m_codec.encodeModificationResponse(response);
		} catch (GwtEAuth e) {
			throw new GwtEAuth(e.getMessage());
		} catch (Exception e) {
			m_logger.error(e.getMessage(), e);
			throw ServerInstance.createGwtException(e);
		} catch (Throwable e) {
			m_logger.error(e.getMessage(), e);
			throw ServerInstance.createGwtException(e);
		} finally {
			m_logger.debug("<< modification"); //$NON-NLS-1$
		}
	}

	/**
	 * With no locale id the lookup is not narrowed to one locale and returns every matching one.
	 */
	@Override
	public GwtLongListResponse getLanguageList(GwtGetLanguageList args)
			throws GwtEAuth, GwtServerException {
		return getLanguageList(args, null);
	}

    /**
     * Reads one field of one file by running a GWT collection view filtered on id. It returns the
     * field as a string, or null when the file is not visible or does not exist. It goes through
     * collectionView, so the last-visit check runs as well.
     */
    private Object readFileField(GwtAuthScheme auth, String type, Long id, Long parentId, String fieldName) throws GwtEAuth, GwtServerException {
    	GwtCollectionViewRequest cv = new GwtCollectionViewRequest();
    	cv.setParentId(parentId);
    	cv.setScheme(auth);
    	cv.setTarget(type);
    	cv.getColumns().add(fieldName);
    	cv.getWhere().put("id", new GwtNumber(id));
    	GwtLongListDataRecordSet s = new GwtLongListDataRecordSet(collectionView(cv));
    	if (!s.isEof())
    		return s.fieldByName(fieldName).getAsString();
    	return null;
    }

	/**
	 * Lists public-section locales ordered by display_language. A non-null localeId narrows the
	 * list to that locale. showInactive swaps the equality filter is_active = 1 for an IN (0, 1)
	 * expression, so inactive locales are included too.
	 */
	public GwtLongListResponse getLanguageList(GwtGetLanguageList args, Long localeId)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getLanguageList");
		try {
			GwtCollectionViewRequest request = new GwtCollectionViewRequest();
			request.setParentId(new Long(1));
			request.setScheme(args.getScheme());
			request.setTarget("com.beldevex.server.plugins.kernel.cd.AvailablePublicSectionLocales");
			request.getColumns().add("id");
			request.getColumns().add("fkey");
			request.getColumns().add("name");
			request.getColumns().add("is_active");
			request.getColumns().add("display_language");
			request.getColumns().add("display_country");
			request.getOrderBy().add(new GwtString("display_language"));
			if (localeId != null) {
				request.getWhere().put("id", new GwtNumber(localeId));
			}
			
			if (args.isShowInactive()) {
				GwtInExpr inactive = new GwtInExpr();
				inactive.setColumnName("is_active");
				inactive.setValues(new GwtNumber[] {new GwtNumber(Integer.valueOf(0)), new GwtNumber(Integer.valueOf(1))});
				request.getWhereExprs().add(inactive);
			} else {
				request.getWhere().put("is_active", new GwtNumber(Integer.valueOf(1)));
			}
			
			GwtLongListResponse ret = collectionView(request);
			return ret;
		} finally {
			m_logger.debug("<< getLanguageList"); //$NON-NLS-1$
		}
	}

	/**
	 * Chooses the public-section language that best fits the caller's locales and returns its
	 * tree, its properties text and its row from the language list. When no active language
	 * matches, it returns null instead of an empty response.
	 */
	@Override
	public GwtGetPublicTreeResponse2 getPublicTree2(GwtGetFileNodesRequest args)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getPublicTree");
		try {
            ArrayList<Locale> locales = new ArrayList<Locale>();
            // tfpbclocale is passed to RequestUtils.getUserLocales along with the request. The
            // resulting locales are copied into a list in the order they are returned, and that
            // list is the preference order PublicLangDefLookup sees.
            for (Locale l : RequestUtils.getUserLocales(this.getThreadLocalRequest(), true, "tfpbclocale")) {
				locales.add(l);
			}
            GwtGetLanguageList languageListArgs = new GwtGetLanguageList();
            languageListArgs.setScheme(args.getScheme());
            Long locLangId = PublicLangDefLookup.lookupLangDef(new GwtLongListDataRecordSet(getLanguageList(languageListArgs)), locales);
            GwtGetPublicTreeResponse2 ret = null;
            if (locLangId != null) {
            	ret = new GwtGetPublicTreeResponse2();
            	ret.setLanguageInfo(getLanguageList(languageListArgs, locLangId));				
            	// This changes the caller's request object, pointing its root at the chosen locale
            	// node before it is reused for getFileNodes.
            	args.setRootNodeId(locLangId);
            	ret.setProperties((String)readFileField(args.getScheme(), "com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale", locLangId, FileConstants.ID_ROOT_LANGUAGES, "data"));
            	ret.setFileNodesResponse(getFileNodes(args));
            }
            return ret;
        } finally {
			m_logger.debug("<< getPublicTree"); //$NON-NLS-1$
		}
	}

	
	/**
	 * Returns a file's type, parent id, active flag and section from the FileSection target, using
	 * the file id as the query parent. When no row comes back, for example for an unknown or
	 * hidden file, every field of the response keeps its default.
	 */
	@Override
	public GwtGetParentResponse getParent(GwtGetParentRequest args)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getParent");
		try {
			CollectionViewRequest request = new CollectionViewRequest();

			request.setScheme(m_codec.decodeScheme(args.getScheme()));
			request.getColumns().add("parent_id");
			request.getColumns().add("filetype");
			request.getColumns().add("section_to_show_in");
			request.getColumns().add("is_active");
			request.getColumns().add("project_id");
			request.setTarget("com.beldevex.server.plugins.kernel.cd.FileSection");
			request.setParentId(args.getId());
			
			CollectionViewRequestHandler handler = 
				new CollectionViewRequestHandler();
			
			LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
			LongListDataRecordSet set = new LongListDataRecordSet(lv);
			
			GwtGetParentResponse ret = new GwtGetParentResponse();
			if (set.isEof()) {
				return ret;
			}
			
			ret.setCollection(set.fieldByName("filetype").getAsString());
			ret.setParentFileId(set.fieldByName("parent_id").getAsLong());
			// The active flag is true for any non-zero is_active value.
			ret.setActive(set.fieldByName("is_active").getAsInt() != 0);
			ret.setSection(set.fieldByName("section_to_show_in").getAsString());
			return ret;
		} finally {
			m_logger.debug("<< getParent"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns the chain of ancestor nodes, nearest first, and the project id of the starting file.
	 * Each step looks up the current file's general info and fetches its parent as a node.
	 * Example: for file 50 in project 10 with parents 50→20→10, the first step adds node 20, the
	 * second adds node 10, and the walk stops because 10 equals the project id recorded for file
	 * 20. The result is [20, 10].
	 */
	@Override
	public GwtGetParentListResponse getParentList(GwtGetParentListRequest args)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getParentList");
		try {
			AuthScheme schem = m_codec.decodeScheme(args.getScheme()); 
			// The result is ignored; the call only makes bad credentials fail before the walk.
			getLastVisit(schem);
			
			GwtGetParentListResponse response = new GwtGetParentListResponse();

			Long fileId = args.getId();
			boolean first = true;
			GeneralFileInfo parentNodeGeneralInfo;
			// walk up the tree until the project node or one of the roots is reached
			do {
				parentNodeGeneralInfo = RequestUtils.getFileGeneralInfo(this.getThreadLocalRequest(), getServletContext(), schem, fileId);
				// A missing general-info record ends the walk, so a file the user cannot see
				// yields an empty list and no project id.
				if (parentNodeGeneralInfo == null)
					break;
				if (first) {
					response.setProjectId(parentNodeGeneralInfo.projectId);
					first = false;
				}
				if (parentNodeGeneralInfo.parentId == null)
					break;
				fileId = parentNodeGeneralInfo.parentId; 
				FileNode node = NodesReader.getNode(this.getThreadLocalRequest(), getServletContext(), schem, fileId, false);
				response.getParentNodes().add(node);
			} while ((fileId == null 
					|| parentNodeGeneralInfo.projectId == null 
					|| !fileId.equals(parentNodeGeneralInfo.projectId))
					&& !FileConstants.ID_PROJECTS_ROOT.equals(fileId.longValue())
					&& !FileConstants.ID_ROOT_LANGUAGES.equals(fileId.longValue())
					&& !FileConstants.ID_DB_ROOT.equals(fileId.longValue()));
							
			// For the public section, the language key is read from the nearest public-locale
			// ancestor. findPublicSection throws if the chain holds none.
			if ("public".equalsIgnoreCase(args.getSection()))
				response.setPublicLang(getFilePublicLang(schem, findPublicSection(response.getParentNodes()).getId()));
			
			return response;
		} finally {
			m_logger.debug("<< getParentList"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the descriptor of the first node whose type is the public-locale file type, scanning
	 * nearest ancestor first. If no such node exists it throws a RuntimeException instead of
	 * returning null.
	 */
	private FileDescriptor findPublicSection(ArrayList<FileNode> parentNodes) {
		for (FileNode parent : parentNodes) {
			if (parent.getDescriptor() != null 
					&& "com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(parent.getDescriptor().getType()))
				return parent.getDescriptor();
		}
		throw new RuntimeException("PublicSection root node not found in the list of parents");
	}

	/**
	 * Reads the fkey of one public-locale node under the languages root, limited to one row. It
	 * returns null when the node is not found.
	 */
	private String getFilePublicLang(AuthScheme scheme, Long fileId) throws GwtEAuth, GwtServerException {
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(scheme);
		request.setLimit(1);
		request.setTarget("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale");
		request.setParentId(FileConstants.ID_ROOT_LANGUAGES);
		// The id filter is given as a string here, while other queries in this class pass numbers.
		request.getWhere().put("id", fileId.toString());
		request.getColumns().add("fkey");
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse response = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
		LongListDataRecordSet set = new LongListDataRecordSet(response);
		if (!set.isEof()) {
			return set.fieldByName("fkey").getAsString();
		}
		return null;
	}

	/**
	 * Transforms wiki source with the algorithm and parameters from the request. Reading the
	 * general info of file 1 and the last visit beforehand serve only to reject bad credentials.
	 * An EAuth from the transformer becomes a GwtEAuth without a message; other throwables are
	 * logged and converted.
	 */
	@Override
	public GwtVariant wikiTransform(GwtWikiTransformRequest request)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> wikiTransform");
		try {
			AuthScheme schem = m_codec.decodeScheme(request.getScheme());
			RequestUtils.getFileGeneralInfo(this.getThreadLocalRequest(), getServletContext(), schem, new Long(1));
			getLastVisit(schem);
			try {
				WikiTransformer transformer = new WikiTransformer();
				GwtVariant t = transformer.transform(request.getSource(), request.getAlgorythm(), request.getParams());
				return t;
			} catch (EAuth e) {
				throw new GwtEAuth();
			} catch (Throwable e) {
				m_logger.error(e.getMessage(), e);
				throw ServerInstance.createGwtException(e);
			}
		} finally {
			m_logger.debug("<< wikiTransform");
		}
	}

	/**
	 * Returns one page of the groups defined at a file and at each of its ancestors. The scheme is
	 * built from the bare session id. Each level is queried with a limit of from + count, since
	 * the requested page could lie entirely within one level.
	 */
	@Override
	public GwtLongListResponse getGroupsForNode(GwtGetGroupsForNodeRequest args)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getGroupsForNode");
		try {
			SessionAuthScheme scheme = new SessionAuthScheme();
			scheme.setSession(args.getSessionId());
			getLastVisit(scheme);
			
			List<LongListResponse> accumulated = new ArrayList<LongListResponse>();
			CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
			long treeRootId = args.getFileId();
			long parentGroupId = treeRootId;
			// The walk moves one level up per pass. It stops when the parent's general info is
			// missing, has no parent id, or the parent id is 0.
			do {
				CollectionViewRequest request;
				request = new CollectionViewRequest();
				
				request.setScheme(scheme);
				request.setLimit(args.getFrom() + args.getCount());
				request.setStartFrom(0);
				request.setParentId(parentGroupId);
				request.getColumns().add("id");
				request.getColumns().add("name");
				request.getColumns().add("created");
				request.getColumns().add("modified");
				request.setTarget("com.beldevex.server.plugins.kernel.files.FTGroup");

				LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
				accumulated.add(lv);
				
				GeneralFileInfo parentNodeGeneralInfo = RequestUtils.getFileGeneralInfo(this.getThreadLocalRequest(), getServletContext(), scheme, parentGroupId);
				if (parentNodeGeneralInfo == null || parentNodeGeneralInfo.parentId == null)
					break;
				parentGroupId = parentNodeGeneralInfo.parentId;
			} while (parentGroupId != 0);

			LongListResponse lv = null;
			int idx = 0;
			// The first level's response is encoded only to reuse its column header. Its values
			// are cleared and refilled from all levels.
			GwtLongListResponse response = m_codec.encodeLongListResponse(accumulated.get(0));
			response.values().clear();
			// each record takes 4 values: id, name, created, modified
			for(int i = 0; i<accumulated.size(); i++) {
				lv = accumulated.get(i);
				for(int line = 0; line<lv.values().size(); line+=4) {
					// The page is cut across all levels counted together: the file's own level
					// first, then its ancestors. Example: from 5, count 3, levels of 4 and 6
					// groups: indices 0–3 belong to the first level and 4–9 to the second, so
					// indices 5, 6 and 7 are kept, which are the second level's records 1 to 3.
					if (idx >= args.getFrom() && idx < args.getFrom() + args.getCount()) {
						response.values().add(new GwtNumber((Long)lv.values().get(line)));
						response.values().add(new GwtString((String)lv.values().get(line+1)));
						response.values().add(new GwtNumber((Long)lv.values().get(line+2)));
						response.values().add(new GwtNumber((Long)lv.values().get(line+3)));
					}
					idx++;
				}
			}
			return response;
		} finally {
			m_logger.debug("<< getGroupsForNode"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns group membership rows (id, parent_id, name, membership_id) under the given parent,
	 * with the group id as the query argument.
	 */
	@Override
	public GwtLongListResponse getGroupMembership(
			GwtGetMembershipRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getGroupMembership");
		try {
			CollectionViewRequest request;
			request = new CollectionViewRequest();
			request.setParentId(args.getParentId());
			request.setScheme(m_codec.decodeScheme(args.getScheme()));
			request.getColumns().add("id");
			request.getColumns().add("parent_id");
			request.getColumns().add("name");
			request.getColumns().add("membership_id");
			request.getArgs().add(Long.valueOf(args.getGroupId()));
			request.setTarget("com.beldevex.server.plugins.kernel.cd.GroupMembership");

			CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
			LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
			
			return m_codec.encodeLongListResponse(lv);
		} finally {
			m_logger.debug("<< getGroupMembership"); //$NON-NLS-1$
		}
	}

	/**
	 * Has the same shape as getGroupMembership but queries the UserMembership target, so only the
	 * target decides which membership view is returned.
	 */
	@Override
	public GwtLongListResponse getUserMembership(
			GwtGetMembershipRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getUserMembership");
		try {
			CollectionViewRequest request;
			request = new CollectionViewRequest();
			request.setParentId(args.getParentId());
			request.setScheme(m_codec.decodeScheme(args.getScheme()));
			request.getColumns().add("id");
			request.getColumns().add("parent_id");
			request.getColumns().add("name");
			request.getColumns().add("membership_id");
			request.getArgs().add(Long.valueOf(args.getGroupId()));
			request.setTarget("com.beldevex.server.plugins.kernel.cd.UserMembership");

			CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
			LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
			
			return m_codec.encodeLongListResponse(lv);
		} finally {
			m_logger.debug("<< getUserMembership"); //$NON-NLS-1$
		}
	}


	/**
	 * Sets one property to the same value on several files with a single batch. Each file gets its
	 * own modification request, parented by that file's current parent. The errors list always
	 * gets exactly one entry: null on success, or the failure as a GWT exception. No per-file
	 * results are returned.
	 */
	@Override
	public GwtChangeFilesPropertyResponse changeFilesProperty(
			GwtChangeFilesPropertyRequest args) {
		m_logger.debug(">> changeFilesProperty");
		try {
			AuthScheme scheme = m_codec.decodeScheme(args.getScheme());
			GwtChangeFilesPropertyResponse response = new GwtChangeFilesPropertyResponse();
			BatchRequestHandler handler = null;
			BatchRequest request = new BatchRequest();
			request.setScheme(scheme);
			ModificationRequest modificationRequestJ[] = new ModificationRequest[args.getIds().size()];
			try {
				for(int idx = 0; idx<args.getIds().size(); idx++) {
					Long fileId = (Long) args.getIds().get(idx);
					GeneralFileInfo fileGeneralInfo = RequestUtils.getFileGeneralInfo(this.getThreadLocalRequest(), getServletContext(), scheme, fileId.longValue());
					// Unboxing the parent id fails when the file has no parent or no general info.
					// The resulting exception is caught below and reported in the errors list.
					long parentId = fileGeneralInfo.parentId;
					
					ModificationRequest curRequest = new ModificationRequest();
					curRequest.setScheme(scheme);
					curRequest.setParentId(parentId);
					Operation op = new Operation();
					op.setId(fileId);
					op.setTarget(args.getTarget());
					// The value is decoded with a null base URL, unlike transition, which passes
					// the application base URL.
					op.setProp(args.getPropertyName(), m_codec.getObject(args.getValue(), null));
					curRequest.getOps().add(op);
					modificationRequestJ[idx] = curRequest; 
				}
				request.setRequests(modificationRequestJ);
				handler = new BatchRequestHandler();
				// The credential check runs only after all general-info lookups, just before the
				// batch executes.
				getLastVisit(scheme);
				ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
				response.getErrors().add(null);
			} catch (GwtEAuth e) {
				response.getErrors().add(e);
			} catch (Exception e ) {
				m_logger.error(e.getMessage(), e);
				response.getErrors().add(ServerInstance.createGwtException(e));
			}
			return response;
		} finally {
			m_logger.debug("<< changeFilesProperty"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns a server resource by key. Keys ending in ".wiki" are parsed into a ticket definition
	 * through WikiTransformer.wiki2dom; any other key is returned as a plain string. The
	 * general-info lookup of file 1 and getLastVisit only reject bad credentials.
	 */
	@Override
	public GwtGetResourceResponse getResource(GwtGetResourceRequest args)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getResource: " + args.getResourceKey());
		try {
			AuthScheme schem = m_codec.decodeScheme(args.getScheme());
			RequestUtils.getFileGeneralInfo(this.getThreadLocalRequest(), getServletContext(), schem, new Long(1));
			getLastVisit(schem);
			try {
				ServerResources resources = new ServerResources();
				String resourceKey = args.getResourceKey();
				String resource = resources.getWikiResource(resourceKey);
				GwtGetResourceResponse response = new GwtGetResourceResponse();
				if (resourceKey.endsWith(".wiki")) {
					WikiTransformer transformer = new WikiTransformer();
					TicketDef resourceDef = transformer.wiki2dom(resource);
					response.setResource(new GwtTicketDef(resourceDef));
				} else {
					response.setResource(new GwtString(resource));
				}
				return response;
			} catch (Exception e) {
				m_logger.error(e.getMessage(), e);
				throw ServerInstance.createGwtException(e);
			}
		} finally {
			m_logger.debug("<< getResource: " + args.getResourceKey());
		}
	}

	/**
	 * Echoes the HTTP request headers back to the client, one string per header name. For a
	 * repeated header only the first value is kept, since HttpServletRequest.getHeader returns the
	 * first one. No credentials are checked.
	 */
	@Override
	public GwtPingResponse ping(GwtPingRequest request) throws GwtServerException {
		m_logger.debug(">> ping");
		try {
			GwtPingResponse response = new GwtPingResponse();
			HashMap<String, GwtVariant> requestHeaders = new HashMap<String, GwtVariant>();
			for(Enumeration<String> en = getThreadLocalRequest().getHeaderNames(); en.hasMoreElements();) {
				String headerName = en.nextElement();
				String headerValue = getThreadLocalRequest().getHeader(headerName);
				requestHeaders.put(headerName, new GwtString(headerValue));
			}
			response.setRequestHeaders(requestHeaders);
			return response;
		} finally {
			m_logger.debug("<< ping"); //$NON-NLS-1$
		}
	}

	/**
	 * Moves one file within its sibling order by rewriting ordno values. Siblings of the given
	 * type under the parent are read sorted by ordno, then name, with the client's where filters
	 * decoded and added. orderCommand 0 swaps with the previous sibling, 1 swaps with the next, 2
	 * moves to the top and 3 moves to the bottom. At most two records are changed.
	 */
	@Override
	public GwtModificationResponse changeOrdNo(GwtChangeOrdNoRequest args)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> changeOrdNo");
		try {
			CollectionViewRequest request = new CollectionViewRequest();
			request.setTarget(args.getType());
			request.setScheme(m_codec.decodeScheme(args.getScheme()));
			request.setParentId(args.getParentId());
			request.getColumns().add("id");
			request.getColumns().add("ordno");
			request.getOrderBy().add("ordno");
			request.getOrderBy().add("name");
			for(String key: args.getWhere().keySet()) {
				request.getWhere().put(key, m_codec.getObject(args.getWhere().get(key), null));
			}
			CollectionViewRequestHandler h = new CollectionViewRequestHandler();
			LongListResponse rr = (LongListResponse)ServerInstance.executeOperation(getThreadLocalRequest(), getServletContext(), h, request);
			LongListDataRecordSet rs = new LongListDataRecordSet(rr);
			Long changedId = null;
			Long changedWithId = null;
			int changedOrdNo = 0;
			int changedWithOrdNo = 0;
			// To top: the file takes one less than the first sibling's ordno, and nothing changes
			// if it is already first. Example: first ordno 3 gives the file 2, so other siblings
			// keep their numbers.
			if (args.getOrderCommand() == 2) {
				if (args.getFileId().longValue() != rs.fieldByName("id").getAsLong()) {
					changedId = args.getFileId();
					changedOrdNo = rs.fieldByName("ordno").getAsInt() - 1;
				}
			} else if (args.getOrderCommand() == 0) {
				Long prevId = null;
				int prevOrdNo = 0;
				while (!rs.isEof()) {
					if (args.getFileId().longValue() == rs.fieldByName("id").getAsLong())
						break;
					prevId = rs.fieldByName("id").getAsLong();
					prevOrdNo = rs.fieldByName("ordno").getAsInt();
					rs.next();
				}
				if (prevId != null) {
					changedId = args.getFileId();
					changedOrdNo = prevOrdNo;
					changedWithId = prevId;
					changedWithOrdNo = prevOrdNo+1;
				}
			} else if (args.getOrderCommand() == 1) {
				while (!rs.isEof()) {
					if (args.getFileId().longValue() == rs.fieldByName("id").getAsLong()) {
						rs.next();
						if (!rs.isEof()) {
							changedId = args.getFileId();
							changedOrdNo = rs.fieldByName("ordno").getAsInt();
							changedWithId = rs.fieldByName("id").getAsLong();
							changedWithOrdNo = changedOrdNo-1;
						}
					}
					rs.next();
				}
			} else if (args.getOrderCommand() == 3) {
				Long prevId = null;
				int prevOrdNo = 0;
				while (!rs.isEof()) {
					prevId = rs.fieldByName("id").getAsLong();
					prevOrdNo = rs.fieldByName("ordno").getAsInt();
					rs.next();
				}
				if (prevId.longValue() != args.getFileId().longValue()) {
					changedId = args.getFileId();
					changedOrdNo = prevOrdNo + 1;
				}
			}
			// The modification request is executed even when it holds no operations, for example
			// when the file is already at the edge or the command is outside 0–3.
			ModificationRequest modReq = new ModificationRequest();
			modReq.setScheme(m_codec.decodeScheme(args.getScheme()));
			modReq.setParentId(args.getParentId().longValue());
			if (changedId != null) {
				Operation op = new Operation();
				op.setId(changedId);
				op.setTarget(args.getType());
				op.getProps().put("ordno", new Integer(changedOrdNo));
				modReq.getOps().add(op);
			}
			if (changedWithId != null) {
				Operation op = new Operation();
				op.setId(changedWithId);
				op.setTarget(args.getType());
				op.getProps().put("ordno", new Integer(changedWithOrdNo));
				modReq.getOps().add(op);
			}
			ModificationRequestHandler modHandler = new ModificationRequestHandler();
			ModificationResponse modRes = (ModificationResponse) ServerInstance.executeOperation(getThreadLocalRequest(), getServletContext(), modHandler, modReq);
			return m_codec.encodeModificationResponse(modRes);
		} finally {
			m_logger.debug("<< changeOrdNo"); //$NON-NLS-1$
		}
	}
	/**
	 * Serves the login page before any user is authenticated. It first checks that no upgrade is
	 * in progress, then returns the signup flags, the browser's preferred locale, the localized
	 * strings loaded as the built-in Guest user with an empty password, and the configured OAuth
	 * providers. The provider list is set only when the server has an OAuth map at all.
	 */
	@Override
	public GwtGetInitialResponse getInitialSettings() throws GwtServerException, GwtEAuth {
		m_logger.debug(">> getInitialSettings");
		try {
			ServerInstance.checkUpgrading(getServletContext());
			GwtGetInitialResponse response = new GwtGetInitialResponse();
			EvtaNixSettings ps = AppSettings.loadEvtaNixSettings(m_logger, getServletContext());
			response.setAllowUserSignup(ps.isAllowSignup());
			response.setShortAddTeamMemberDlg(ps.isShortAddTeamMemberDlg());
			
            PlainAuthScheme guestScheme = new PlainAuthScheme();
            guestScheme.setUserName("Guest");
            guestScheme.setPassword("");
    
            Locale preferredLocale = RequestUtils.getUserPreferredLocale(getThreadLocalRequest(), true);
            if (preferredLocale != null) {
                response.getUserLocale().setLocaleLanguage(preferredLocale.getLanguage());
                response.getUserLocale().setLocaleCountry(preferredLocale.getCountry());
                response.getUserLocale().setLocaleVariant(preferredLocale.getVariant());
            }
            
            response.getUserLocale().setStrings(RequestUtils.getDictionary(guestScheme, this.getThreadLocalRequest(), getServletContext()));
            response.getUserLocale().setCountries(DictionaryUtils.getCountryNames(preferredLocale));
            
            List<OAuthClientItem> authList = new ArrayList<OAuthClientItem>();
            ServerInstance serverInstance = ServerInstance.getServerInstance(getServletContext());
            if (serverInstance.getOauthItems() != null){
                for(String key : serverInstance.getOauthItems().keySet()) {
                    OAuthDescr oAuthDescr = serverInstance.getOauthItems().get(key);
                    OAuthClientItem item = new OAuthClientItem();
                    item.setKey(key);
                    item.setImage(oAuthDescr.getIcon());
                    item.setTitle(oAuthDescr.getTitle());
                    authList.add(item);
                }
                response.setAuthList(authList);
            }

            return response;
        } finally {
        	m_logger.debug(">> getInitialSettings");
        }
	}
	/**
	 * Compares the licensed user number with the current count that
	 * RequestUtils.getSystemStringInfo returns for the given kind; a count of -1 skips the check.
	 * For an existing record (active true) it fails only when the count exceeds the license. For a
	 * new one it fails once the count has reached it. Example: with 10 licensed and a count of 10,
	 * a new user is rejected (10 >= 10) and an update is allowed (10 > 10 is false).
	 */
	private void checkLicenseLimitation(AuthScheme auth, RequestUtils.LimitationKind limit, boolean active) throws GwtEAuth, GwtServerException {
        String msg;
        if (limit == RequestUtils.LimitationKind.WORKFLOWS) {
            msg = "Maximum Users Workflows Exceed";
        } else {
            msg = "Maximum Users Number Exceed";
        }
        int num = RequestUtils.getSystemStringInfo(getServletContext(), getThreadLocalRequest(), auth, limit);
        if (num == -1) {
            return;
        }
        ServerInstance serverInstance = ServerInstance.getServerInstance(getServletContext());
        if (active) {
            if (num > serverInstance.getServer().getLicenseInfo().getUsers() ){
                throw new GwtServerException(msg);
            }
        }
        else {
            if (num >= serverInstance.getServer().getLicenseInfo().getUsers()) {
                throw new GwtServerException(msg);
            }
        }
    }
    
		
	/**
	 * Applies the license user check to each FTUser operation in a request; other targets are
	 * skipped. A ClientId id marks a record about to be created. An existing user is skipped only
	 * when the operation sets is_active to a value whose string form is "0", so Integer 0 and "0"
	 * both count as deactivation.
	 */
	private void modificationRequestCheck(ModificationRequest request) throws GwtEAuth, GwtServerException {
		for(int i=0; i<request.getOps().size(); i++) {
			Operation op = request.getOps().get(i);
			Object target = op.getTarget();
			RequestUtils.LimitationKind limit = null;
			if ("com.beldevex.server.plugins.kernel.files.FTUser".equals(target)) {
				limit = RequestUtils.LimitationKind.USERS;
			}
			if (limit == null)
				continue;
			if (op.getId() instanceof ClientId) {
				checkLicenseLimitation(request.getScheme(), limit, false);
			} else {
				boolean ignore = false;
				if (op.getProps().containsKey("is_active")) {
					Object isActive = op.getProps().get("is_active");
					if (isActive != null)
						ignore = "0".equals(isActive.toString());
				}
				if (!ignore)
					checkLicenseLimitation(request.getScheme(), limit, true);
			}
		}
	}
	
	/**
	 * Decodes a batch of modification requests and runs the license check on every one before
	 * executing them together. A single failing check rejects the whole batch before anything is
	 * applied.
	 */
	@Override
	public GwtBatchResponse batchRequest(GwtBatchRequest request)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> batchRequest");
		try {
			getLastVisit(m_codec.decodeScheme(request.getScheme()));
			BatchRequestHandler handler = 
				new BatchRequestHandler();
			
			BatchRequest br = m_codec.decodeBatchRequest(request);
			for(int i=0; i<br.getRequests().length; i++) {
				ModificationRequest mr = br.getRequests()[i];
				modificationRequestCheck(mr);
			}
			BatchResponse br2 = (BatchResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, br);
	        return m_codec.encodeBatchResponse(br2);
		} finally {
			m_logger.debug("<< batchRequest"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns version, build date and start time. The general-info lookup of file 1 and
	 * getLastVisit come first only to reject bad credentials.
	 */
	@Override
	public GwtGetServerInfoResponse getServerInfo(
			GwtGetServerInfoRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> getServerInfo");
		try {
			AuthScheme schem = m_codec.decodeScheme(args.getScheme());
			RequestUtils.getFileGeneralInfo(this.getThreadLocalRequest(), getServletContext(), schem, new Long(1));
			getLastVisit(schem);
			GwtGetServerInfoResponse response = new GwtGetServerInfoResponse();
			response.setBuildDate(m_buildDate);
			response.setVersion(m_version);
			response.setStarted(m_startedDate);
			return response;
		} finally {
			m_logger.debug("<< getServerInfo"); //$NON-NLS-1$
		}
	}

    /**
     * Reads the tree below the requested root. A placeholder node carrying only the root id is
     * filled in place by NodesReader, with 500 and the request's deleted-files flag as arguments.
     * The same node object is returned as the response's root.
     */
    @Override
    public GwtGetFileNodesResponse getFileNodes(GwtGetFileNodesRequest args)
            throws GwtEAuth, GwtServerException {
		GwtGetFileNodesResponse response = new GwtGetFileNodesResponse();
		AuthScheme schem = m_codec.decodeScheme(args.getScheme());

		FileNode rootNode = new FileNode();
		rootNode.setDescriptor(FileDescriptor.createDescriptor(null, args.getRootNodeId(), "", ""));
		response.setRootNode(rootNode);

		ArrayList<FileNode> roots = new ArrayList<FileNode>();
		roots.add(rootNode);
		NodesReader.readNodes(getThreadLocalRequest(), getServletContext(), 500L, schem,	roots, args.isGetDeletedFiles(), 0);
		
		return response;
	}

	/**
	 * Returns the user's projects for the requested ids as root nodes. When ids are given, the
	 * list is sorted by each project's position in the request. Children are read only when
	 * expandProjects is set.
	 */
	@Override
	public GwtWorkspaceProjectsResponse getWorkspaceProjects(
			GwtWorkspaceProjectsRequest req) throws GwtEAuth, GwtServerException {
		GwtWorkspaceProjectsResponse response = new GwtWorkspaceProjectsResponse();
		AuthScheme schem = m_codec.decodeScheme(req.getScheme());

		List<FileDescriptor> myProjectList = NodesReader.readMyProjectsById(getThreadLocalRequest(), getServletContext(), schem, req.getProjectIds());
		final List projectIds = (List) req.getProjectIds();
		if (req.getProjectIds()!= null) {
			// keep the order in which the project ids were requested
			Collections.sort(myProjectList, new Comparator<FileDescriptor>() {

				// Orders by index in the requested id list. An id missing from the list has index
				// -1 and sorts first. Collections.sort is stable, so projects with equal indexes
				// keep their read order.
				public int compare(FileDescriptor fd1, FileDescriptor fd2) {
					 Long fd1Id = fd1.getId();
					 Long fd2Id = fd2.getId();
					 int indexOf1 = projectIds.indexOf(fd1Id);
					 int indexOf2 = projectIds.indexOf(fd2Id);
					 if (indexOf1 < indexOf2)
						 return -1;
					 if (indexOf1 > indexOf2)
						 return 1;
					 return 0;
				}
			});
		}
		for(FileDescriptor descr : myProjectList) {
			FileNode node = new FileNode();
			node.setDescriptor(descr);
			response.getRootNodes().add(node);
		}
		
		if (req.isExpandProjects())
			NodesReader.readNodes(this.getThreadLocalRequest(), getServletContext(), 2L, schem, response.getRootNodes(), false);
		
		return response;
	}

	/**
	 * Returns chat messages under a parent with creator names. A first pass reads every message's
	 * id and creator. It finds where to start (just after lastMessageId, or the last limit
	 * messages) and whether the caller has posted before. Guests must use a plain scheme.
	 * Non-guests must send a GwtSessionAuthScheme, because the session is read through a cast.
	 */
	@Override
	public GwtLongListResponse getChatMessages(GwtGetChatMessagesRequest args)
			throws GwtEAuth, GwtServerException {
		AuthScheme scheme = m_codec.decodeScheme(args.getScheme());
		CollectionViewRequest cvRequest = new CollectionViewRequest();
		cvRequest.setScheme(scheme);
		cvRequest.getColumns().add("id");
		cvRequest.getColumns().add("creator");
		cvRequest.setTarget("com.beldevex.server.plugins.kernel.files.FTChat");
		cvRequest.setParentId(args.getParentId());
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, cvRequest);
		LongListDataRecordSet dataRecordSet = new LongListDataRecordSet(lv);
		Long userId = null;
		boolean guest = isGuestOpenSession(scheme);
		if (!guest)
			userId = getUserId(((GwtSessionAuthScheme)args.getScheme()).getSession());
		boolean needJoin = !guest;
		int joinedIdx = 0;
		int recIdx = 0;
		while(!dataRecordSet.isEof()) {
			// The start index is one past the position of the client's last seen message, so only
			// newer messages are returned. If that id is absent, the start stays 0 and all
			// messages are returned.
			if (args.getLastMessageId() != null && dataRecordSet.fieldByName("id").getAsLong() == args.getLastMessageId().longValue())
				joinedIdx = recIdx + 1;
			if (!guest && userId.longValue() == dataRecordSet.fieldByName("creator").getAsLong())
				needJoin = false;
			dataRecordSet.next();
			recIdx++;
		}
		// With no last message id and a non-zero limit, only the newest limit messages are
		// returned. Example: 25 messages with limit 10 start at index 15. With fewer messages than
		// the limit, all are returned.
		if (args.getLastMessageId() == null && args.getLimit() != 0) {
			if (recIdx > args.getLimit())
				joinedIdx = recIdx - args.getLimit();
			else
				joinedIdx = 0;
		}
				
		// a user who has not written in this chat yet gets a "joined" message
		if (needJoin) {
			ModificationRequest modReq = new ModificationRequest();
			modReq.setParentId(args.getParentId());
			modReq.setScheme(m_codec.decodeScheme(args.getScheme()));
			Operation op = new Operation();
			ClientId id = new ClientId();
			// A temporary client-side id for the single new chat entry; the server assigns the
			// real id.
			id.setClientId("new:1");
			op.setId(id);
			op.setTarget("com.beldevex.server.plugins.kernel.files.FTChat");
			op.setProp("descr", new CLOBValue("text/tfwiki", "UserJoined"));
			modReq.getOps().add(op);
			ModificationRequestHandler handler2 = new ModificationRequestHandler();
			ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler2, modReq);
		}

		// The join entry, if any, is written before this read, so it appears in the returned
		// messages when it falls at or after the start index.
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(m_codec.decodeScheme(args.getScheme()));
		request.setTarget("com.beldevex.server.plugins.kernel.files.FTChat");
		request.setParentId(args.getParentId());
		request.setStartFrom(joinedIdx);
		request.getColumns().add("id");
		request.getColumns().add("descr");
		request.getColumns().add("creator");
		request.getColumns().add("created");
		
		// Adds a computed creator_name column derived from each message's creator id.
		FieldFunctionRequest ff = new FieldFunctionRequest();
		ff.setFieldName("creator");
		ff.setFunctionName("com.beldevex.server.plugins.kernel.ff.LFileName");
		ff.setResultName("creator_name");
		request.getFunctions().add(ff);
		
		LongListResponse response = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
		return m_codec.encodeLongListResponse(response);
	}

	@Override
	public GwtCollectionViewBatchResponse batchCollectionViewRequest(
			GwtCollectionViewBatchRequest request) throws GwtEAuth,
			GwtServerException {
		return null;
	}

	/**
	 * Adds the current request's language arguments for the request's target before executing it,
	 * so localized values come back. _cv2 does the same but wraps the result in a record set.
	 */
	private LongListResponse _cv(CollectionViewRequest request) throws GwtEAuth, GwtServerException {
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		RequestUtils.addLangArguments(getThreadLocalRequest(), request, request.getTarget());
		LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
		return lv;
	}
	
	private LongListDataRecordSet _cv2(CollectionViewRequest request) throws GwtEAuth, GwtServerException {
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		RequestUtils.addLangArguments(getThreadLocalRequest(), request, request.getTarget());
		LongListResponse lv = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
		LongListDataRecordSet lr = new LongListDataRecordSet(lv);
		return lr;
	}
	/**
	 * Reads the same FileSection columns as getParent, using the file id as the query parent, but
	 * adds language arguments through _cv2.
	 */
	private LongListDataRecordSet getFileSectionData(AuthScheme auth, Long parentId) throws GwtEAuth, GwtServerException {
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(auth);
		request.setParentId(parentId);
		request.setTarget("com.beldevex.server.plugins.kernel.cd.FileSection");
		request.getColumns().add("parent_id");
		request.getColumns().add("filetype");
		request.getColumns().add("section_to_show_in");
		request.getColumns().add("is_active");
		request.getColumns().add("project_id");
		
		LongListDataRecordSet section = _cv2(request);
		return section;
	}

	/**
	 * Resolves a direct link to a file into what the client needs to open it: type, parent,
	 * section, project and the file's row data. When reopenSession is set, a full openSession
	 * result is attached first, so a link can also start the session.
	 */
	@Override
	public GwtOpenStaticLinkResponse openStaticLink(
			GwtOpenStaticLinkRequest args) throws GwtEAuth, GwtServerException {
		m_logger.debug(">> openStaticLink");
		try {
			GwtOpenStaticLinkResponse response = new GwtOpenStaticLinkResponse();
			if (args.isReopenSession()) {
				GwtGetSessionRequest openSessionArgs = new GwtGetSessionRequest();
				openSessionArgs.setScheme(args.getScheme());
				GwtOpenSessionResponse s = openSession(openSessionArgs);
				response.setSessionData(s);
			}

			Long id = args.getFileId();
			AuthScheme auth = m_codec.decodeScheme(args.getScheme());
			LongListDataRecordSet section = getFileSectionData(auth, id);
			// a link to a comment opens the commented file
			if ("com.beldevex.server.plugins.kernel.files.FTComment".equals(section.fieldByName("filetype").getAsString())) {
				response.setCommentId(id);
				// For a comment, the comment id is kept in the response, and the lookup then
				// continues with the commented file, its parent.
				id = section.fieldByName("parent_id").getAsLong();
				section = getFileSectionData(auth, id);
			}

			// A link to a file the user cannot see leaves every field of the response unset
			// instead of failing.
			if (!section.isEof()) {
				response.setFileType(section.fieldByName("filetype").getAsString());
				response.setParentId(new Long(section.fieldByName("parent_id").getAsLong()));
				response.setSection(section.fieldByName("section_to_show_in").getAsString());
				// A null project_id stays null instead of becoming 0.
				response.setProjectId(section.fieldByName("project_id").isNull() ? null : new Long(section.fieldByName("project_id").getAsLong()));
				// Public-locale nodes have a different column set, so only name, id and fkey are
				// read for them.
				if ("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(response.getFileType())) {
					CollectionViewRequest cvRequest = new CollectionViewRequest();
					cvRequest.setScheme(auth);
					cvRequest.setLimit(1);
					cvRequest.setTarget("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale");
					cvRequest.setParentId(response.getParentId());
					cvRequest.getWhere().put("id", id);
					cvRequest.getColumns().add("name");
					cvRequest.getColumns().add("id");
					cvRequest.getColumns().add("fkey");
					LongListResponse resp = _cv(cvRequest);
					response.setData(m_codec.encodeLongListResponse(resp));
				} else {
					CollectionViewRequest request = new CollectionViewRequest();
					request.setScheme(auth);
					request.setLimit(1);
					request.getColumns().add("name");
					request.getColumns().add("id");
					request.getWhere().put("id", id);
					request.setTarget(response.getFileType());
					request.setParentId(response.getParentId());
					request.getColumns().add("descr");
					request.getColumns().add("is_active");
					request.getColumns().add("created");
					request.getColumns().add("modified");
					request.getColumns().add("ordno");
					request.getColumns().add("secret_level");
					request.getColumns().add("default_view_name");
					request.getColumns().add("show_dashboard");
					request.getColumns().add("default_issue_subtype_id");
					request.getColumns().add("start_datetime");
					request.getColumns().add("due_datetime");
					request.getWhere().put("is_active", new Integer(2));
					// Extra columns the client asks for are added unless already present, so no
					// column is requested twice.
					if (args.getExtraFields() != null) {
						for(String field: args.getExtraFields()) {
							if (!request.getColumns().contains(field))
								request.getColumns().add(field);
						}
					}
					LongListResponse lv = _cv(request);
					response.setData(m_codec.encodeLongListResponse(lv));
					// Also reports whether the caller is subscribed to the file.
					boolean subscribed = NodesReader.isSubscribed(this.getThreadLocalRequest(), getServletContext(), auth, id);
					response.setSubscribed(subscribed);
				}
			}
			return response;
		} finally {
			m_logger.debug("<< openStaticLink");
		}
	}

	/**
	 * Generates a report from the stored definition with the given parameters. The result goes
	 * into the caller's HTTP session under a new key, and only that key is returned. Any exception
	 * is logged and converted to a GWT exception.
	 */
	@Override
	public GwtGenerateReportResponse generateReport(GwtGenerateReportRequest request)
			throws GwtEAuth, GwtServerException {
		try {
			final GwtAuthScheme gscheme = request.getScheme();
			AuthScheme scheme = m_codec.decodeScheme(gscheme);
			TicketDef def = RequestUtils.readReport(getServletContext(), this.getThreadLocalRequest(), scheme, request.getReportId());
			ReportGenerator reportGenerator = new ReportGenerator();
			reportGenerator.generate(def, new IGwtGetDatasetExecutor() {
				@Override
				public void getDataset(GwtGetDatasetRequest request, AsyncCallback<GwtGetDatasetResponse> callback) {
					try {
						request.setScheme(gscheme);
						callback.onSuccess(SrvServiceImpl.this.getDataset(request));
					} catch (Throwable e1) {
						callback.onFailure(e1);
					}
				}

				@Override
				public String getSessionId() {
					// Non-session schemes report an empty session id.
					String sessionId = "";
					if (gscheme instanceof GwtSessionAuthScheme)
						sessionId = ((GwtSessionAuthScheme)gscheme).getSession();
					return sessionId;
				}
			}, RequestUtils.getUserPreferredLocale(getThreadLocalRequest(), true), 
					RequestUtils.getDictionary(scheme, getThreadLocalRequest(), getServletContext()), request.getParameters(), getServletContext());
			// The key joins the current time in milliseconds and a random number with a colon, so
			// keys from the same session are very unlikely to collide.
			String exportGuid = String.valueOf(System.currentTimeMillis())+":"+String.valueOf(Math.random());
			getThreadLocalRequest().getSession().setAttribute(exportGuid, reportGenerator.getResult());
			GwtGenerateReportResponse resp = new GwtGenerateReportResponse();
			resp.setExportGuid(exportGuid);
			return resp;
		} catch (Exception e) {
			m_logger.error(e.getMessage(), e);
			throw ServerInstance.createGwtException(e);
		}
	}

	/**
	 * Applies one modification and then reads the affected record with the client's view request
	 * in a single round trip. The license check runs first, as in modification. Errors are
	 * converted the same way as there.
	 */
	@Override
	public GwtModifyAndViewResponse modifyAndView(GwtModifyAndViewRequest request)
			throws GwtEAuth, GwtServerException {
		m_logger.debug(">> modifyAndView");
		try {
			GwtModifyAndViewResponse response = new GwtModifyAndViewResponse();
			getLastVisit(m_codec.decodeScheme(request.getScheme()));
			ModificationRequest modRequest = m_codec.decodeModificationRequest(request.getModificationRequest());
			modificationRequestCheck(modRequest);
			ModificationRequestHandler handler = new ModificationRequestHandler();
			ModificationResponse mresponse = (ModificationResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, modRequest);
	        response.setModificationResponse(m_codec.encodeModificationResponse(mresponse));
			Long id;
			// A newly created record's id comes from the response id map under the client's
			// temporary id. Otherwise the id of the request's first operation is used, which must
			// then be a Long.
			if (request.getNewIdStr() != null) {
				id = (Long)mresponse.getIdMap().get(request.getNewIdStr());
			} else {
				Operation op = modRequest.getOps().get(0);
				id = (Long) op.getId();
			}
			// This changes the caller's view request, adding an id filter so that only the
			// modified record is returned.
			request.getViewRequest().getWhere().put("id", new GwtNumber(id));
			GwtLongListResponse viewResponse = RequestUtils.collectionView(getServletContext(), getThreadLocalRequest(), request.getViewRequest(), m_logger);
			response.setViewResponse(viewResponse);
			return response;
		} catch (GwtEAuth e) {
			throw new GwtEAuth(e.getMessage());
		} catch (Exception e) {
			m_logger.error(e.getMessage(), e);
			throw ServerInstance.createGwtException(e);
		} catch (Throwable e) {
			m_logger.error(e.getMessage(), e);
			throw ServerInstance.createGwtException(e);
		} finally {
			m_logger.debug("<< modifyAndView"); //$NON-NLS-1$
		}
	}  
	
	/**
	 * Decodes and invokes the call the standard GWT way. An IncompatibleRemoteServiceException,
	 * which GWT raises when the client's serialized calls do not match this service, is logged. It
	 * is then returned as an encoded failure carrying a GwtServerException that asks the user to
	 * refresh the page. Other SerializationExceptions still propagate.
	 */
	@Override
	public String processCall(String payload) throws SerializationException {
		try {
			RPCRequest rpcRequest = RPC.decodeRequest(payload, this.getClass(),
					this);
			this.onAfterRequestDeserialized(rpcRequest);
			return RPC.invokeAndEncodeResponse(this, rpcRequest.getMethod(),
					rpcRequest.getParameters(),
					rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
		} catch (IncompatibleRemoteServiceException ex) {
			log("An IncompatibleRemoteServiceException was thrown while processing this call.",
					ex);

			return RPC.encodeResponseForFailure(null,
					new GwtServerException("Page is out of date. Press \"Refresh\" button in your browser to update the page"));
		}
	}

	/**
	 * Translates each given string with the dictionary for the requested locale. The result array
	 * has the same length and order as the input.
	 */
	@Override
	public GwtTranslateResponse translate(GwtTranslateRequest request)
					throws GwtEAuth, GwtServerException {
		AuthScheme scheme = m_codec.decodeScheme(request.getScheme());
		// The whole locale string becomes the language part, since the single-argument Locale
		// constructor does not split country or variant.
		Locale locale = new Locale(request.getLocale());
		LocaleStrings ls = RequestUtils.getDictionary(scheme, this.getThreadLocalRequest(), getServletContext(), locale);
		GwtTranslateResponse response = new GwtTranslateResponse();
		String translated[] = new String[request.getTranslateWhat().length];
		for(int i=0; i<request.getTranslateWhat().length; i++) {
			String str = request.getTranslateWhat()[i];
			translated[i] = ls.getString(str);
		}
		response.setTranslated(translated);
		return response;
	}

	/**
	 * Invites a person by email into a project in two steps through the CDPublicInfo target.
	 * createInvitation stores the email, group, manager level (100 for managers, 0 otherwise) and
	 * access level, and returns an invitation id. sendInvitation then sends the subject and body.
	 * The response carries no data.
	 */
	@Override
	public GwtInviteUserResponse inviteUser(GwtInviteUserRequest request)
			throws GwtEAuth, GwtServerException {
		AuthScheme scheme = m_codec.decodeScheme(request.getScheme());
		GwtInviteUserResponse response = new GwtInviteUserResponse();

		CollectionViewRequest invitationCreate = new CollectionViewRequest();
		invitationCreate.setScheme(scheme);
		invitationCreate.setParentId(request.getProjectId());
		invitationCreate.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
		invitationCreate.getArgs().add("createInvitation");
		invitationCreate.getArgs().add(request.getEmail());
		invitationCreate.getArgs().add(request.getGroupId());
		invitationCreate.getArgs().add(request.isManager() ? new Integer(100) : new Integer(0));
		invitationCreate.getArgs().add(new Integer(request.getAccessLevel()));
		invitationCreate.getColumns().add("result");
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse invitationCreateLL = (LongListResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, invitationCreate, false);
		LongListDataRecordSet invitationCreateRS = new LongListDataRecordSet(invitationCreateLL);
		// The invitation id is read from the first result row and is needed for both the
		// confirmation URL and the send call.
		String invitationId = invitationCreateRS.fieldByName("result").getAsString();

		CollectionViewRequest invitationSend = new CollectionViewRequest();
		invitationSend.setScheme(scheme);
		invitationSend.setParentId(request.getProjectId());
		invitationSend.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
		invitationSend.getArgs().add("sendInvitation");
		invitationSend.getArgs().add(invitationId);
		invitationSend.getArgs().add(request.getSubject());
		ServerInstance inst = ServerInstance.getServerInstance(getServletContext());
		// Every "{link}" placeholder in the body is replaced by this invitation's confirmation
		// URL. A body without the placeholder is sent unchanged.
		invitationSend.getArgs().add(request.getBody().replace("{link}", inst.getUserInvitationConfirmationUrl(invitationId)));
		invitationSend.getColumns().add("result");
		
		ServerInstance.executeOperation(getThreadLocalRequest(), getServletContext(), handler, invitationSend, false);

		return response;
	}

	/**
	 * Copies a subtree. The source node is first filled by NodesReader with the permitted types,
	 * bounded by a FileCounter built from the request's limit. The filled tree, the names and the
	 * new name are then copied under the destination.
	 */
	@Override
	public GwtCopyFilesResponse copy(GwtCopyFilesRequest request)
			throws GwtEAuth, GwtServerException {
		AuthScheme scheme = m_codec.decodeScheme(request.getScheme());
		FileNode source = new FileNode();
		source.setDescriptor(request.getSource());
		NodesReader.readNodesLimited(getThreadLocalRequest(), getServletContext(), scheme, request.getTypes(), source, new FileCounter(request.getLimit()));
		NodesReader.copyNode(getThreadLocalRequest(), getServletContext(), scheme, request.getNames(), source, request.getDestination().getId(), request.getNewName());
		return new GwtCopyFilesResponse();
	}

	/**
	 * Lists the metadata of every dataset extension registered on the server. No credentials are
	 * checked.
	 */
	@Override
	public GwtListDatasetsResponse listDatasets(GwtListDatasetsRequest request)
			throws GwtEAuth, GwtServerException {
		GwtListDatasetsResponse response = new GwtListDatasetsResponse();
		ServerInstance instance = ServerInstance.getServerInstance(getServletContext());
		Server server = instance.getServer();
		PKEPDatasets extensionPoint = (PKEPDatasets)server.getExtensionPoint(PKEPDatasets.class);
		Map<String, IPKExtension> extensions = extensionPoint.getExtensions();
		Collection<IPKExtension> values = extensions.values();
		for (IPKExtension ext : values) {
			IPKDataset dataset = (IPKDataset)ext.getInstance();
			response.getDatasets().add(dataset.getMetadata());
		}
		return response;
	}

	/**
	 * Delegates to RequestUtils.getDataset. Every Throwable, including GwtEAuth, is logged and
	 * wrapped in a GwtServerException, so callers see authentication failures as server errors.
	 */
	@Override
	public GwtGetDatasetResponse getDataset(GwtGetDatasetRequest request) throws GwtEAuth, GwtServerException {
		try {
			return RequestUtils.getDataset(getServletContext(), this.getThreadLocalRequest(), request);
		} catch (Throwable e) {
			m_logger.error(e);
			throw new GwtServerException(e);
		}
	}

	/**
	 * Runs a workflow transition on a file through the CDWfpTransition target and returns its
	 * result string. Arguments go in a fixed order: the mode ("transition" with a transition key,
	 * or "e-transition" with a new status key), then the comment text or null, then the new
	 * assignee when one is given. When time spent is positive, a separate spent-time record is
	 * created under the file afterwards.
	 */
	@Override
	public GwtTransitionResponse transition(GwtTransitionRequest request) throws GwtEAuth, GwtServerException {
		CollectionViewRequest r = new CollectionViewRequest();
		r.setScheme(m_codec.decodeScheme(request.getScheme()));
		r.setTarget("com.evtanix.wfp.CDWfpTransition");
		r.setParentId(request.getFileId());
		r.getColumns().add("result");
		
		if (request.getTransitionKey() != null) {
			r.getArgs().add("transition");
			r.getArgs().add(request.getTransitionKey());
		} else {
			r.getArgs().add("e-transition");
			r.getArgs().add(request.getNewStatusKey());
		}
		if (request.getComment() != null) {
			// The comment is decoded with the application base URL. The asserts expecting wiki
			// CLOB content are checked only when Java assertions are enabled.
			Object object = m_codec.getObject(request.getComment(), request.getAppBaseUrl());
			assert(object instanceof CLOBValue);
			CLOBValue clobVal = (CLOBValue)object;
			assert("text/tfwiki".equals(clobVal.getMimeType()));
			r.getArgs().add(clobVal.getValue());
		} else {
			r.getArgs().add(null);
		}
		if (request.getNewAssigneeId() != null) {
			r.getArgs().add(request.getNewAssigneeId());
		}
		LongListDataRecordSet dataset = _cv2(r);
		GwtTransitionResponse response = new GwtTransitionResponse();
		assert(!dataset.isEof());
		response.setResult(dataset.fieldByName("result").getAsString());
		
		// The spent-time entry is a second, separate modification, so a failure there happens
		// after the transition has already run.
		if (request.getTimeSpentMin() > 0) {
			ModificationRequest modReq = new ModificationRequest();
			modReq.setParentId(request.getFileId());
			modReq.setScheme(m_codec.decodeScheme(request.getScheme()));
			Operation op = new Operation();
			ClientId id = new ClientId();
			id.setClientId("new:1");
			op.setId(id);
			op.setTarget("com.evtanix.tm.FTTMSpentTime");
			op.getProps().put("spent_date", request.getTimeSpentDate());
			op.getProps().put("spent_minutes", request.getTimeSpentMin());
			op.getProps().put("name", null);
			modReq.getOps().add(op);
			ModificationRequestHandler h = new ModificationRequestHandler();
			ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), h, modReq);
		}

		return response;
	}

	/**
	 * Returns the requested localization package for the caller's preferred browser locale,
	 * together with the cache version that lets the client tell whether a cached copy is current.
	 */
	@Override
	public GwtLoadLocalizationPkgResponse loadLocalizationPkg(
			GwtLoadLocalizationPkgRequest args) throws GwtEAuth, GwtServerException {
		AuthScheme scheme = m_codec.decodeScheme(args.getScheme());
		Locale preferredLocale = RequestUtils.getUserPreferredLocale(getThreadLocalRequest(), true);
		GwtLoadLocalizationPkgResponse response = new GwtLoadLocalizationPkgResponse();
		response.setPackage(RequestUtils.getLocalizedPkg(scheme, args.getPackage(), getThreadLocalRequest(), getServletContext(), preferredLocale));
		response.setCacheVersion(RequestUtils.getCacheVersion(getServletContext()));
		return response;
	}
	
	/**
	 * Changes a file's type by looking up the target type's id by fkey among the file types
	 * offered for that file. If none matches it throws. Otherwise it issues an FTMove operation
	 * that keeps the file's parent and sets the new file type. Going through modification means
	 * the license check and exception conversion apply. The response is empty.
	 */
	@Override
	public GwtChangeTypeResponse changeFileType(GwtChangeTypeRequest req) throws GwtEAuth, GwtServerException {
		AuthScheme scheme = m_codec.decodeScheme(req.getScheme());
		CollectionViewRequest ptype = new CollectionViewRequest();
		ptype.setScheme(scheme);
		ptype.setParentId(req.getDescriptor().getId());
		ptype.setTarget("com.beldevex.server.plugins.kernel.cd.ProgressiveList");
		ptype.getArgs().add(FTFiletype.class.getName());
		ptype.getColumns().add("id");
		ptype.getColumns().add("name");
		ptype.getColumns().add("fkey");
		LongListDataRecordSet ptypeResponse = _cv2(ptype);
		Long typeId = null;
		while (!ptypeResponse.isEof()) {
			if (req.getToType().equals(ptypeResponse.fieldByName("fkey").getAsString())) {
				typeId = ptypeResponse.fieldByName("id").getAsLong();
				break;
			}
			ptypeResponse.next();
		}
		if (typeId == null)
			throw new GwtServerException("Filetype not available: " + req.getToType());
		GwtModificationRequest modificationRequest = new GwtModificationRequest();
		modificationRequest.setScheme(req.getScheme());
		modificationRequest.setParentId(FileConstants.ID_DB_ROOT);
		GwtOperation op = new GwtOperation();
		op.setTarget(new GwtString("com.beldevex.server.plugins.kernel.files.FTMove"));
		GwtClientId fileId = new GwtClientId();
		fileId.setClientId("new:1");
		op.setId(fileId);
		op.getProps().put("record_id", new GwtNumber(req.getDescriptor().getId()));
		op.getProps().put("new_parent_id", new GwtNumber(req.getDescriptor().getParentId()));
		op.getProps().put("new_filetype_id", new GwtNumber(typeId));
		modificationRequest.getOperations().add(op);
		modification(modificationRequest);
		GwtChangeTypeResponse gwtChangeTypeResponse = new GwtChangeTypeResponse();
		return gwtChangeTypeResponse;
	}

	/**
	 * Returns the application settings and backup folder to any caller with a valid session. When
	 * no server URL is stored, one is built from the current request's scheme, server name, port
	 * and context path and saved. So the first read also writes the settings.
	 */
	@Override
	public GwtGetPKSettingsResponse getPKSettings(GwtGetPKSettingsRequest req)	throws GwtEAuth, GwtServerException {
		checkSession(req.getScheme());
		GwtGetPKSettingsResponse response = new GwtGetPKSettingsResponse();
        EvtaNixSettings settings = AppSettings.loadEvtaNixSettings(m_logger, getServletContext());
		if (settings.getServerURL() == null || "".equals(settings.getServerURL().trim())){
			HttpServletRequest request = this.getThreadLocalRequest();
			settings.setServerURL(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath());
			AppSettings.saveNotificationSettings(m_logger, getServletContext(), settings);
		} else {
			AdminServiceImpl.fixZeroUrlPort(settings, this.getThreadLocalRequest(), getServletContext());
		}
		response.setSettings(settings);
		String backupFolder = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.BACKUPFOLDER);
		// Without a configured backup folder it uses "backup" under the data folder. If no data
		// folder is set either, the relative "backup" path is resolved against the process's
		// working directory.
		if (backupFolder == null) {
			String dataFolder = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.APPDATAFOLDER);
			if (dataFolder == null)
				dataFolder = "";
			File account = new File(dataFolder, "backup");
			backupFolder = account.getAbsolutePath();
		}
		response.setBackupFolder(backupFolder);
		return response;
	}
	
	/**
	 * Validates credentials by running the Session query and discarding the result. Only an
	 * exception from it has any effect.
	 */
	private void checkSession(GwtAuthScheme scheme) throws GwtEAuth, GwtServerException {
		CollectionViewRequest request = new CollectionViewRequest();
		request.setScheme(m_codec.decodeScheme(scheme));
		request.setParentId(FileConstants.ID_DB_ROOT);
		request.getColumns().add("session");
		request.setTarget("com.beldevex.server.plugins.kernel.cd.Session");
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
	}

	/**
	 * Requires a valid session whose user is an admin. A non-admin gets a GwtEAuth.
	 */
	private void checkAdmin(GwtAuthScheme scheme) throws GwtEAuth, GwtServerException {
		checkSession(scheme);
		if (!ServerInstance.isAdmin(this.getThreadLocalRequest(), getServletContext(), scheme))
			throw new GwtEAuth();
	}

	/**
	 * Admin only: saves the settings exactly as sent.
	 */
	@Override
	public GwtSetPKSettingsResponse setPKSettings(GwtSetPKSettingsRequest req)	throws GwtEAuth, GwtServerException {
		checkAdmin(req.getScheme());
		AppSettings.saveNotificationSettings(m_logger, getServletContext(), req.getSettings());
		return new GwtSetPKSettingsResponse();
	}

	/**
	 * Admin only: starts a database backup on a background thread and returns at once. It clears
	 * any previous error, requires a running server instance, and sets the busy flag before
	 * starting the thread. checkServerStatus reads the same servlet-context attributes.
	 */
	@Override
	public GwtBackupDatabaseResponse backupDatabase(GwtBackupDatabaseRequest req) throws GwtEAuth, GwtServerException {
		checkAdmin(req.getScheme());
		getServletContext().removeAttribute(AdminServiceImpl.ERROR_KEY);
		if ((ServerInstance)getServletContext().getAttribute(ServerInstance.KEY) == null)
			throw new RuntimeException("Server is not running");
		getServletContext().setAttribute(AdminServiceImpl.BUSY_KEY, new Boolean(true));
        BackupDatabaseThread backuper = new BackupDatabaseThread(m_logger, getServletContext());
        backuper.setDestinationFile(req.getBackupFileName());
        backuper.start();
        return new GwtBackupDatabaseResponse();
	}

	/**
	 * Reports backup progress from servlet-context attributes. A stored error is rethrown wrapped
	 * in a GwtServerException. Busy stays at the response's default when the attribute has never
	 * been set.
	 */
	@Override
	public GwtGetServerStatusResponse checkServerStatus(GwtGetServerStatusRequest request) throws GwtEAuth, GwtServerException {
		Throwable t = (Throwable)getServletContext().getAttribute(AdminServiceImpl.ERROR_KEY);
		if (t != null)
			throw new GwtServerException(t);
		GwtGetServerStatusResponse resp = new GwtGetServerStatusResponse();
		Boolean busy;
		busy = (Boolean)getServletContext().getAttribute(AdminServiceImpl.BUSY_KEY);
		if (busy != null)
			resp.setBusy(busy);
        return resp;
	}

	@Override
	public GwtGetGoogleServicesSettingsResponse getGoogleServicesSettings(
			GwtGetGoogleServicesSettingsRequest args) throws GwtEAuth,
			GwtServerException {
		GwtGetGoogleServicesSettingsResponse resp = new GwtGetGoogleServicesSettingsResponse();
		resp.setSettings(AppSettings.loadGoogleServicesSettings(m_logger, getServletContext()));
		return resp;
	}

	/**
	 * Admin only: saves the service settings exactly as sent.
	 */
	@Override
	public GwtSetGoogleServicesSettingsResponse setGoogleServicesSettings(
			GwtSetGoogleServicesSettingsRequest args) throws GwtEAuth,
			GwtServerException {
		checkAdmin(args.getScheme());
		GwtSetGoogleServicesSettingsResponse resp = new GwtSetGoogleServicesSettingsResponse();
		AppSettings.saveGoogleServicesSettings(m_logger, getServletContext(), args.getSettings());
		return resp;
	}

	/**
	 * Updates a file's assistants in one modification request. Removed items are deactivated by
	 * setting is_active to 0. Added items are created with client ids "new0", "new1" and so on.
	 * After execution each added item gets its real id from the id map through the same index.
	 * Example: the second added item is sent as "new1" and gets the id mapped to "new1".
	 */
	@Override
	public GwtUpdateAssistantsResponse updateAssistants(
			GwtUpdateAssistantsRequest req) throws GwtEAuth, GwtServerException {
		ModificationRequest request = new ModificationRequest();
		request.setParentId(req.getFileId());
		request.setScheme(m_codec.decodeScheme(req.getScheme()));
		for(AssistantItem item: req.getRemovedItems()) {
			 Operation op = new Operation();
			 op.setId(item.getId());
             op.setTarget("com.beldevex.server.plugins.kernel.files.FTAssistant");
             op.setProp("is_active", 0);
             request.addOperation(op);
		}
		int id = 0;
		for(AssistantItem item: req.getAddedItems()) {
			Operation op = new Operation();
			ClientId cid = new ClientId();
			cid.setClientId("new"+String.valueOf(id++));
			op.setId(cid);
			op.setTarget("com.beldevex.server.plugins.kernel.files.FTAssistant");
			op.setProp("assistant_id", item.getUserId());
			op.setProp("power", item.getPower());
			op.setProp("type", item.getType());
			request.addOperation(op);
		}
		ModificationRequestHandler handler = new ModificationRequestHandler();
		ModificationResponse response = (ModificationResponse) ServerInstance.executeOperation(this.getThreadLocalRequest(), getServletContext(), handler, request);
        GwtUpdateAssistantsResponse resp = new GwtUpdateAssistantsResponse();
        // The response reuses the request's added-item objects and sets the new ids on them in
        // place.
        resp.setAddedItems(req.getAddedItems());
        for(int i=0; i<resp.getAddedItems().size(); i++) {
        	Long fid = (Long)response.getIdMap().get(String.valueOf("new"+String.valueOf(i)));
        	resp.getAddedItems().get(i).setId(fid);
        }
		return resp;
	}

	/**
	 * Asks whether the caller may insert each given file type under the parent.
	 * queryOperationAccess gets one entry per type: the type, null and "INSERT". Each returned
	 * value is read as an integer power, and any value above 0 allows the insert. Results follow
	 * the order of the returned values.
	 */
	@Override
	public GwtCheckInsertRightsResponse checkInsertRights(GwtCheckInsertRightsRequest req) throws GwtEAuth, GwtServerException {
		CollectionViewRequest request = new CollectionViewRequest();
		request.setParentId(req.getParentId());
		request.setScheme(m_codec.decodeScheme(req.getScheme()));
		request.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
		request.getColumns().add("result");
		request.getArgs().add("queryOperationAccess");
		List arg =  new ArrayList();
		for (String type: req.getFileTypes()) {
			List rec = new ArrayList();
			rec.add(type);
			rec.add(null);
			rec.add("INSERT");
			arg.add(rec);
		}
		request.getArgs().add(arg);
		
		GwtCheckInsertRightsResponse resp = new GwtCheckInsertRightsResponse();
		resp.setCanInsert(new ArrayList<Boolean>());

		LongListResponse rr = _cv(request);
		if (rr.values().size() > 0) {
			for(int i=0; i<rr.values().size(); i++) {
				Integer power = (Integer)rr.values().get(i);
				resp.getCanInsert().add(power > 0);
			}
		}
		return resp;
	}

	/**
	 * Fills the add-members dialog with two lists of up to 200 entries. The first holds active
	 * users, excluding the guest and system users, sorted by name. The second holds the context's
	 * active team members, sorted by manager level descending, then group and name. When a
	 * non-blank search string is given, both lists keep only rows whose name or email contains it
	 * as a word.
	 */
	@Override
	public GwtAddMembersListResponse getAddMembersList(
			GwtAddMembersListRequest req) throws GwtEAuth, GwtServerException {
		GwtAddMembersListResponse response = new GwtAddMembersListResponse();
		GwtCollectionViewRequest request = new GwtCollectionViewRequest();
		request.setScheme(req.getScheme());
		request.setTarget("com.beldevex.server.plugins.kernel.cd.UserList");
		request.setParentId(req.getParentId());
		request.setLimit(200);
		request.getColumns().add("id");
		request.getColumns().add("parent_id");
		request.getColumns().add("name");
		request.getColumns().add("email");
		request.getColumns().add("modified");
		request.getWhere().put("is_active", new GwtNumber(Integer.valueOf(1)));
		ArrayList<GwtVariant> orderBy = new ArrayList<GwtVariant>();
		orderBy.add(new GwtString("name"));
		request.setOrderBy(orderBy);
		GwtInExpr excludeIds = new GwtInExpr();
		excludeIds.setColumnName("id");
		excludeIds.setNot(true);
		excludeIds.setValues(new GwtNumber[2]);
		excludeIds.getValues()[0] = new GwtNumber(new Long(FileConstants.ID_USER_GUEST.longValue()));
		excludeIds.getValues()[1] = new GwtNumber(new Long(FileConstants.ID_USER_SYSTEM.longValue()));
		request.getWhereExprs().add(excludeIds);
		if (req.getSearchString() != null && req.getSearchString().trim().length() > 0) {
			GwtExprContainsWord nameExpr = new GwtExprContainsWord();
			nameExpr.setColumnName("name");
			nameExpr.setValue(req.getSearchString());
					
			GwtExprContainsWord emailExpr = new GwtExprContainsWord();
			emailExpr.setColumnName("email");
			emailExpr.setValue(req.getSearchString());

			GwtExprColumnOr orExpr = new GwtExprColumnOr();
			orExpr.getColExprs().add(nameExpr);
			orExpr.getColExprs().add(emailExpr);
			request.getWhereExprs().add(orExpr);
		}
		response.setAllUsersList(collectionView(request));
		
		request = new GwtCollectionViewRequest();
		request.setScheme(req.getScheme());
		request.setTarget("com.beldevex.server.plugins.kernel.cd.ContextTeamMembers");
		request.setParentId(req.getParentId());
		request.setLimit(200);
		request.getColumns().add("user_id");
		request.getColumns().add("user_name");
		request.getColumns().add("user_email");
		
		// The new-project header is added only in the wizard; its effect is decided by the
		// ContextTeamMembers target.
		if (req.isNewProjectWizard())
			request.getHeaders().put("com.beldevex.server.plugins.kernel.cd.ContextTeamMembers.Headers.newProject","1");
		request.getArgs().add(new GwtNull());
		request.getArgs().add(new GwtNumber(new Integer(1)));
		// Adds a computed file_modified column for each member, derived from user_id.
		GwtFieldFunctionRequest ffRequest = new GwtFieldFunctionRequest();
		ffRequest.setFieldName("user_id");
		ffRequest.setFunctionName("com.beldevex.server.plugins.kernel.ff.FileModified");
		ffRequest.setResultName("file_modified");
		request.getFunctions().add(ffRequest);
		request.getWhere().put("user_is_active", new GwtNumber(new Integer(1)));
		orderBy = new ArrayList<GwtVariant>();
		GwtOrderByDesc orderByManagerDesc = new GwtOrderByDesc();
		orderByManagerDesc.setOrderByField("manager_level");
		orderBy.add(orderByManagerDesc);
		orderBy.add(new GwtString("group_id"));
		orderBy.add(new GwtString("user_name"));
		request.setOrderBy(orderBy);
		if (req.getSearchString() != null && req.getSearchString().trim().length() > 0) {
			GwtExprContainsWord nameExpr = new GwtExprContainsWord();
			nameExpr.setColumnName("user_name");
			nameExpr.setValue(req.getSearchString());
					
			GwtExprContainsWord emailExpr = new GwtExprContainsWord();
			emailExpr.setColumnName("user_email");
			emailExpr.setValue(req.getSearchString());

			GwtExprColumnOr orExpr = new GwtExprColumnOr();
			orExpr.getColExprs().add(nameExpr);
			orExpr.getColExprs().add(emailExpr);
			request.getWhereExprs().add(orExpr);
		}
		response.setMyTeamMembersList(collectionView(request));
		
		return response;
	}

	/**
	 * Lists one page of file names in an icon library folder for any caller with a valid session.
	 * An optional filter keeps names that contain it, ignoring case. The total is the filtered
	 * count. Names follow File.list order, which has no guaranteed sorting.
	 */
	@Override
	public GwtGetIconLibraryResponse getIconLibrary(GwtGetIconLibraryRequest req) throws GwtEAuth, GwtServerException {
		checkSession(req.getScheme());
		GwtGetIconLibraryResponse response = new GwtGetIconLibraryResponse();
		try {
			File baseDir = new File(getServletContext().getRealPath("/"), "icons");
			File libDir = new File(baseDir, req.getLibraryName());
			// only folders inside the icons folder may be listed
			if (!libDir.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
				throw new GwtServerException("Library not found: " + req.getLibraryName());
			final String filter = req.getFilter() != null ? req.getFilter().toLowerCase() : null;
			String names[] = libDir.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					if (filter != null)
						return name.toLowerCase().contains(filter);
					else
						return true;
				}
			});
			response.setTotalVaules(names.length);
			ArrayList<String> pageNames = new ArrayList<String>();
			// Positions outside the name array are skipped, so a page past the end is short or
			// empty. Example: 12 names with offset 10 and count 5 return names 10 and 11.
			for(int i = req.getOffset(); i < req.getOffset() + req.getCount(); i++) {
				if (i >= 0 && i < names.length)
					pageNames.add(names[i]);
			}
			String res[] = new String[pageNames.size()];
			for(int i=0; i<pageNames.size(); i++)
				res[i] = pageNames.get(i);
			response.setValues(res);
			return response;
		} catch (Throwable e) {
			m_logger.error(e);
			throw new GwtServerException(e);
		}
	}

	@Override
	public GwtGetIconLibrariesResponse getIconLibraries(GwtGetIconLibrariesRequest req) throws GwtEAuth, GwtServerException {
		checkSession(req.getScheme());
		GwtGetIconLibrariesResponse response = new GwtGetIconLibrariesResponse();
		try {
			File baseDir = new File(getServletContext().getRealPath("/"), "icons");
			for(String libName: baseDir.list()) {
				File libDir = new File(baseDir, libName);
				if (libDir.isDirectory())
					response.getLibs().put(libName, new Integer(libDir.list().length));
			}

			return response;
		} catch (Throwable e) {
			m_logger.error(e);
			throw new GwtServerException(e);
		}
	}

	/**
	 * Reads one icon from a library folder, Base64-encodes it, and adds it as an icon named after
	 * the icon file to the given workflow package file. The encoded data is also returned to the
	 * client. The path is checked only after library and icon names are joined, so the rule
	 * applies to the final file. Any failure is logged and wrapped in a GwtServerException.
	 */
	@Override
	public GwtAddIconFromLibResponse addIconFromLib(GwtAddIconFromLibRequest req) throws GwtEAuth, GwtServerException {
		GwtAddIconFromLibResponse response = new GwtAddIconFromLibResponse();
		try {
			File baseDir = new File(getServletContext().getRealPath("/"), "icons");
			File libDir = new File(baseDir, req.getLibraryName());
			File iconFile = new File(libDir, req.getIconName());
			// only files inside the icons folder may be read
			if (!iconFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
				throw new GwtServerException("Icon not found: " + req.getIconName());
			String iconData = Base64.encodeFromFile(iconFile.getAbsolutePath());
			AuthScheme scheme = m_codec.decodeScheme(req.getScheme());
			RequestUtils.addWorkflowPkgIcon(getThreadLocalRequest(), getServletContext(), scheme, req.getPackageFileId(), req.getIconName(), iconData);
			response.setData(iconData);
			return response;
		} catch (Throwable e) {
			m_logger.error(e);
			throw new GwtServerException(e);
		}
	}


}
