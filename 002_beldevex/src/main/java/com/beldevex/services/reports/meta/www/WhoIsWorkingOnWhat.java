/*
 * Builds a report dataset of active, assignable outline items under a parent taken from the
 * request parameters. getMetadata describes the columns and their value lists. getData calls
 * getRequest, which first runs its own query through getOutlineMode to choose the "MS" or "P" view
 * argument, then maps the requested fields and sort order onto a collection-view query. Each
 * result row becomes a map keyed by the requested field names, with priority, status, file-type
 * and secret-level codes turned into labels and date fields re-typed as LONG. No mutable state is
 * kept between calls; getMetadata builds a fresh object on each of its several calls.
 */
package com.beldevex.services.reports.meta.www;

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

public class WhoIsWorkingOnWhat implements IPKDataset {

	/**
	 * Set as the extension class name on every metadata object built by getMetadata.
	 */
	public final String EXT_CLASSNAME = WhoIsWorkingOnWhat.class.getName();
	/**
	 * Package passed with every LocalizedStringField created here, so label keys such as
	 * "priority.high" are looked up for this package.
	 */
	public final String EXT_PACKAGE = WhoIsWorkingOnWhat.class.getPackage().getName();
	
	@Override
	public DatasetMetadata getMetadata() {

		// A new metadata object is built on every call, and getRequest calls this once per
		// requested field, so changes here affect field validation as well as the column list.
		DatasetMetadata meta = new DatasetMetadata();
		meta.setName("com.beldevex.services.reports.meta.www.WhoIsWorkingOnWhat");
		meta.setExtentionClassName(EXT_CLASSNAME);
		meta.setDisplayNameKey("dataset.name");

		meta.addFieldMeta(FieldMetadata.create("id", FieldDataType.LONG, ArgumentType.NUMBER, "col.id"));
		meta.addFieldMeta(FieldMetadata.create("name", FieldDataType.STRING, ArgumentType.STRING, "col.name"));
		meta.addFieldMeta(FieldMetadata.create("task_project_name", FieldDataType.STRING, ArgumentType.STRING, "col.project"));
		meta.addFieldMeta(FieldMetadata.create("severity", FieldDataType.INTEGER, ArgumentType.PRIORITY, "col.priority"));
		FieldMetadata severityName = FieldMetadata.create("severity_name", FieldDataType.STRING, ArgumentType.STRING, "col.priority_name");
		meta.addFieldMeta(severityName);
		meta.addFieldMeta(FieldMetadata.create("modified", FieldDataType.DATETIME, ArgumentType.DATE, "col.modified"));
		meta.addFieldMeta(FieldMetadata.create("user_id", FieldDataType.LONG, ArgumentType.NUMBER, "col.user_id"));
		meta.addFieldMeta(FieldMetadata.create("user_name", FieldDataType.STRING, ArgumentType.STRING, "col.user_name"));

		meta.addFieldMeta(FieldMetadata.create("issue_subtype_id", FieldDataType.LONG, ArgumentType.NUMBER, "col.issue_type_id"));
		meta.addFieldMeta(FieldMetadata.create("issue_subtype_name", FieldDataType.STRING, ArgumentType.STRING, "col.issue_type_name"));

		meta.addFieldMeta(FieldMetadata.create("wf_status_name", FieldDataType.STRING, ArgumentType.STRING, "col.wf_status_name"));
		
		// Marked virtual because getData computes severity_name from the raw "severity" column
		// instead of reading it from the row.
		meta.getFieldMeta("severity_name").setVirtual(true);
		LinkedHashMap<String, String> availableValues = new LinkedHashMap<String, String>();
		// Keys are the numeric priority codes as strings and values are label keys; the
		// LinkedHashMap keeps this insertion order (950, 800, 500, 150). The codes must match
		// those handled in severityToDataField.
		availableValues.put(String.valueOf(950), "priority.blocker");
		availableValues.put(String.valueOf(800), "priority.high");
		availableValues.put(String.valueOf(500), "priority.normal");
		availableValues.put(String.valueOf(150), "priority.low");
		
		meta.getFieldMeta("severity").getFieldUI().setAvailableValues(availableValues);

		LinkedHashMap<String, String> statusAvailableValues = new LinkedHashMap<String, String>();
		statusAvailableValues.put(String.valueOf(-1), "state.clear");
		statusAvailableValues.put(String.valueOf(0), "state.running");
		statusAvailableValues.put(String.valueOf(1), "state.suspended");
		statusAvailableValues.put(String.valueOf(2), "state.terminated");
		
		// No "status" field is added above, so this list is attached only if such a field exists
		// in the metadata; the codes match stateToDataField.
		if( meta.getFieldMeta("status") != null )
			meta.getFieldMeta("status").getFieldUI().setAvailableValues(statusAvailableValues);
		
		// Insertion order, which the LinkedHashMap keeps, puts 200 before 100, so any list built
		// from this map follows that order, not numeric order.
		LinkedHashMap<String, String> secretLevelAvailableValues = new LinkedHashMap<String, String>();
		secretLevelAvailableValues.put(String.valueOf(0), "level.unclassified");
		secretLevelAvailableValues.put(String.valueOf(200), "level.confidential");
		secretLevelAvailableValues.put(String.valueOf(100), "level.restricted");
		secretLevelAvailableValues.put(String.valueOf(300), "level.secret");
		secretLevelAvailableValues.put(String.valueOf(400), "level.topsecret");
		
		if( meta.getFieldMeta("secret_level") != null )
			meta.getFieldMeta("secret_level").getFieldUI().setAvailableValues(secretLevelAvailableValues);

		return meta;
	}
	
