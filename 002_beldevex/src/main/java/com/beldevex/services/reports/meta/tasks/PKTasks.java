/*
 * Publishes task records from a project outline as a report dataset. getMetadata declares the
 * columns with their display keys and types, marks four label columns as virtual, and lists the
 * allowed codes for severity, status and secret level. getData calls getRequest to build a
 * collection view request, runs it through CollectionViewRequestHandler, and turns each returned
 * row into a map from the requested field name to a DataField. getRequest needs a parent id from
 * the request parameters and runs getOutlineMode, a separate lookup on that parent, before the
 * main query is executed. Virtual *_name columns are never fetched: the request asks for the
 * underlying code column instead, and getData converts the code to a label with the *ToDataField
 * helpers.
 */
package com.beldevex.services.reports.meta.tasks;

import com.evtanix.datasets.IPKDataset;
import com.evtanix.datasets.PKDatasetDataRequest;
import com.evtanix.datasets.PKDatasetDataResponse;
import com.beldevex.commands.DataField;
import com.beldevex.commands.LocalizedException;
import com.beldevex.commands.LocalizedStringField;
import com.beldevex.commands.WebClientStringField;
import com.beldevex.document.datasets.ArgumentType;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.reports.meta.PkDatasetHelper;
import com.beldevex.services.util.LongListDataRecordSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The dataset extension that PkTasksPlugin registers under PKEPDatasets; the framework reaches it
 * through getMetadata and getData.
 */
public class PKTasks implements IPKDataset {

