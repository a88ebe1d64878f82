/*
 * Builds collection-view requests against the server and turns their responses into trees of
 * FileNode objects: children read by parent id, a single node looked up by id, the current user's
 * projects, and a depth-first copy of a subtree. Batch readers queue one request per tree type for
 * each node, in an active block and optionally an inactive block. They then pull the batch
 * responses from one iterator in exactly that order, so the request-building helpers and the
 * response-processing helpers must stay aligned. Children are appended to each parent's child list
 * and also to a flat list that drives the next level. Depth is bounded by a level count, by a
 * millisecond budget, or only by leaves, and no state is kept between calls apart from the static
 * logger.
 */
package com.beldevex.services.server.gwt;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.files.FileConstants;
import com.beldevex.files.FileDescriptor;
import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.CollectionViewBatchRequestHandler;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewBatchRequest;
import com.beldevex.server.soap.CollectionViewBatchResponse;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.services.util.FileCounter;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class NodesReader {

    /**
     * Maximum execution time in milliseconds (100000 ms, i.e. 100 seconds) for batches that must
     * not be cut short: the whole of getNode and the first level of the budgeted readNodes.
     */
    private static final int NO_REQUEST_TIMEOUT = 100000;
    private static Logger m_logger = Logger.getLogger(NodesReader.class);
    /**
     * Builds, but does not run, a request for the children of one type under parentId. It reads a
     * fixed column set that processBatchType depends on, ordered by status, then ordno, then name.
     * Any column it reads must be listed here.
     */
    public static CollectionViewRequest createFileNodeRequest(HttpServletRequest httpRequest,Long parentId, String type, AuthScheme authScheme, boolean inActive) {
        final CollectionViewRequest request = new CollectionViewRequest();
        request.setScheme(authScheme);
        request.setTarget(type);
        request.setParentId(parentId);
        request.getColumns().add("name");
        request.getColumns().add("id");
        request.getColumns().add("key_upper");
        request.getColumns().add("created");
        request.getColumns().add("modified");
        request.getColumns().add("ordno");
        request.getColumns().add("is_active");
        request.getColumns().add("secret_level");
        request.getColumns().add("status");
        request.getColumns().add("start_datetime");
        request.getColumns().add("due_datetime");
        request.getColumns().add("default_view_name");
        request.getColumns().add("default_issue_subtype_id");
        request.getColumns().add("show_dashboard");
        request.getOrderBy().add("status");
        request.getOrderBy().add("ordno");
        request.getOrderBy().add("name");
        // Only the inactive variant adds an is_active filter (value 0); the active variant adds no
        // is_active condition in this method.
        if (inActive) {
            request.getWhere().put("is_active", new Integer(0));
        }
        // Language-related arguments are added by RequestUtils for this type, after the columns
        // and filters are set.
        RequestUtils.addLangArguments(httpRequest, request, type);

        return request;

    }

    /**
     * Appends one request per entry of FileDescriptor.COMMON_TREE_TYPES, in array order, for a
     * single parent. processBatchNodeResponses later consumes responses in that same order, so the
     * two loops must walk the same array.
     */
    private static void addFileBatchRequest(HttpServletRequest httpRequest, CollectionViewBatchRequest batchRequests, Long parentId, boolean inActive, AuthScheme authScheme) {

        final String[] types = FileDescriptor.COMMON_TREE_TYPES;
        for (int i = 0; i < types.length; i++) {
            final String type = types[i];
            final CollectionViewRequest request = createFileNodeRequest(httpRequest,parentId, type, authScheme, inActive);
            batchRequests.getRequests().add(request);
        }
    }

    /**
     * For each node in list order, appends a full block of type requests. For example, 3 nodes
     * with 4 types give 12 requests, with node 0's block first. processBatchResponses relies on
     * this layout.
     */
    private static void addBatchRequests(HttpServletRequest httpRequest, CollectionViewBatchRequest batchRequests, ArrayList<FileNode> nodes, boolean inActive, AuthScheme authScheme) {
        for(int i = 0; i < nodes.size(); ++i) {
            Long parentId = nodes.get(i).getDescriptor().getId();
            addFileBatchRequest(httpRequest, batchRequests, parentId, inActive, authScheme);
        }
    }

    /**
     * Turns every row of one type's response into a child FileNode. It returns true when at least
     * one row was read, which is how the caller decides whether a node is empty.
     */
    private static boolean processBatchType(LongListResponse response, FileNode parentNode, String type, boolean inActive, ArrayList<FileNode> childNodes) {
        Long parentId = parentNode.getDescriptor().getId();
        final LongListDataRecordSet dataRecordSet = new LongListDataRecordSet(response);
        boolean empty = true;
        // Each iteration must call next() at the end, or the loop never reaches EOF.
        while (!dataRecordSet.isEof()) {
            final Long id = new Long(dataRecordSet.fieldByName("id").getAsLong());
            final String name = dataRecordSet.fieldByName("name").getAsString();
            final String key = dataRecordSet.fieldByName("key_upper").getAsString();
            final long created = dataRecordSet.fieldByName("created").getAsLong();
            final long modified = dataRecordSet.fieldByName("modified").getAsLong();
            final int ordNo = dataRecordSet.fieldByName("ordno").getAsInt();
            final int secretLevel = dataRecordSet.fieldByName("secret_level").getAsInt();
            // default_view_name stays null when the column is null, so the descriptor gets an
            // explicit null rather than a leftover value.
            String defaultIssueSchema = null;
            if (!dataRecordSet.fieldByName("default_view_name").isNull())
                defaultIssueSchema = dataRecordSet.fieldByName("default_view_name").getAsString();
            final int status = dataRecordSet.fieldByName("status").getAsInt();

            // The new descriptor is built from the parent's descriptor, so it is created in the
            // context of its parent node.
            final FileDescriptor descr = FileDescriptor.createDescriptor(parentNode.getDescriptor(), id, name, created, modified, ordNo, parentId, type, secretLevel, status);
            // The active flag comes from which request block produced the row, not from the
            // is_active column.
            descr.setActive(!inActive);
            descr.setKey(key);
            descr.setDefaultIssuesConfigName(defaultIssueSchema);

            // show_dashboard is only set when present, so the descriptor keeps its own default
            // otherwise.
            if(!dataRecordSet.fieldByName("show_dashboard").isNull())
                descr.setShowDashboard(dataRecordSet.fieldByName("show_dashboard").getAsInt());

            // The date columns are checked with isUnknown rather than isNull, unlike the other
            // optional columns above.
            if (!dataRecordSet.fieldByName("due_datetime").isUnknown())
                descr.setDueDateTime(dataRecordSet.fieldByName("due_datetime").getAsLong());
            if (!dataRecordSet.fieldByName("start_datetime").isUnknown())
                descr.setStartDateTime(dataRecordSet.fieldByName("start_datetime").getAsLong());

            final FileNode childFileNode = new FileNode();
            childFileNode.setDescriptor(descr);
            // childNodes may be null (getNode passes null). In that case children go only to the
            // parent's list and nothing is collected for a next level.
            if (childNodes!=null)
                childNodes.add(childFileNode);
            parentNode.getChildNodes().add(childFileNode);

            dataRecordSet.next();
            empty = false;
        }
        return !empty;
    }

    /**
     * Consumes exactly COMMON_TREE_TYPES.length responses from the shared iterator for one parent.
     * The parent is marked empty only when every response in this call was non-null and returned
     * no rows.
     */
    private static void processBatchNodeResponses(Iterator<LongListResponse> responsesIterator, FileNode parentNode, boolean inActive, ArrayList<FileNode> childNodes) {
        boolean empty = true;
        final String[] types = FileDescriptor.COMMON_TREE_TYPES;
        for (int i = 0; i < types.length; i++) {
            final String type = types[i];
            // next() is called unconditionally. If the batch returned fewer responses than were
            // requested, the iterator throws NoSuchElementException here.
            final LongListResponse response = responsesIterator.next();
            // A null response clears every child gathered for this parent so far, including
            // earlier types and an earlier pass. It also counts as not empty, so the node is not
            // flagged empty.
            if (response == null) {
                empty = false;
                parentNode.getChildNodes().clear();
            }else{
                boolean hasChildren  = processBatchType(response, parentNode, type, inActive, childNodes);
                if (hasChildren)
                    empty = false;
            }
        }

        // Example with two types where both responses have zero rows: empty stays true and the
        // node is marked empty. If one response is null or has rows, the flag is left untouched.
        if (empty)
            parentNode.setEmpty(true);
    }

    /**
     * Walks the nodes in the same order addBatchRequests used. Each node takes its block of
     * responses from the shared iterator, so the node list must be identical to the one used when
     * building the batch.
     */
    private static void processBatchResponses(Iterator<LongListResponse> responsesIterator, ArrayList<FileNode> nodes, boolean inActive, ArrayList<FileNode> childNodes) {
        for(int i = 0; i < nodes.size(); ++i) {
            final FileNode fileNode = nodes.get(i);
            processBatchNodeResponses(responsesIterator, fileNode, inActive, childNodes);
        }
    }

    /**
     * Asks the CDPublicInfo target, with the argument getNNSubscribed, for a single result column.
     * It answers true only when the first row exists, the value is not null, and the value equals
     * 1.
     */
    public static boolean isSubscribed(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, Long projectId) throws GwtEAuth, GwtServerException {
    	CollectionViewRequest request = new CollectionViewRequest();
        request.setScheme(authScheme);
        request.setParentId(projectId);
        request.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
        request.getArgs().add("getNNSubscribed");
        request.getColumns().add("result");
        
        CollectionViewRequestHandler requestHandler = new CollectionViewRequestHandler();
        
        try {
			// The trailing false is an extra flag of executeOperation that the other calls in this
			// class leave out.
			LongListResponse response = (LongListResponse) ServerInstance.executeOperation(httpRequest, servletContext, requestHandler, request, false);
            LongListDataRecordSet responseSet = new LongListDataRecordSet(response);
            // An empty response, a null result, or any value other than 1 (for example 0 or 2) all
            // fall through to false.
            if(!responseSet.isEof())
            	if(!responseSet.fieldByName("result").isNull())
            		if (responseSet.fieldByName("result").getAsInt() == 1)
            			return true;
            return false;
		} catch (GwtServerException e) {
			return false;
		}
    }
    
    /**
     * Lists the signed-in user's active projects as descriptors. When projectIds is given, the
     * list is limited to those ids and left unordered; when it is null, the list is ordered by
     * project name. Any auth scheme other than SessionAuthScheme yields an empty list without
     * contacting the server.
     */
    public static List<FileDescriptor> readMyProjectsById(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, List<Long> projectIds) throws GwtEAuth, GwtServerException {
       	ArrayList<FileDescriptor> projects = new ArrayList<FileDescriptor>();        
       	final CollectionViewRequest request = new CollectionViewRequest();
        
        // The user id is resolved from the session, so only session-based authentication can
        // identify "my" projects.
        if(authScheme instanceof SessionAuthScheme) {
            final SessionAuthScheme sessionAuthScheme = (SessionAuthScheme)authScheme;
            final Long userId = ServerInstance.getUserId(servletContext, sessionAuthScheme.getSession());
            
            request.setScheme(authScheme);
            request.setParentId(userId);
            request.setTarget("com.beldevex.server.plugins.kernel.cd.MyProjects");
            request.getColumns().add("project_id");
            request.getColumns().add("project_name");
            request.getColumns().add("parent_project_id");
            request.getColumns().add("project_file_type_id");
            request.getColumns().add("key_upper");
            request.getColumns().add("status");
            request.getColumns().add("default_view_name");
            request.getColumns().add("show_dashboard");
            
            // Only rows with is_active equal to 1 are requested.
            request.getWhere().put("is_active", new Integer(1));
            
            // An IN expression on project_id restricts the result to the given ids; ordering is
            // only requested in the unfiltered case.
            if (projectIds != null) {
	            final WhereExpr.ExprIn expr = new WhereExpr.ExprIn();
	            expr.setColumnName("project_id");
	            expr.setVals(projectIds.toArray());
	            
	            request.getWhereExprs().add(expr);
            } else {
            	request.getOrderBy().add("project_name");
            }
            
            // The FileKey field function maps project_file_type_id to a result column named
            // filetype, which is read below as the descriptor type.
            final FieldFunctionRequest ff = new FieldFunctionRequest();
            ff.setFieldName("project_file_type_id");
            ff.setFunctionName("com.beldevex.server.plugins.kernel.ff.FileKey");
            ff.setResultName("filetype");

            request.getFunctions().add(ff);
            
            final LongListResponse response = (LongListResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewRequestHandler(), request);
        
        	final LongListDataRecordSet dataRecordSet = new LongListDataRecordSet(response);
        	while(!dataRecordSet.isEof()) {
        		final Long parentId = dataRecordSet.fieldByName("parent_project_id").getAsLong();
                final Long projectId = dataRecordSet.fieldByName("project_id").getAsLong();
        		final String name = dataRecordSet.fieldByName("project_name").getAsString();
        		final String type = dataRecordSet.fieldByName("filetype").getAsString();
        		final String key = dataRecordSet.fieldByName("key_upper").getAsString();
        		String defaultIssueSchema = null;
        		final int status = dataRecordSet.fieldByName("status").getAsInt();
        		
        		if (!dataRecordSet.fieldByName("default_view_name").isNull())
        			defaultIssueSchema = dataRecordSet.fieldByName("default_view_name").getAsString();
        		
        		
        		// This descriptor uses the short createDescriptor overload. Timestamps, order
        		// number and secret level are not read for projects.
        		final FileDescriptor descr = FileDescriptor.createDescriptor(parentId, projectId, name, type);
        		descr.setKey(key);
        		descr.setStatus(status);
        		descr.setDefaultIssuesConfigName(defaultIssueSchema);
        		
	            if(!dataRecordSet.fieldByName("show_dashboard").isNull())
	                descr.setShowDashboard(dataRecordSet.fieldByName("show_dashboard").getAsInt());

        		projects.add(descr);
        		dataRecordSet.next();
        	}        	
        }
        
        // Never null: callers get an empty list when nothing matched or the scheme was not
        // session-based.
        return projects;
    }
    
    /**
     * Treats id as a project id and returns its descriptor only when exactly one matching active
     * project of the current user is found. Zero matches or more than one both give null.
     */
    private static FileDescriptor isMyProject(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, Long id) throws GwtEAuth, GwtServerException {
    	ArrayList<Long> ids = new ArrayList<Long>();
    	ids.add(id);
    	
    	List<FileDescriptor> descriptors = readMyProjectsById(httpRequest, servletContext, authScheme, ids);

        if (descriptors.size() == 1)
        	return descriptors.get(0);
        else
        	return null;
    }
    
	/**
	 * Resolves an id to a descriptor in two stages: first as a file section, then as the current
	 * user's project. It returns null when neither stage matches.
	 */
	private static FileDescriptor getDescriptor(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, Long id) throws GwtServerException, GwtEAuth {
		// 1. try to get file section info
        final CollectionViewRequest request = new CollectionViewRequest();
        
        request.setScheme(authScheme);
        request.getColumns().add("parent_id");
        request.getColumns().add("filetype");
        request.getColumns().add("is_active");
        request.getColumns().add("project_id");
        
        request.setTarget("com.beldevex.server.plugins.kernel.cd.FileSection");
        request.setParentId(id);
        
        final LongListResponse filesectionResponse = (LongListResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewRequestHandler(), request);
        final LongListDataRecordSet filesectionRecordSet = new LongListDataRecordSet(filesectionResponse);

        // The FileSection lookup supplies the type, parent, active flag and project. These are
        // needed to address the item request at the right target and parent.
        if(!filesectionRecordSet.isEof()) { // its a file section
        	final String type = filesectionRecordSet.fieldByName("filetype").getAsString();
        	final Long parentId = filesectionRecordSet.fieldByName("parent_id").getAsLong();
        	// Any non-zero is_active value counts as active, and this flag comes from the section
        	// row rather than the item row.
        	final boolean active = (filesectionRecordSet.fieldByName("is_active").getAsInt() != 0);
        	final Long projectId = filesectionRecordSet.fieldByName("project_id").getAsLong();
        	
            final CollectionViewRequest itemRequest = new CollectionViewRequest();
            itemRequest.setScheme(authScheme);
            
        	itemRequest.getColumns().add("id");
            itemRequest.getColumns().add("name");
            itemRequest.getColumns().add("key_upper");
            itemRequest.getColumns().add("created");
            itemRequest.getColumns().add("modified");
            itemRequest.getColumns().add("ordno");
            itemRequest.getColumns().add("is_active");
            itemRequest.getColumns().add("secret_level");
            itemRequest.getColumns().add("status");
            itemRequest.getColumns().add("start_datetime");
            itemRequest.getColumns().add("due_datetime");
            itemRequest.getColumns().add("default_view_name");
            itemRequest.getColumns().add("default_issue_subtype_id");
            itemRequest.getColumns().add("creator");
            itemRequest.getColumns().add("show_dashboard");

            itemRequest.getFunctions().add(RequestUtils.makeffName("creator", "creator_name"));
            itemRequest.getFunctions().add(RequestUtils.makeffName("modifier", "modifier_name"));
        	
        	itemRequest.setTarget(type);
        	itemRequest.setParentId(parentId);
        	// The item is selected by id under the section's parent. is_active is given the value
        	// 2 here, unlike the 0 and 1 used elsewhere in this class.
        	itemRequest.getWhere().put("id", id);
        	itemRequest.getWhere().put("is_active", 2);
        	
        	final LongListResponse response = (LongListResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewRequestHandler(), itemRequest);
        	
        	final LongListDataRecordSet dataRecordSet = new LongListDataRecordSet(response);
        	if (!dataRecordSet.isEof()) {
        		final String name = dataRecordSet.fieldByName("name").getAsString();
        		// Unlike processBatchType, the descriptor here also carries the project id, the
        		// creator id, and the creator and modifier names from the two field functions.
        		final FileDescriptor descr = FileDescriptor.createDescriptor(parentId, id, name, type);
        		descr.setProjectId(projectId);
        		descr.setActive(active);
        		descr.setCreated(dataRecordSet.fieldByName("created").getAsLong());
        		descr.setModified(dataRecordSet.fieldByName("modified").getAsLong());
        		descr.setOrdNo(dataRecordSet.fieldByName("ordno").getAsInt());
        		descr.setSecretLevel(dataRecordSet.fieldByName("secret_level").getAsInt());
        		descr.setStatus(dataRecordSet.fieldByName("status").getAsInt());
        		descr.setCreatorId(dataRecordSet.fieldByName("creator").getAsLong());
        		descr.setCreatedBy(dataRecordSet.fieldByName("creator_name").getAsString());
        		descr.setModifiedBy(dataRecordSet.fieldByName("modifier_name").getAsString());
                if (!dataRecordSet.fieldByName("due_datetime").isUnknown())
                    descr.setDueDateTime(dataRecordSet.fieldByName("due_datetime").getAsLong());
                if (!dataRecordSet.fieldByName("start_datetime").isUnknown())
                    descr.setStartDateTime(dataRecordSet.fieldByName("start_datetime").getAsLong());
                final String key = dataRecordSet.fieldByName("key_upper").getAsString();
                descr.setKey(key);
                String defaultIssueSchema = null;
                if (!dataRecordSet.fieldByName("default_view_name").isNull())
                    defaultIssueSchema = dataRecordSet.fieldByName("default_view_name").getAsString();

                if(!dataRecordSet.fieldByName("show_dashboard").isNull())
                    descr.setShowDashboard(dataRecordSet.fieldByName("show_dashboard").getAsInt());

                descr.setDefaultIssuesConfigName(defaultIssueSchema);

				return descr;
            }
        	else{ // try if is it project	
        		// The section exists but its item row was not returned, so the id is tried as a
        		// project instead.
        		return isMyProject(httpRequest, servletContext, authScheme, id);
        	}        		        	
        } 
        else{ // try if is it project	
    		// There is no file section with this id, so the id is tried as a project.
    		return isMyProject(httpRequest, servletContext, authScheme, id);
    	}    
	}
    
    /**
     * Same as the five-argument form with includeInactive set to true, so inactive children are
     * read as well.
     */
    public static FileNode getNode(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, Long id) throws GwtServerException, GwtEAuth {
        return getNode(httpRequest, servletContext, authScheme, id, true);
    }
	
    /**
     * Returns the node for id with one level of children loaded, or null when the id resolves to
     * neither a section item nor a project.
     */
    public static FileNode getNode(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, Long id, boolean includeInactive) throws GwtServerException, GwtEAuth {

        try {
			FileDescriptor descr = getDescriptor(httpRequest, servletContext, authScheme, id);
			if(descr == null)
				return null;
			
			FileNode node = new FileNode();
	    	node.setDescriptor(descr);
	            
	    	final CollectionViewBatchRequest batchRequests = new CollectionViewBatchRequest();
	    	batchRequests.setScheme(authScheme);
	    	
	    	// The active block goes first and the optional inactive block second, both with the
	    	// same id as parent. The two processBatchNodeResponses calls below must follow this
	    	// same order.
	    	NodesReader.addFileBatchRequest(httpRequest, batchRequests, id, false, authScheme);
	    	if (includeInactive)
	    		NodesReader.addFileBatchRequest(httpRequest, batchRequests, id, true, authScheme);
	    	// This single-level read always uses the long fixed timeout rather than a caller
	    	// budget.
	    	batchRequests.setMaxExecutionTimeMs(NO_REQUEST_TIMEOUT);
	        final CollectionViewBatchResponse batchResponse = (CollectionViewBatchResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewBatchRequestHandler(), batchRequests);
	        final Iterator<LongListResponse> responsesIter = batchResponse.getResponses().iterator();

	        // Passing null as childNodes means children are attached to the node only and not
	        // collected for deeper reading.
	        processBatchNodeResponses(responsesIter, node, false, null);
	    	if (includeInactive)
	    		processBatchNodeResponses(responsesIter, node, true, null);
	        
	        return node;
	        
		} catch (Throwable e) {
			m_logger.error(e.getMessage(), e);
			throw ServerInstance.createGwtException(e);
		}

        
    }


	/**
	 * 
	 * @param httpRequest
	 * @param servletContext
	 * @param authScheme
	 * @param rootNode
	 * @param counter - counter for counting nodes
	 * @throws GwtEAuth
	 * @throws GwtServerException
	 */
	public static void readNodesLimited(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme, String[] types, FileNode rootNode, final FileCounter counter) throws GwtEAuth, GwtServerException  {
        // Reads active children of the given types under rootNode and reports their number to the
        // counter. It then recurses depth-first into every child now in rootNode's list, so each
        // node costs one server round trip.
        final CollectionViewBatchRequest batchRequests = new CollectionViewBatchRequest();
        batchRequests.setScheme(authScheme);
        // One request per entry of the caller's types array is added in order, and the loop below
        // consumes the responses in the same order. No execution time limit is set on this batch.
        for(String type : types){
        	CollectionViewRequest req = NodesReader.createFileNodeRequest(httpRequest, rootNode.getDescriptor().getId(), type, authScheme, false);
        	batchRequests.getRequests().add(req);
        }
        final CollectionViewBatchResponse batchResponse = (CollectionViewBatchResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewBatchRequestHandler(), batchRequests);
        final Iterator<LongListResponse> responsesIter = batchResponse.getResponses().iterator();
        
        ArrayList<FileNode> fileNodes = new ArrayList<FileNode>();
        for(int i = 0; i < types.length; ++ i){
        	processBatchType(responsesIter.next(), rootNode, types[i], false, fileNodes);
        }
        // The counter receives only the number of children found under this node in this call. For
        // example, 3 children here and 2 under each of them give calls of 3, 2 and 2 (plus any
        // further levels), visited depth-first.
        counter.count(fileNodes.size());
        // The loop covers all of rootNode's children, including any it already held before this
        // call, not just the ones just read.
        for(FileNode n : (List<FileNode>) (List) rootNode.getChildNodes()){
        	readNodesLimited(httpRequest, servletContext, authScheme, types, n, counter);
        }		
	}
	
	
	/**
	 * Copy node to another node
	 * @param httpRequest
	 * @param servletContext
	 * @param authScheme
	 * @param columns - copied columns 
	 * @param nodeToCopy
	 * @param newParentId
	 * @param newName - new name of the copied node, or null to keep the name
	 * @throws GwtEAuth
	 * @throws GwtServerException
	 */
	public static void copyNode(HttpServletRequest httpRequest,ServletContext servletContext, AuthScheme authScheme,
				String[] columns, FileNode nodeToCopy, Long newParentId, String newName) throws GwtEAuth, GwtServerException {
        // Reads the node's own row with the given columns under its parent, then issues a create
        // operation under newParentId with those values. It then copies each child the same way
        // beneath the newly created id.
        final CollectionViewRequest request = new CollectionViewRequest();
        request.setScheme(authScheme);

        for(String column : columns){
        	request.getColumns().add(column);
        }
        // Attachments also need their binary content, which is requested as one extra column after
        // the caller's columns.
        if("com.beldevex.server.plugins.kernel.files.FTAttachment".equals(nodeToCopy.getDescriptor().getType())){
        	request.getColumns().add("attachment_data");
        }

        // The row is addressed through setParentOf and the node's id, with the node's type as the
        // target and its id in the where clause.
        request.setParentOf(nodeToCopy.getDescriptor().getId());
        request.setTarget(nodeToCopy.getDescriptor().getType());
        request.getWhere().put("id", nodeToCopy.getDescriptor().getId());

        final LongListResponse response = (LongListResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewRequestHandler(), request);
        
        ModificationRequest modificationRequest = new ModificationRequest();
        modificationRequest.setScheme(authScheme);
        modificationRequest.setParentId(newParentId);
        // create node
        if(response.values().size()>0){
	        // Only the single operation gets the client id new:1. The server's idMap reports the
	        // real id under that key, and the child copies read it from there.
	        Operation operation = new Operation();
	        
	        ClientId id = new ClientId();
	        id.setClientId("new:1");
	        operation.setId(id);
	        
	        operation.setTarget(nodeToCopy.getDescriptor().getType());
	        for(int i=0;i<columns.length;i++){
	        	// An active field is copied only when the node's type is active content; all other
	        	// columns are copied unconditionally.
	        	if(!FileConstants.isActiveField(columns[i]) || FileConstants.isActiveContent(nodeToCopy.getDescriptor().getType())){	        		
		        	// values() is indexed by column position. Value i belongs to columns[i], which
		        	// assumes one row and the same column order as requested.
		        	Object value = response.values().get(i);
		        	if(value instanceof CLOBValue){
		        		CLOBValue clob = (CLOBValue)value;
		        		// XML CLOB content is deserialized to a TicketDef and re-rendered by
		        		// DOM2WikiConverter, so the copy is stored as text/tfwiki text instead of
		        		// XML.
		        		if("text/xml".equals(clob.getMimeType())){
			        		WikiDOMDeserializer deserializer = new WikiDOMDeserializer();
			        		DOM2WikiConverter converter = new DOM2WikiConverter(1);
			        		TicketDef ticket = deserializer.deserialize(clob.getValue());
			        		String textBody = converter.convert(ticket);
			        		
				            value = new CLOBValue("text/tfwiki", textBody);
		        		}		        		
		        	}
		        	
		        	operation.getProps().put(columns[i], value);
	        	}
	        }
	        // attachment_data was appended after the caller's columns, so its value sits at index
	        // columns.length.
	        if("com.beldevex.server.plugins.kernel.files.FTAttachment".equals(nodeToCopy.getDescriptor().getType())){
	        	operation.getProps().put("attachment_data", response.values().get(columns.length));
	        }
	        modificationRequest.getOps().add(operation);
        }
        // rename if needed
        if(newName!=null){
        	// The rename goes into the create operation when there is one, so the copy is created
        	// with newName.
        	Operation operation;
        	if(modificationRequest.getOps().size()>0){
        		operation = (Operation) modificationRequest.getOps().get(0);
        	}else{
        		// When no row was read, the rename is sent as a separate operation with neither an
        		// id nor a target set.
        		operation = new Operation();
        		modificationRequest.getOps().add(operation);
        	}
        	operation.getProps().put("name", newName);
        }
        
        // execute
        m_logger.debug("> copy id:"+nodeToCopy.getDescriptor().getId()+", "+
        		nodeToCopy.getDescriptor().getType()+", "+"["+Arrays.toString(columns)+"] to "+newParentId);
        
        // The modification request is sent even when it holds no operations.
        ModificationResponse modificationResponse = (ModificationResponse)ServerInstance.executeOperation(httpRequest, servletContext, new ModificationRequestHandler(), modificationRequest);

        m_logger.debug("< copy id:"+nodeToCopy.getDescriptor().getId()+", "+
        		nodeToCopy.getDescriptor().getType()+", "+"["+Arrays.toString(columns)+"] to "+newParentId);
		// recursively copy child nodes
        for(FileNode childNode : (List<FileNode>) (List) nodeToCopy.getChildNodes()){
        	// Children keep their own names (null newName) and are placed under the id the server
        	// assigned to new:1. Each child triggers its own read and modification requests.
        	copyNode(httpRequest,servletContext,authScheme,columns,childNode,(Long) modificationResponse.getIdMap().get("new:1"),null);
        }
	}

	/**
	 * Reads children level by level, where l is the number of levels to read. For example, l = 2
	 * reads the children of curNodes, decrements to 1, and reads their children once more. The
	 * function always reads at least one level, even when l starts at 0 or below.
	 */
	public static void readNodes(HttpServletRequest httpRequest,ServletContext servletContext, long l, AuthScheme authScheme, ArrayList<FileNode> curNodes, boolean all) throws GwtServerException, GwtEAuth  { 
    	final ArrayList<FileNode> childNodes = new ArrayList<FileNode>();
        final CollectionViewBatchRequest batchRequests = new CollectionViewBatchRequest();
        // The batch holds the active blocks for all nodes and then the inactive blocks for all
        // nodes. The processing calls below walk the node list twice in the same order.
        NodesReader.addBatchRequests(httpRequest, batchRequests, curNodes, false, authScheme);
        // No execution time limit is set on this batch.
        if (all) // all contains inactive nodes
        	NodesReader.addBatchRequests(httpRequest, batchRequests, curNodes, true, authScheme);
        batchRequests.setScheme(authScheme);
        final CollectionViewBatchResponse batchResponse = (CollectionViewBatchResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewBatchRequestHandler(), batchRequests);
        final Iterator<LongListResponse> responsesIter = batchResponse.getResponses().iterator();

        NodesReader.processBatchResponses(responsesIter, curNodes, false, childNodes);
    	if (all) // all contains inactive nodes
    		NodesReader.processBatchResponses(responsesIter, curNodes, true, childNodes);
        
        // childNodes holds every child found at this level, from both passes, and becomes curNodes
        // for the next level.
        l--;    
        
        // Recursion ends when the level count runs out or no node at this level has children.
        if(l > 0 && childNodes.size() > 0)
        	readNodes(httpRequest,servletContext, l, authScheme, childNodes, all);
	}
	
	/**
	 * reads nodes, budget - approximate execution time of the method in
	 * milliseconds
	 * @param httpRequest
	 * @param servletContext
	 * @param budget
	 * @param authScheme
	 * @param curNodes
	 * @param all
	 * @throws GwtServerException
	 * @throws GwtEAuth
	 */
    public static void readNodes(HttpServletRequest httpRequest,ServletContext servletContext, long budget, AuthScheme authScheme, ArrayList<FileNode> curNodes, boolean all, int level) throws GwtServerException, GwtEAuth  {
    	// The elapsed time is measured from here, so request building, the server call and
    	// processing all count against the budget.
    	final long startTime = System.currentTimeMillis();    	
    	final ArrayList<FileNode> childNodes = new ArrayList<FileNode>();
        final CollectionViewBatchRequest batchRequests = new CollectionViewBatchRequest();
        NodesReader.addBatchRequests(httpRequest, batchRequests, curNodes, false, authScheme);
        if (all) // all contains inactive nodes
        	NodesReader.addBatchRequests(httpRequest, batchRequests, curNodes, true, authScheme);
        // Deeper levels pass the remaining budget to the server as their maximum execution time.
        // Level 0 ignores the budget and uses the long fixed timeout, so the top level can overrun
        // it.
        if (level > 0){
        	batchRequests.setMaxExecutionTimeMs(budget);
        }else{ //always try to get level 0 with big timeout
        	batchRequests.setMaxExecutionTimeMs(NO_REQUEST_TIMEOUT);
        }
        batchRequests.setScheme(authScheme);
        final CollectionViewBatchResponse batchResponse = (CollectionViewBatchResponse)ServerInstance.executeOperation(httpRequest, servletContext, new CollectionViewBatchRequestHandler(), batchRequests);
        final Iterator<LongListResponse> responsesIter = batchResponse.getResponses().iterator();

        NodesReader.processBatchResponses(responsesIter, curNodes, false, childNodes);
    	if (all) // all contains inactive nodes
    		NodesReader.processBatchResponses(responsesIter, curNodes, true, childNodes);
        
    	// Example: budget 500 with this level taking 320 ms leaves 180 ms for the next level. If
    	// that level takes 200 ms, newBudget becomes -20 and reading stops.
    	final long newBudget = budget - (System.currentTimeMillis() - startTime);
        // Reading continues one level deeper only while some time is left and this level produced
        // children.
        if(newBudget > 0 && childNodes.size() > 0){
        	String traceMessage = "Left: "+String.valueOf(newBudget);
        	m_logger.trace("-> "+traceMessage);
        	readNodes(httpRequest,servletContext, newBudget, authScheme, childNodes, all, level+1);
        	m_logger.trace("<- "+traceMessage);
        }
        
	}
}