	// "MS" when the parent is a milestone, "P" otherwise
	public String getOutlineMode(PKDatasetDataRequest request, Long parentId) {
		// Reads only the filetype column of the FileSection target for the given parent id; this
		// is a separate server transaction that runs before the main query.
		CollectionViewRequest cvRequest = new CollectionViewRequest();
		cvRequest.setScheme(request.getAuthScheme());
		cvRequest.getColumns().add("filetype");
		cvRequest.setTarget("com.beldevex.server.plugins.kernel.cd.FileSection");
		cvRequest.setParentId(parentId);
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse rs = (LongListResponse) handler.executeTransaction(request.getServer(), cvRequest);

		LongListDataRecordSet dataRs = new LongListDataRecordSet(rs);
		
		// An empty result gives "P", as does a missing or null filetype below.
		if( dataRs.isEof() )
			return "P";
		
		DataField ft  = dataRs.fieldByName("filetype");
		
		if( ft == null || ft.isNull() )
			return "P";
		
		// Only the first row is checked, and only an exact match on the milestone type name gives
		// "MS".
		return "com.beldevex.server.plugins.kernel.files.FTMilestone".equals(ft.getAsString())?
				"MS":"P";
	}
	
	private CollectionViewRequest getRequest(PKDatasetDataRequest request) throws LocalizedException {
		PkDatasetHelper helper = new PkDatasetHelper(request.getLocale());
		// The parent id is read from the request parameters; "errors.NoParentId" is the message
		// key handed to the helper for that lookup.
		Long parentId = helper.getParentId(request.getParams(), "errors.NoParentId");

		CollectionViewRequest cvRequest = new CollectionViewRequest();
		helper.addCollectionViewParams(cvRequest, request.getParams(), getMetadata(),null);
		cvRequest.setScheme(request.getAuthScheme());
		cvRequest.setParentId(parentId);
		cvRequest.setTarget("com.beldevex.server.plugins.kernel.cd.CDOutline");
		// Both filters limit the outline to rows where can_be_assigned and is_active equal 1.
		cvRequest.getWhere().put("can_be_assigned", new Integer(1));
		cvRequest.getWhere().put("is_active", new Integer(1));
		// The arguments are positional: the outline mode comes first, then the fixed value 2, so
		// their order must be kept.
		cvRequest.getArgs().add(getOutlineMode(request, parentId)); //view column P,MS
		cvRequest.getArgs().add(new Integer(2));
		
		List fieldNames = request.getParams().getFields();
		// Every requested field must exist in getMetadata, otherwise an unchecked RuntimeException
		// is thrown rather than a LocalizedException.
		for( String fieldName : (List<String>)fieldNames ) {
			
			FieldMetadata fm = getMetadata().getFieldMeta(fieldName);
			if (fm==null)
				throw new RuntimeException("Unknown field <"+fieldName+"> for dataset "+request.getParams().getDatasetName());
			
			if( "creator_name".equalsIgnoreCase(fieldName) ) {
				// Name fields are requested as functions built by the helper from an id column and
				// the output alias, not as plain columns.
				cvRequest.getFunctions().add(helper.getNameFFL("creator", "creator_name"));
				continue;
			}

			if( "modifier_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getFunctions().add(helper.getNameFFL("modifier", "modifier_name"));
				continue;
			}
			
			if( "result_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getFunctions().add(helper.getNameFFL("result_id", "result_name"));
				continue;
			}
			
			if( "assignee_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getFunctions().add(helper.getNameFFL("assignee_id", "assignee_name"));
				continue;
			}

			if( "follow_up_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getFunctions().add(helper.getNameFFL("follow_up_id", "follow_up_name"));
				continue;
			}

			if( "issue_subtype_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getFunctions().add(helper.getNameFFL("issue_subtype_id", "issue_subtype_name"));
				continue;
			}
			
			if( "milestone_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getFunctions().add(helper.getNameFFL("milestone_id", "milestone_name"));
				continue;
			}
			
			if( "wf_status_name".equalsIgnoreCase(fieldName) ) {
				// wf_status_name uses getNameFFLN rather than getNameFFL, unlike the other name
				// fields.
				cvRequest.getFunctions().add(helper.getNameFFLN("wf_status_id", "wf_status_name"));
				continue;
			}

			if( "status_name".equalsIgnoreCase(fieldName) ) {
				// Label fields request their raw code column instead; for example, asking for
				// "severity_name" adds the column "severity", and getData turns the code into a
				// label.
				cvRequest.getColumns().add("status");
				continue;
			}
			
			if( "filetype_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getColumns().add("filetype");
				continue;
			}
			
			if( "severity_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getColumns().add("severity");
				continue;
			}

			if( "secret_level_name".equalsIgnoreCase(fieldName) ) {
				cvRequest.getColumns().add("secret_level");
				continue;
			}

			// Any other field is passed through as a column name unchanged.
			cvRequest.getColumns().add(fieldName);
		}

		for( int i=0; i<request.getParams().getOrderBy().size();i++ ) {
			String order = (String) request.getParams().getOrderBy().get(i);

			// Each entry is split on single whitespace characters: "severity_name desc" becomes
			// DescField("severity") and "name" stays ascending. Any second token other than
			// "desc", including "asc" or the empty token left by two spaces, also gives ascending
			// order.
			String parts[] = order.split("\\s");

			if( parts.length==1 )
				cvRequest.getOrderBy().add(new String(fixOrderByField(parts[0])));
			else {

				if( "desc".equalsIgnoreCase(parts[1]) ) {
					CollectionViewRequest.DescField desc = new CollectionViewRequest.DescField(fixOrderByField(parts[0]));
					cvRequest.getOrderBy().add(desc);
				}
				else
					cvRequest.getOrderBy().add(new String(fixOrderByField(parts[0])));

			}
		}

		return cvRequest;
	}