	/**
	 * EXT_CLASSNAME is stored in the metadata as the extension class name. EXT_PACKAGE is passed
	 * with every LocalizedStringField key, so labels are resolved in the context of this package.
	 */
	public final String EXT_CLASSNAME = PKTasks.class.getName();
	public final String EXT_PACKAGE = PKTasks.class.getPackage().getName();
	/**
	 * A new DatasetMetadata is built on every call. getRequest calls this once for parameter
	 * mapping and again for each requested field during validation, so one query rebuilds it
	 * several times.
	 */
	@Override
	public DatasetMetadata getMetadata(){
        DatasetMetadata meta = new DatasetMetadata();
        
        meta.setName("com.beldevex.document.datasets.meta.Tasks");
        meta.setExtentionClassName(EXT_CLASSNAME);
        meta.setDisplayNameKey("dataset.name");

        // Each create call takes the field name, storage type, argument type and display key.
        // Display keys do not always follow the field name, for example severity uses col.priority
        // and follow_up_id uses col.resp_id.
        meta.addFieldMeta(FieldMetadata.create("id", FieldDataType.LONG, ArgumentType.NUMBER, "col.id"));
        meta.addFieldMeta(FieldMetadata.create("parent_id", FieldDataType.LONG, ArgumentType.NUMBER, "col.parent_id"));
		meta.addFieldMeta(FieldMetadata.create("filetype", FieldDataType.STRING, ArgumentType.FILETYPE, "col.filetype"));
        meta.addFieldMeta(FieldMetadata.create("filetype_name", FieldDataType.STRING, ArgumentType.STRING, "col.filetype_name"));
        meta.addFieldMeta(FieldMetadata.create("name", FieldDataType.STRING, ArgumentType.STRING, "col.name"));
        meta.addFieldMeta(FieldMetadata.create("path", FieldDataType.STRING, ArgumentType.STRING, "col.path"));
        meta.addFieldMeta(FieldMetadata.create("severity", FieldDataType.INTEGER, ArgumentType.PRIORITY, "col.priority"));
        meta.addFieldMeta(FieldMetadata.create("severity_name", FieldDataType.STRING, ArgumentType.STRING, "col.priority_name"));
        meta.addFieldMeta(FieldMetadata.create("created", FieldDataType.DATE, ArgumentType.DATE, "col.created"));
        meta.addFieldMeta(FieldMetadata.create("modified", FieldDataType.DATE, ArgumentType.DATE, "col.modified"));
        meta.addFieldMeta(FieldMetadata.create("creator", FieldDataType.LONG, ArgumentType.NUMBER, "col.creator_id"));
        meta.addFieldMeta(FieldMetadata.create("creator_name", FieldDataType.STRING, ArgumentType.STRING, "col.creator_name"));
        meta.addFieldMeta(FieldMetadata.create("modifier", FieldDataType.LONG, ArgumentType.NUMBER, "col.modifier_id"));
        meta.addFieldMeta(FieldMetadata.create("modifier_name", FieldDataType.STRING, ArgumentType.STRING, "col.modifier_name"));
        meta.addFieldMeta(FieldMetadata.create("ordno", FieldDataType.INTEGER, ArgumentType.NUMBER, "col.ordno"));
        meta.addFieldMeta(FieldMetadata.create("is_active", FieldDataType.INTEGER, ArgumentType.NUMBER, "col.is_active"));
        meta.addFieldMeta(FieldMetadata.create("is_topmost_task", FieldDataType.INTEGER, ArgumentType.NUMBER, "col.is_topmost_task"));
        meta.addFieldMeta(FieldMetadata.create("status", FieldDataType.INTEGER, ArgumentType.STATE, "col.state"));
        meta.addFieldMeta(FieldMetadata.create("status_name", FieldDataType.STRING, ArgumentType.STRING, "col.state_name"));
        meta.addFieldMeta(FieldMetadata.create("secret_level", FieldDataType.INTEGER, ArgumentType.NUMBER, "col.secret_level"));
        meta.addFieldMeta(FieldMetadata.create("secret_level_name", FieldDataType.STRING, ArgumentType.STRING, "col.secret_level_name"));
        meta.addFieldMeta(FieldMetadata.create("result_id", FieldDataType.LONG, ArgumentType.NUMBER, "col.result_id"));
        meta.addFieldMeta(FieldMetadata.create("result_name", FieldDataType.STRING, ArgumentType.STRING, "col.result_name"));
        meta.addFieldMeta(FieldMetadata.create("start_datetime", FieldDataType.DATE, ArgumentType.DATE, "col.start_date"));
        meta.addFieldMeta(FieldMetadata.create("due_datetime", FieldDataType.DATE, ArgumentType.DATE, "col.due_date"));
        meta.addFieldMeta(FieldMetadata.create("close_datetime", FieldDataType.DATE, ArgumentType.DATE, "col.close_date"));
        meta.addFieldMeta(FieldMetadata.create("assignee_id", FieldDataType.LONG, ArgumentType.TEAM_MEMBER, "col.assignee_id"));
        meta.addFieldMeta(FieldMetadata.create("assignee_name", FieldDataType.STRING, ArgumentType.STRING, "col.assignee_name"));
        meta.addFieldMeta(FieldMetadata.create("follow_up_id", FieldDataType.LONG, ArgumentType.TEAM_MEMBER, "col.resp_id"));
        meta.addFieldMeta(FieldMetadata.create("follow_up_name", FieldDataType.STRING, ArgumentType.STRING, "col.resp_name"));
        meta.addFieldMeta(FieldMetadata.create("issue_subtype_id", FieldDataType.LONG, ArgumentType.NUMBER, "col.issue_type_id"));
        meta.addFieldMeta(FieldMetadata.create("issue_subtype_name", FieldDataType.STRING, ArgumentType.STRING, "col.issue_type_name"));
        meta.addFieldMeta(FieldMetadata.create("milestone_id", FieldDataType.LONG, ArgumentType.NUMBER, "col.milestone_id"));
        meta.addFieldMeta(FieldMetadata.create("milestone_name", FieldDataType.STRING, ArgumentType.STRING, "col.milestone_name"));
        meta.addFieldMeta(FieldMetadata.create("wf_status_name", FieldDataType.STRING, ArgumentType.STRING, "col.wf_status_name"));
        meta.addFieldMeta(FieldMetadata.create("actor_state", FieldDataType.INTEGER, ArgumentType.STAGE, "col.actor_state"));

        // These two fields are hidden as obsolete in the UI but remain declared, so requests that
        // name them still pass the unknown-field check in getRequest.
        meta.getFieldMeta("ordno").getFieldUI().setObsolete(true);
        meta.getFieldMeta("actor_state").getFieldUI().setObsolete(true);
        
        // Virtual fields have no backend column. getRequest replaces each one with its code
        // column, and getData computes the label. Other name fields, such as creator_name, are not
        // virtual because the request produces them through name functions.
        meta.getFieldMeta("filetype_name").setVirtual(true);
        meta.getFieldMeta("status_name").setVirtual(true);
        meta.getFieldMeta("secret_level_name").setVirtual(true);
        meta.getFieldMeta("severity_name").setVirtual(true);

        // available value severity
        LinkedHashMap<String, String> availableValues = new LinkedHashMap<String, String>();
        // Keys are the numeric severity codes as strings and must match the cases in
        // severityToDataField. LinkedHashMap keeps insertion order, so the choices are listed from
        // blocker (950) down to low (150).
        availableValues.put(String.valueOf(950), "priority.blocker");
        availableValues.put(String.valueOf(800), "priority.high");
        availableValues.put(String.valueOf(500), "priority.normal");
        availableValues.put(String.valueOf(150), "priority.low");
        meta.getFieldMeta("severity").getFieldUI().setAvailableValues(availableValues);

        // available value state
        LinkedHashMap<String, String> availableValues1 = new LinkedHashMap<String, String>();
        // The codes -1 to 2 correspond to the cases in stateToDataField.
        availableValues1.put(String.valueOf(-1), "state.clear");
        availableValues1.put(String.valueOf(0), "state.running");
        availableValues1.put(String.valueOf(1), "state.suspended");
        availableValues1.put(String.valueOf(2), "state.terminated");
        meta.getFieldMeta("status").getFieldUI().setAvailableValues(availableValues1);

        // available value secret level
        LinkedHashMap<String, String> availableValues2 = new LinkedHashMap<String, String>();
        // Entries keep their insertion order, so confidential (200) is listed before restricted
        // (100). The codes must match the cases in secretLevelToDataField.
        availableValues2.put(String.valueOf(0), "level.unclassified");
        availableValues2.put(String.valueOf(200), "level.confidential");
        availableValues2.put(String.valueOf(100), "level.restricted");
        availableValues2.put(String.valueOf(300), "level.secret");
        availableValues2.put(String.valueOf(400), "level.topsecret");
        meta.getFieldMeta("secret_level").getFieldUI().setAvailableValues(availableValues2);
        
        return meta;
	}

	// "MS" when the parent is a milestone, "P" otherwise
	public String getOutlineMode(PKDatasetDataRequest request, Long parentId) {
		
		// Queries the FileSection view under parentId for the filetype column only, using the
		// caller's auth scheme, as a separate server transaction.
		CollectionViewRequest collViewReq = new CollectionViewRequest(); 
        collViewReq.setScheme(request.getAuthScheme());
        collViewReq.getColumns().add("filetype");
		collViewReq.setTarget("com.beldevex.server.plugins.kernel.cd.FileSection");
	    collViewReq.setParentId(parentId);
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
        // The response is cast to LongListResponse, so a different response type from the handler
        // would throw ClassCastException.
        LongListResponse responce = (LongListResponse) handler.executeTransaction(request.getServer(), collViewReq);
        
        LongListDataRecordSet set = new LongListDataRecordSet(responce);
        
        // Only the first row is inspected. An empty result or a null filetype falls through to the
        // default "P" below.
        if(!set.isEof()) {
        	DataField field = set.fieldByName("filetype");
        	if(field != null && !field.isNull()) {
        		return "com.beldevex.server.plugins.kernel.files.FTMilestone".equals(field.getAsString())?"MS":"P";
        	}
        }
        return "P";
	}

	/**
	 * Assembles the main outline query. The parent id is taken from the request parameters before
	 * anything else, because both the query and getOutlineMode depend on it.
	 */
	private CollectionViewRequest getRequest(PKDatasetDataRequest request) throws LocalizedException {
        
        PkDatasetHelper helper = new PkDatasetHelper(request.getLocale());
        Long parentId  = helper.getParentId(request.getParams(), "errors.NoParentId");

        CollectionViewRequest collViewReq = new CollectionViewRequest(); 
        // The helper copies the caller's parameters onto the request, checked against this
        // dataset's metadata. The scheme, parent and target are set after this call.
        helper.addCollectionViewParams(collViewReq, request.getParams(), getMetadata(), null);
        
        collViewReq.setScheme(request.getAuthScheme());
        collViewReq.setParentId(parentId);

		collViewReq.setTarget("com.beldevex.server.plugins.kernel.cd.CDOutline");
        // These two filters are always added on top of the caller's parameters, so only rows with
        // can_be_assigned = 1 and is_active = 1 are requested.
        collViewReq.getWhere().put("can_be_assigned", new Integer(1));
        collViewReq.getWhere().put("is_active", new Integer(1));
        
        PkDatasetHelper.checkDistinctRequest(request, collViewReq);

        // A distinct-values request raises the row limit to 10000.
        if(request.getDistinctFieldName() != null) {
        	collViewReq.setLimit(10000);
        }
        
        // The arguments are positional: first the outline mode string ("MS" or "P") from
        // getOutlineMode, then the constant 2. Reordering them changes what the server receives.
        collViewReq.getArgs().add(getOutlineMode(request, parentId));
        collViewReq.getArgs().add(new Integer(2));
        
		// getFields returns an untyped list, hence the double cast. Each name must exist in the
		// metadata exactly as given; otherwise the whole request fails with a RuntimeException
		// naming the dataset.
		for(String s : (List<String>) (List) request.getParams().getFields()) {
            if(getMetadata().getFieldMeta(s) == null) {
                throw new RuntimeException("Unknown field <"+s+"> for dataset " + request.getParams().getDatasetName());
            }

            // Names for ids are produced by server-side functions that map an id column to a name
            // column. wf_status_name uses getNameFFLN with wf_status_id, a column that is not
            // itself a declared field.
            if("creator_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("creator", "creator_name"));
            } else if("modifier_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("modifier", "modifier_name"));
            } else if("result_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("result_id", "result_name"));
            } else if("assignee_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("assignee_id", "assignee_name"));
            } else if("follow_up_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("follow_up_id", "follow_up_name"));
            } else if("issue_subtype_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("issue_subtype_id", "issue_subtype_name"));
            } else if("milestone_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFL("milestone_id", "milestone_name"));
            } else if("wf_status_name".equalsIgnoreCase(s)) {
            	collViewReq.getFunctions().add(helper.getNameFFLN("wf_status_id", "wf_status_name"));
            } else if("status_name".equalsIgnoreCase(s)) {
            	// Each virtual label requests its code column instead. For example, fields [id,
            	// severity_name] produce the columns id and severity, and getData later maps
            	// severity to a label.
            	collViewReq.getColumns().add("status");
            } else if("filetype_name".equalsIgnoreCase(s)) {
            	collViewReq.getColumns().add("filetype");
            } else if("severity_name".equalsIgnoreCase(s)) {
            	collViewReq.getColumns().add("severity");
            } else if("secret_level_name".equalsIgnoreCase(s)) {
            	collViewReq.getColumns().add("secret_level");
            } else {
                collViewReq.getColumns().add(s);
            }
        }
        // Each order-by entry is split on whitespace. "severity_name desc" gives ["severity_name",
        // "desc"] and becomes DescField("severity"). Only the second token is checked, and
        // anything other than desc sorts ascending.
        for(int i = 0 ; i < request.getParams().getOrderBy().size(); i++){
        	
            String[] m = ((String) request.getParams().getOrderBy().get(i)).split("\\s");
            
            if(m.length == 1){
                collViewReq.getOrderBy().add(new String(fixOrderByField(m[0])));
            } else {
                if("desc".equalsIgnoreCase(m[1])){
                    CollectionViewRequest.DescField descField = new CollectionViewRequest.DescField(fixOrderByField(m[0]));
                    collViewReq.getOrderBy().add(descField);
                } else {
                    collViewReq.getOrderBy().add(new String(fixOrderByField(m[0])));
                }
            }
        }
		return collViewReq;
    }