	/**
	 * Maps label fields to the same code columns that getRequest queries, so sorting happens on
	 * the raw code; it must be kept in step with the substitutions in the field loop.
	 */
	private String fixOrderByField(String fieldName) {
		if( "status_name".equalsIgnoreCase(fieldName) ) {
			return "status";
		}

		if( "filetype_name".equalsIgnoreCase(fieldName) ) {
			return "filetype";
		}

		if( "severity_name".equalsIgnoreCase(fieldName) ) {
			return "severity";
		}

		if( "secret_level_name".equalsIgnoreCase(fieldName) ) {
			return "secret_level";
		}

		return fieldName;
	}

	/**
	 * Codes -1 to 2 give the same label keys as the status value list; any other code gives "?"
	 * typed as STRING.
	 */
	public DataField stateToDataField(int value) {
		switch (value) {
		case -1:
			return new LocalizedStringField("state.clear", EXT_PACKAGE);
		case 0:
			return new LocalizedStringField("state.running", EXT_PACKAGE);
		case 1:
			return new LocalizedStringField("state.suspended", EXT_PACKAGE);
		case 2:
			return new LocalizedStringField("state.terminated", EXT_PACKAGE);
			}
		return new DataField("?", DataField.Type.STRING);
	}
	
	/**
	 * Codes 0, 100, 200, 300 and 400 map to level labels; any other value gives "?".
	 */
	public DataField secretLevelToDataField(int value) {
		switch (value) {
		case 0:
			return new LocalizedStringField("level.unclassified", EXT_PACKAGE);
		case 100:
			return new LocalizedStringField("level.restricted", EXT_PACKAGE);
		case 200:
			return new LocalizedStringField("level.confidential", EXT_PACKAGE);
		case 300:
			return new LocalizedStringField("level.secret", EXT_PACKAGE);
		case 400:
			return new LocalizedStringField("level.topsecret", EXT_PACKAGE);
		}
		return new DataField("?");
	}

	/**
	 * For example, 800 gives "priority.high", while a code not in the list, such as 700, gives
	 * "?".
	 */
	public DataField severityToDataField(int value) {
		switch (value) {
		case 150:
			return new LocalizedStringField("priority.low", EXT_PACKAGE);
		case 500:
			return new LocalizedStringField("priority.normal", EXT_PACKAGE);
		case 800:
			return new LocalizedStringField("priority.high", EXT_PACKAGE);
		case 950:
			return new LocalizedStringField("priority.blocker", EXT_PACKAGE);
		}
		return new DataField("?");
	}

	/**
	 * Maps a fully qualified file type name to a fixed web-client string. A null or unmatched name
	 * falls through every equals check and returns "?".
	 */
	public DataField fileTypeToDataField(String typeName) {
		
		if("com.beldevex.server.plugins.kernel.files.FTUser".equals(typeName))
			return new WebClientStringField("User");
		if("com.beldevex.server.plugins.kernel.files.FTGroup"	.equals(typeName))
			return new WebClientStringField("Group");
		if("com.beldevex.server.plugins.kernel.files.FTWiki".equals(typeName))
			return new WebClientStringField("Wiki");
		if("com.beldevex.server.plugins.kernel.files.FTFolder".equals(typeName))
			return new WebClientStringField("Folder");
		if("com.beldevex.server.plugins.kernel.files.FTPackage".equals(typeName))
			return new WebClientStringField("Package");
		if("com.beldevex.server.plugins.kernel.files.FTForum".equals(typeName))
			return new WebClientStringField("Forum");
		if("com.beldevex.server.plugins.kernel.files.FTTopic".equals(typeName))
			return new WebClientStringField("Topic");
		if("com.beldevex.server.plugins.kernel.files.FTIssue".equals(typeName))
			return new WebClientStringField("Issue");
		if("com.beldevex.server.plugins.kernel.files.FTComment".equals(typeName))
			return new WebClientStringField("Comment");
		if("com.beldevex.server.plugins.kernel.files.FTChat".equals(typeName))
			return new WebClientStringField("Chat");
		if("com.beldevex.server.plugins.kernel.files.FTGroupMembership".equals(typeName))
			return new WebClientStringField("Memberships");
		if("com.beldevex.server.plugins.kernel.files.FTProject".equals(typeName))
			return new WebClientStringField("Project");
		if("com.beldevex.server.plugins.kernel.files.FTDocumentation".equals(typeName))
			return new WebClientStringField("Documentation");
		if("com.beldevex.server.plugins.kernel.files.FTMilestone".equals(typeName))
			return new WebClientStringField("Milestone");
		if("com.beldevex.server.plugins.kernel.files.FTMilestones".equals(typeName))
			return new WebClientStringField("Milestones");
		if("com.beldevex.server.plugins.kernel.files.FTRequirement".equals(typeName))
			return new WebClientStringField("Requirement");
		if("com.beldevex.server.plugins.kernel.files.FTRequirements".equals(typeName))
			return new WebClientStringField("Requirements");
		if("com.beldevex.server.plugins.kernel.files.FTIssueSubtype".equals(typeName))
			return new WebClientStringField("IssueType");
		if("com.beldevex.server.plugins.kernel.files.FTAttachment".equals(typeName))
			return new WebClientStringField("Attachment");
		if("com.beldevex.server.plugins.kernel.files.FTIssues".equals(typeName))
			return new WebClientStringField("IssuesFolder");
		if("com.beldevex.server.plugins.kernel.files.FTIssueResult".equals(typeName))
			return new WebClientStringField("IssueResult");

		return new DataField("?");
	}
	