	/**
	 * Maps a virtual label field to its code column so that sorting works on the backend. Sorting
	 * by a label therefore sorts by numeric code; for severity_name that is 150, 500, 800, 950,
	 * not alphabetical order. Any other name is returned unchanged.
	 */
	private String fixOrderByField(String m) {
		if("status_name".equalsIgnoreCase(m)) {
			return "status";
		} else if("filetype_name".equalsIgnoreCase(m)) {
			return "filetype";
		} else if("severity_name".equalsIgnoreCase(m)) {
			return "severity";
		} else if("secret_level_name".equalsIgnoreCase(m)) {
			return "secret_level";
		} else {
			return m;
		}
	}
	
    /**
     * Converts a status code to a localized label using the same keys as the status available
     * values. An unlisted code gives a plain "?" string field instead of throwing.
     */
    public DataField stateToDataField(int state) {
        switch (state) {
            case -1:
                return new LocalizedStringField("state.clear", EXT_PACKAGE);
            case 0:
                return new LocalizedStringField("state.running", EXT_PACKAGE);
            case 1:
                return new LocalizedStringField("state.suspended", EXT_PACKAGE);
            case 2:
                return new LocalizedStringField("state.terminated", EXT_PACKAGE);
            default:
                return new DataField("?", DataField.Type.STRING);
        }
    }
    
    /**
     * Converts a secret level code (0, 100, 200, 300 or 400) to a localized label. Any other value
     * gives a "?" field.
     */
    public DataField secretLevelToDataField(int level) {
    	switch (level) {
    	case 0:		return new LocalizedStringField("level.unclassified", EXT_PACKAGE);
    	case 100:	return new LocalizedStringField("level.restricted", EXT_PACKAGE);
    	case 200:	return new LocalizedStringField("level.confidential", EXT_PACKAGE);
    	case 300: 	return new LocalizedStringField("level.secret", EXT_PACKAGE);
    	case 400: 	return new LocalizedStringField("level.topsecret", EXT_PACKAGE);
		default:
			return new DataField("?");
    	}
    }

    /**
     * Converts a severity code to its localized label. For example, 800 gives priority.high and
     * 700 gives "?".
     */
    public DataField severityToDataField(int severity) {
    	switch (severity) {
    	case 150:	return new LocalizedStringField("priority.low", EXT_PACKAGE);	
    	case 500:	return new LocalizedStringField("priority.normal", EXT_PACKAGE);
    	case 800:	return new LocalizedStringField("priority.high", EXT_PACKAGE);
    	case 950:	return new LocalizedStringField("priority.blocker", EXT_PACKAGE);
		default:
			return new DataField("?");
    	}
    }
    
    /**
     * Maps a fully qualified file type name to a WebClientStringField key. Most keys are the type
     * name without the FT prefix, except FTGroupMembership gives Memberships, FTIssueSubtype gives
     * IssueType and FTIssues gives IssuesFolder. Unlisted or null types give "?".
     */
    public DataField fileTypeToDataField(String fileType) {

    	if("com.beldevex.server.plugins.kernel.files.FTUser".equals(fileType)) {
        	return new WebClientStringField("User");
        } else if("com.beldevex.server.plugins.kernel.files.FTGroup".equals(fileType)) {
        	return new WebClientStringField("Group");
        } else if("com.beldevex.server.plugins.kernel.files.FTWiki".equals(fileType)) {
        	return new WebClientStringField("Wiki");
        } else if("com.beldevex.server.plugins.kernel.files.FTFolder".equals(fileType)) {
        	return new WebClientStringField("Folder");
        } else if("com.beldevex.server.plugins.kernel.files.FTPackage".equals(fileType)) {
        	return new WebClientStringField("Package");
        } else if("com.beldevex.server.plugins.kernel.files.FTForum".equals(fileType)) {
        	return new WebClientStringField("Forum");
        } else if("com.beldevex.server.plugins.kernel.files.FTTopic".equals(fileType)) {
        	return new WebClientStringField("Topic");
        } else if("com.beldevex.server.plugins.kernel.files.FTIssue".equals(fileType)) {
        	return new WebClientStringField("Issue");
        } else if("com.beldevex.server.plugins.kernel.files.FTComment".equals(fileType)) {
        	return new WebClientStringField("Comment");
        } else if("com.beldevex.server.plugins.kernel.files.FTChat".equals(fileType)) {
        	return new WebClientStringField("Chat");
        } else if("com.beldevex.server.plugins.kernel.files.FTGroupMembership".equals(fileType)) {
        	return new WebClientStringField("Memberships");
        } else if("com.beldevex.server.plugins.kernel.files.FTProject".equals(fileType)) {
        	return new WebClientStringField("Project");
        } else if("com.beldevex.server.plugins.kernel.files.FTDocumentation".equals(fileType)) {
        	return new WebClientStringField("Documentation");
        } else if("com.beldevex.server.plugins.kernel.files.FTMilestone".equals(fileType)) {
        	return new WebClientStringField("Milestone");
        } else if("com.beldevex.server.plugins.kernel.files.FTMilestones".equals(fileType)) {
        	return new WebClientStringField("Milestones");
        } else if("com.beldevex.server.plugins.kernel.files.FTRequirement".equals(fileType)) {
        	return new WebClientStringField("Requirement");
        } else if("com.beldevex.server.plugins.kernel.files.FTRequirements".equals(fileType)) {
    		return new WebClientStringField("Requirements");
    	} else if("com.beldevex.server.plugins.kernel.files.FTIssueSubtype".equals(fileType)) {
        	return new WebClientStringField("IssueType");
        } else if("com.beldevex.server.plugins.kernel.files.FTAttachment".equals(fileType)) {
        	return new WebClientStringField("Attachment");
        } else if("com.beldevex.server.plugins.kernel.files.FTIssues".equals(fileType)) {
        	return new WebClientStringField("IssuesFolder");
        } else if("com.beldevex.server.plugins.kernel.files.FTIssueResult".equals(fileType)) {
        	return new WebClientStringField("IssueResult");
        } else {
			return new DataField("?");
    	}
    }
	