	@Override
	public PKDatasetDataResponse getData(PKDatasetDataRequest request) throws LocalizedException {
		PKDatasetDataResponse response = new PKDatasetDataResponse();
		// Building the request already runs the outline-mode query, so each call makes two server
		// transactions.
		CollectionViewRequest cvRequest = getRequest(request);
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler();
		LongListResponse rs = (LongListResponse) handler.executeTransaction(request.getServer(), cvRequest);

		LongListDataRecordSet dataRs = new LongListDataRecordSet(rs);
		// One HashMap per row, keyed by the field names exactly as requested.
		while(!dataRs.isEof()) {
			HashMap<String, DataField> record = new HashMap<String, DataField>(); 
			for( String fieldName : (List<String>)request.getParams().getFields() ) {
				// Severity, file type, status and secret level labels come from their code
				// columns; a missing, null or unknown code gives an empty string field instead of
				// a label.
				if( "severity_name".equalsIgnoreCase(fieldName) ) {
					DataField severity = dataRs.fieldByName("severity");
					if( severity == null || severity.isNull() || severity.isUnknown() )
						record.put(fieldName, new DataField(""));
					else
						record.put(fieldName, severityToDataField(severity.getAsInt()));
				}
				else
				if( "filetype_name".equalsIgnoreCase(fieldName) ) {
					DataField severity = dataRs.fieldByName("filetype");
					if( severity == null || severity.isNull() || severity.isUnknown() )
						record.put(fieldName, new DataField(""));
					else
						record.put(fieldName, fileTypeToDataField(severity.getAsString()));
				}
				else
				if( "status_name".equalsIgnoreCase(fieldName) ) {
					DataField severity = dataRs.fieldByName("status");
					if( severity == null || severity.isNull() || severity.isUnknown() )
						record.put(fieldName, new DataField(""));
					else
						record.put(fieldName, stateToDataField(severity.getAsInt()));
				}
				else
				if( "secret_level_name".equalsIgnoreCase(fieldName) ) {
					DataField severity = dataRs.fieldByName("secret_level");
					if( severity == null || severity.isNull() || severity.isUnknown() )
						record.put(fieldName, new DataField(""));
					else
						record.put(fieldName, secretLevelToDataField(severity.getAsInt()));
				}
				else {
					// Other fields are read by their requested name, which matches the column or
					// function alias added in getRequest.
					DataField field = dataRs.fieldByName(fieldName);

					// Null name and date values become empty strings; any other null field is
					// stored as returned.
					if( field.isNull() ) {
						if( "assignee_name".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "follow_up_name".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "milestone_name".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "issue_subtype_name".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "result_name".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "created".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "modified".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "start_datetime".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "due_datetime".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else if( "close_datetime".equalsIgnoreCase(fieldName) )
							record.put(fieldName, new DataField(""));
						else
							record.put(fieldName, field);
					}						
					else
					if( "created".equalsIgnoreCase(fieldName) )
						record.put(fieldName, new DataField(field.getAsString(),DataField.Type.LONG));
					else if( "modified".equalsIgnoreCase(fieldName) )
						record.put(fieldName, new DataField(field.getAsString(),DataField.Type.LONG));
					else if( "start_datetime".equalsIgnoreCase(fieldName) )
						record.put(fieldName, new DataField(field.getAsString(),DataField.Type.LONG));
					else if( "due_datetime".equalsIgnoreCase(fieldName) )
						record.put(fieldName, new DataField(field.getAsString(),DataField.Type.LONG));
					else if( "close_datetime".equalsIgnoreCase(fieldName) )
						record.put(fieldName, new DataField(field.getAsString(),DataField.Type.LONG));
					else
						record.put(fieldName, field);
				}
			}
			
			// The record is added only after all fields are filled; next() must follow, or the
			// isEof loop would never end.
			response.getData().add(record);
			dataRs.next();
		}

		return response;
	}

}