	   @Override
	   public PKDatasetDataResponse getData(PKDatasetDataRequest request) throws LocalizedException{
	        PKDatasetDataResponse response = new PKDatasetDataResponse();

	        CollectionViewRequest collViewReq = getRequest(request);

	        CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
	        LongListResponse responce = (LongListResponse) handler.executeTransaction(request.getServer(), collViewReq);

	        // The distinct check also runs in getRequest before execution. Here it is called again
	        // with the same request after the response has arrived.
	        PkDatasetHelper.checkDistinctRequest(request, collViewReq);
	        
	        LongListDataRecordSet set = new LongListDataRecordSet(responce);

	        while(!set.isEof()) {
	            // Each row gets its own map keyed by the field names exactly as the caller
	            // supplied them, so the case of the keys follows the request, not the metadata.
	            HashMap<String, DataField> dataValues = new HashMap<String, DataField>();
	            for(String s : (List<String>) (List) request.getParams().getFields()) {
	                
	                if("severity_name".equalsIgnoreCase(s)){
	                	DataField field = set.fieldByName("severity");
	                	// A missing, null or unknown code becomes an empty string field. "?" is
	                	// reserved for a code that is present but not recognized.
	                	if(field != null && !field.isNull() && !field.isUnknown()) {
	                		dataValues.put(s, severityToDataField(field.getAsInt()));
	                	} else {
	                		dataValues.put(s, new DataField(""));
	                	}
	                } else if("filetype_name".equalsIgnoreCase(s)){
	                	DataField field = set.fieldByName("filetype");
	                	if(field != null && !field.isNull() && !field.isUnknown()) {
	                		dataValues.put(s, fileTypeToDataField(field.getAsString()));
	                	} else {
	                		dataValues.put(s, new DataField(""));
	                	}
	                } else if("status_name".equalsIgnoreCase(s)){
	                	DataField field = set.fieldByName("status");
	                	if(field != null && !field.isNull() && !field.isUnknown()) {
	                		dataValues.put(s, stateToDataField(field.getAsInt()));
	                	} else {
	                		dataValues.put(s, new DataField(""));
	                	}
	                } else if("secret_level_name".equalsIgnoreCase(s)) {
	                	DataField field = set.fieldByName("secret_level");
	                	if(field != null && !field.isNull() && !field.isUnknown()) {
	                		dataValues.put(s, secretLevelToDataField(field.getAsInt()));
	                	} else {
	                		dataValues.put(s, new DataField(""));
	                	}
	                } else {
	                	// Non-virtual fields are read directly by their requested name, matching
	                	// the columns and function outputs that getRequest asked for.
	                	DataField field = set.fieldByName(s);
	                    if(field.isNull()){
	                    	// A null lookup name (assignee, follow-up, milestone, issue type or
	                    	// result) becomes an empty string. Any other null field is passed
	                    	// through as the null DataField itself.
	                    	if("assignee_name".equalsIgnoreCase(s) ||
		                       "follow_up_name".equalsIgnoreCase(s) ||
		                       "milestone_name".equalsIgnoreCase(s) ||
		                       "issue_subtype_name".equalsIgnoreCase(s) ||
		                       "result_name".equalsIgnoreCase(s)) {
	                    		dataValues.put(s, new DataField(""));
	                    	} else {
	                    		dataValues.put(s, field);
	                    	}
	                    } else{
	                        dataValues.put(s, field);
	                    }
	                }
	            }
	            response.getData().add(dataValues);
	            // Advancing must remain the last step of the loop; without it isEof never changes
	            // and the loop does not end.
	            set.next();
	        }

	        return response;
	    }
}
