/*
 * Serves a mobile client through four public entry points. login returns the session id, the
 * user's id and name, and the server name. syncronize returns working sets, inbox issues and
 * projects, each with an MD5 digest, and returns null for any section whose digest matches the one
 * the client sent. create inserts issues and then comments, and modify updates existing issues.
 * Each entry point pushes the caller's locale onto ApiStack, pops it in a finally block, and calls
 * refreshLastVisitTime after its work succeeds; all reads go through CollectionViewRequest views
 * passed to gen.view.
 */
package com.beldevex.server.plugins.webclient.mobileclnt;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.LastVisitTime;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.kernel.cd.UserProperties;
import com.beldevex.server.plugins.kernel.ff.LFileName;
import com.beldevex.server.plugins.kernel.ff.LNamedDbIdName;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MComment;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MCreateFilesResponse;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MDigestedArray;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MFolder;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MLoginResponse;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MMyProject;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MRemoteIssue;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MSyncronizeResponse;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MTeamMember;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MWorkingSet;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MWorkingSets;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.PKJsonParser;
import com.evtanix.wfp.TMyIssuesEntries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileSyncronize {
	/**
	 * Parent id used by the Session view in getSessionId; refreshLastVisitTime passes 1 instead.
	 */
	public static final Long ID_DB_ROOT = 3L;

	/**
	 * Runs a view over LastVisitTime and discards the response. Every public entry point calls it
	 * last inside its try block, so it is skipped when earlier work throws.
	 */
	private void refreshLastVisitTime(IFileApi.IGeneral gen, AuthScheme as)
	{
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.addColumn(LastVisitTime.f_last_visit_time);
		cvr.setTarget(LastVisitTime.class.getName());
		cvr.setParentId(1L);
		gen.view(cvr);
	}

	/**
	 * Reads the first cell of the Session view. An empty result throws instead of returning null,
	 * so login never answers without a session id.
	 */
	private String getSessionId(IFileApi.IGeneral gen, AuthScheme as)
	{
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.addColumn(Session.f_session);
		cvr.setTarget(Session.class.getName());
		cvr.setParentId(ID_DB_ROOT);
		LongListResponse res = gen.view(cvr);
		if (res.values().size()==0)
			throw new RuntimeException("Unable to read session ID");
		else
			return (String) res.getCell(0, 0);
	}
	
	/**
	 * Builds the working sets from the user's JSON property. It returns null when currentDigest
	 * equals the freshly computed digest; otherwise it returns the sets with that digest attached.
	 */
	private MWorkingSets getWorkingSets(IFileApi.IGeneral gen, Long userId, AuthScheme as, String currentDigest)
	{
		MWorkingSets workingSets = new MWorkingSets();
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		// The column is named by a literal string here, unlike the constant-based columns in the
		// other views.
		cvr.getColumns().add("value");
		// Two view arguments, the user id and then the property key, select which user property
		// row is read.
		cvr.getArgs().add(userId.toString());
		cvr.getArgs().add("webclient/workingsets");
		cvr.setTarget(UserProperties.class.getName());
		cvr.setParentId(userId);
		LongListResponse res = gen.view(cvr);
		if (res.values().size()==0)
			throw new RuntimeException("Unable to read working sets");
		else
		{
			// A null or empty property gives an empty MWorkingSets, which is still digested and
			// returned, so the client can tell "no sets" from "unchanged".
			String json = (String) res.getCell(0, 0);
			if(json != null && !"".equals(json))
			{
				PKJsonParser parser = new PKJsonParser();
				Map<String, Object> workingSetsMap = (Map<String, Object>) parser.parse(json);
				List<Map<String, Object>> wsArray = (List<Map<String, Object>>) workingSetsMap.get("workingSets");
				// The default working set is set only when the key exists; otherwise it stays
				// unset in the result.
				if(workingSetsMap.containsKey("currentWorkingSet"))
				{
					workingSets.setDefaultWorkingSet((String)workingSetsMap.get("currentWorkingSet"));
				}
				for(Map<String, Object> wse : wsArray)
				{
					MWorkingSet workingSet = new MWorkingSet();
					workingSet.setName((String) wse.get("name"));
					workingSets.getItems().add(workingSet);
					// Project ids are stored as strings in the JSON and parsed one by one, e.g.
					// "42" becomes 42L. A non-numeric entry throws NumberFormatException out of
					// the whole sync.
					List<String> projects = (List<String>) wse.get("projects");
					for (String pId : projects)
					{
						workingSet.getProjects().add(Long.parseLong(pId));
					}
				}
				
			}
			
		}
		
		// The digest is taken before setDigest, so it covers the default set and items but not the
		// digest field itself. Serialization requires MWorkingSets and its contents to be
		// Serializable; if they are not, getDigest throws a RuntimeException.
		String digest = getDigest(workingSets);
		
		// A null currentDigest, as on a first sync, always yields the full data.
		if (currentDigest != null && currentDigest.equals(digest))
			return null;
		
		workingSets.setDigest(digest);
		
		return workingSets;
	}
	
	/**
	 * The CLOB holds XML. It is deserialized into a TicketDef tree and rendered as wiki text with
	 * DOM2WikiConverter. A null CLOB gives a null description.
	 */
	private String convertDescr(CLOBValue value)
	{
		if(value==null)
			return null;
		String xml = value.getValue();
		WikiDOMDeserializer ds = new WikiDOMDeserializer();
		TicketDef ticket = ds.deserialize(xml);
		DOM2WikiConverter converter= new DOM2WikiConverter(1);
		return converter.convert(ticket);
	}
	
	/**
	 * Reads the file's description field. An empty field array raises ETaskUnavailable, which
	 * getInboxIssues treats as "skip this issue". The AuthScheme argument is not used for this
	 * call.
	 */
	private String getDescription(IFileApi.IGeneral gen, AuthScheme as, Long fileId) throws ETaskUnavailable
	{
		Object[] v = gen.getFileFields(fileId, FTFile.f_descr);
		if (v.length==0)
			throw new ETaskUnavailable();
		else
			return convertDescr((CLOBValue) v[0]);
	}

	/**
	 * Lists the active comments under a file, oldest first by creation time. Each description goes
	 * through convertDescr.
	 */
	private List<MComment> getComments(IFileApi.IGeneral gen, AuthScheme as, Long fileId)
	{
		List<MComment> comments = new ArrayList<MComment>();

		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.setTarget(FTComment.class.getName());
		cvr.setParentId(fileId);
		cvr.addColumn(FTFile.f_id);
		cvr.addColumn(FTFile.f_created);
		cvr.addColumn(FTFile.f_creator);
		cvr.addColumn(FTFile.f_descr);
		cvr.getFunctions().add(new FieldFunctionRequest(FTFile.f_creator, LFileName.class, f_creator_name));
		cvr.addOrderBy(FTFile.f_created);
		cvr.addWhere(FTFile.f_is_active, new Integer(1));
		
		LongListResponse res = gen.view(cvr);
		
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			MComment t = new MComment();
			t.setId((Long) res.getCell(i, FTFile.f_id));
			t.setCreated((Long) res.getCell(i, FTFile.f_created));
			t.setDescription(convertDescr((CLOBValue) res.getCell(i, FTFile.f_descr)));
			t.setCreator((Long) res.getCell(i, FTFile.f_creator));
			t.setCreatorName((String) res.getCell(i, f_creator_name));
			comments.add(t);
		}
		
		return comments;
	}
	
	/**
	 * Builds the user's inbox from the CDOutline view. The digest covers only the list of
	 * f_modified values, in result order. A different row count, a different order or any changed
	 * modified time therefore changes it. For example, rows modified at [100, 200] hash the same
	 * on every sync until one of these changes.
	 */
	private MDigestedArray<MRemoteIssue> getInboxIssues(IFileApi.IGeneral gen, Long userId, AuthScheme as, String currentDigest)
	{
		MDigestedArray<MRemoteIssue> issues = new MDigestedArray<MRemoteIssue>();
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.setTarget(CDOutline.class.getName());
		cvr.setParentId(userId);
		cvr.addColumn(CDOutline.f_id);
		cvr.addColumn(CDOutline.f_name);
		cvr.addColumn(CDOutline.f_assignee_id);
		cvr.addColumn(CDOutline.f_estimate);
		cvr.addColumn(CDOutline.f_follow_up_id);
		cvr.addColumn(CDOutline.f_due_datetime);
		cvr.addColumn(CDOutline.f_parent_id);
		cvr.addColumn(CDOutline.f_severity);
		cvr.addColumn(CDOutline.f_created);
		cvr.addColumn(CDOutline.f_modified);
		cvr.addColumn(CDOutline.f_modifier);
		cvr.addColumn(CDOutline.f_status);
		cvr.addColumn(CDOutline.f_path);
		cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_assignee_id, LFileName.class, f_assignee_name));
		cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_follow_up_id, LFileName.class, f_responsible_name));
		cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_wf_status_id, LNamedDbIdName.class, f_wf_status_name));
		// Positional view arguments, passed in this order.
		cvr.getArgs().add("IB");
		cvr.getArgs().add(new Integer(0));
		cvr.addWhere(CDOutline.f_is_active, new Integer(1));
		// Sort order: workflow status importance, severity and importance descending, then status
		// ascending (plain addOrderBy), then most recently modified first.
		cvr.getOrderBy().add(new CollectionViewRequest.DescField(CDOutline.f_wf_status_importance.getName()));
		cvr.getOrderBy().add(new CollectionViewRequest.DescField(CDOutline.f_severity.getName()));
		cvr.getOrderBy().add(new CollectionViewRequest.DescField(CDOutline.f_importance.getName()));
		cvr.addOrderBy(CDOutline.f_status);
		cvr.getOrderBy().add(new CollectionViewRequest.DescField(CDOutline.f_modified.getName()));
		
		LongListResponse res = gen.view(cvr);
		// Timestamps are collected first so the digest check can return before the per-issue
		// description and comment requests are made.
		ArrayList<Long> listOfDates = new ArrayList<Long>();
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			listOfDates.add((Long) res.getCell(i, CDOutline.f_modified));
		}
		String digest = getDigest(listOfDates);

		if (currentDigest != null && digest.equals(currentDigest))
			return null;

		issues.setDigest(digest);
		
		// Each issue that is kept costs two more requests: a getFileFields call for its
		// description and a comments view.
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			MRemoteIssue t = new MRemoteIssue();
			t.setId((Long) res.getCell(i, CDOutline.f_id));
			t.setName((String) res.getCell(i, CDOutline.f_name));
			t.setAssigneeName((String) res.getCell(i, f_assignee_name));
			t.setBudget((Integer) res.getCell(i, CDOutline.f_estimate));
			try
			{
				t.setDescription(getDescription(gen, as, t.getId()));
			}
			catch(ETaskUnavailable e)
			{
				// An issue whose description is unavailable is left out of the items. Its
				// timestamp still went into the digest.
				continue;
			}
			t.setDueDate((Long) res.getCell(i, CDOutline.f_due_datetime));
			t.setPath((String) res.getCell(i, CDOutline.f_path));
			t.setPriority((Integer) res.getCell(i, CDOutline.f_severity));
			t.setResponsibleName((String) res.getCell(i, f_responsible_name));
			t.setStatusName((String) res.getCell(i, f_wf_status_name));
			t.setCreated((Long) res.getCell(i, CDOutline.f_created));
			t.setModified((Long) res.getCell(i, CDOutline.f_modified));
			t.setModifier((Long) res.getCell(i, CDOutline.f_modifier));
			t.setComments(getComments(gen, as, t.getId()));
			t.setState((Integer) res.getCell(i, CDOutline.f_status));
			issues.getItems().add(t);
		}
		
		return issues;
	}

	/**
	 * Lists the active members of a project, ordered by group id and then by name. The role name
	 * comes from resolving the group id through LFileName. The locale argument is not read.
	 */
	private List<MTeamMember> getTeam(IFileApi.IGeneral gen, AuthScheme as, Long projectId, Locale locale)
	{
		ArrayList<MTeamMember> team = new ArrayList<MTeamMember>();
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.setTarget(ContextTeamMembers.class.getName());
		cvr.setParentId(projectId);
		cvr.addColumn(ContextTeamMembers.f_user_name);
		cvr.addColumn(ContextTeamMembers.f_user_id);
		cvr.addColumn(ContextTeamMembers.f_user_email);
		cvr.getFunctions().add(new FieldFunctionRequest(ContextTeamMembers.f_group_id, LFileName.class, f_group_name));
		cvr.addWhere(ContextTeamMembers.f_user_is_active, new Integer(1));
		cvr.addOrderBy(ContextTeamMembers.f_group_id);
		cvr.addOrderBy(ContextTeamMembers.f_user_name);
		
		LongListResponse res = gen.view(cvr);
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			MTeamMember t = new MTeamMember();
			t.setId((Long) res.getCell(i, ContextTeamMembers.f_user_id));
			t.setName((String) res.getCell(i, ContextTeamMembers.f_user_name));
			t.setRoleName((String) res.getCell(i, f_group_name));
			team.add(t);
		}
		
		return team;
	}
	
	/**
	 * Lists the issue folders directly under a project, ordered by f_ordno and then by name.
	 */
	private List<MFolder> getFolders(IFileApi.IGeneral gen, AuthScheme as, Long projectId)
	{
		ArrayList<MFolder> folders = new ArrayList<MFolder>();
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.setTarget(FTIssues.class.getName());
		cvr.setParentId(projectId);
		cvr.addColumn(FTFile.f_id);
		cvr.addColumn(FTFile.f_name);
		cvr.addOrderBy(FTFile.f_ordno);
		cvr.addOrderBy(FTFile.f_name);
		
		LongListResponse res = gen.view(cvr);
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			MFolder t = new MFolder();
			t.setId((Long) res.getCell(i, FTFile.f_id));
			t.setName((String) res.getCell(i, FTFile.f_name));
			folders.add(t);
		}
		
		return folders;
	}
	/**
	 * Chooses the label shown for a project. A public-locale entry whose name is null, empty or
	 * "Default locale" is labelled from its lowercased key: key "EN" gives "[public: en]", and a
	 * null or empty key gives "[public]". Any other entry uses its name, or "[unknown]" when the
	 * name is null.
	 */
	public String getDisplayFileName(String type, String key, String name)
	{
		if (("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(type))&&(name == null || "".equals(name) || "Default locale".equals(name)))
		{
			if (key == null)
				return "[public]";
			key = key.toLowerCase();
			if (!"".equals(key)) {
				return "[public: " + key + "]";
			}else
				return "[public]";
		}else if (name!=null)
			return name;
		else
		{
			return "[unknown]";
		}
	}
	/**
	 * Uses the same digest scheme as getInboxIssues, over the projects' modified times in name
	 * order. If the digest is unchanged it returns null before fetching any teams or folders.
	 */
	private MDigestedArray<MMyProject> getMyProjects(IFileApi.IGeneral gen, Long userId, AuthScheme as, Locale locale, String currentDigest)
	{
		MDigestedArray<MMyProject> projects = new MDigestedArray<MMyProject>();
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.setTarget(MyProjects.class.getName());
		cvr.setParentId(userId);
		cvr.addColumn(MyProjects.f_project_id);
		cvr.addColumn(MyProjects.f_key_upper);
		cvr.addColumn(MyProjects.f_project_name);
		cvr.addColumn(MyProjects.f_modified);
		// The where clause and the sort column are given as literal names here, not through the
		// field constants.
		cvr.getWhere().put("is_active", new Integer(1));
		cvr.getOrderBy().add("project_name");
		cvr.getFunctions().add(new FieldFunctionRequest(MyProjects.f_project_file_type_id, LFileName.class, f_project_filetype));
		
		LongListResponse res = gen.view(cvr);
		ArrayList<Long> listOfDates = new ArrayList<Long>();
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			listOfDates.add((Long) res.getCell(i, MyProjects.f_modified));
		}
		String digest = getDigest(listOfDates);

		if (currentDigest != null && digest.equals(currentDigest))
			return null;

		projects.setDigest(digest);
		for(int i=0; i<res.getRowsNumber(); i++)
		{
			String name = (String) res.getCell(i, MyProjects.f_project_name);
			String type = (String) res.getCell(i, f_project_filetype);
			String key = (String) res.getCell(i, MyProjects.f_key_upper);
			MMyProject p = new MMyProject();
			p.setId((Long) res.getCell(i, MyProjects.f_project_id));
			// The display name depends on the computed file type column, so that function must
			// stay in the request above.
			p.setName(getDisplayFileName(type, key, name));
			p.setTeam(getTeam(gen, as, p.getId(), locale));
			// Each project adds two more views, one for the team and one for the folders.
			p.setFolders(getFolders(gen, as, p.getId()));
			projects.getItems().add(p);
		}
		
		return projects;
	}
	
	/**
	 * Creates comments from a JSON array of {id, tId, des, ns}. When ns is true, tId is a client
	 * id looked up in idmap, the result of insertNewIssues. A Long value there is the new issue
	 * id; a String value is that issue's error text, and in that case the comment is silently not
	 * created. When ns is false, tId is a server issue id. Example: idmap {-1:500} and comment
	 * {id:-2, tId:-1, ns:true} create under 500 and record {-2: newId}.
	 */
	private Map<Long, Object> insertNewComments(IFileApi.IGeneral gen, String newComments, Map<Long, Object> idmap)
	{
		Map<Long, Object> results = new LinkedHashMap<Long, Object>();
		// An absent payload gives an empty result without parsing.
		if(newComments == null || "".equals(newComments))
			return results;
		
		PKJsonParser jp = new PKJsonParser();
		Object res = jp.parse(newComments);
		if (res instanceof List)
		{
			for(Object o : (List)res)
			{
				if(o instanceof Map)
				{
					Map map = (Map) o;
					// Items without tId or des are skipped with no result entry, so the result can
					// hold fewer entries than the request.
					if (map.get("tId") == null || map.get("des") == null)
						continue;

					Map<String,Object> values = new HashMap<String, Object>();
					Long id = (Long) map.get("id");
					try{
						
						Boolean ns = map.containsKey("ns") && map.get("ns") instanceof Boolean? (Boolean) map.get("ns") : null;
						Long tId = map.containsKey("tId") && map.get("tId") instanceof Number? (Long) map.get("tId") : null;
						String descr = map.containsKey("des") ? map.get("des").toString() : null;
						// Throwing here, inside the try, records the message under this item's id
						// rather than failing the whole call.
						if (ns==null || descr==null || tId==null)
							throw new RuntimeException("Error in JSON syntax: " + newComments);
						values.put(FTFile.f_descr.getName(), descr);
						Long parentId;
						if(ns)
						{
							Object po = idmap.get(tId);
							// A client id that no new issue used is an error for this comment
							// only.
							if(po == null)
								throw new RuntimeException("Target issue not foind for comment");
							else if(po instanceof Long)
								parentId = (Long) po;
							else
								parentId = null;
						}
						else
							parentId = tId;
						if(parentId != null)
						{
							Long newCommentId = gen.createFile(parentId, FTComment.class, values);
							results.put(id, newCommentId);
						}
					}
					catch(Exception e)
					{
						// String.valueOf turns a null exception message into the text "null".
						// Errors and new ids share the same map, so values are either Long or
						// String.
						results.put(id, String.valueOf(e.getMessage()));
					}
				}
				else
					throw new RuntimeException("Error in JSON syntax: " + newComments);
			}
		}
		else
			throw new RuntimeException("Error in JSON syntax: " + newComments);
		
		return results;
	}
	
	/**
	 * Puts the issue fields present in a client JSON object (keys name, des, aId, rId, bud, due,
	 * pri, sta) into values, each only when present as a number, or as any value for name and des.
	 */
	public static void readIssueFields(Map map, Map<String, Object> values)
	{
		// name and des accept any non-null value through toString. The numeric keys must arrive as
		// Numbers, so a string "5" for aId is ignored. Only keys that pass these checks reach
		// values, which lets modify send just the fields the client changed.
		String name = map.containsKey("name") && map.get("name") != null ? map.get("name").toString() : null;
		String descr = map.containsKey("des") && map.get("des") != null ? map.get("des").toString() : null;
		Long assigneeId = map.containsKey("aId") && map.get("aId") instanceof Number ? (Long) map.get("aId") : null;
		Long responsibleId = map.containsKey("rId") && map.get("rId") instanceof Number ? (Long) map.get("rId") : null;
		Long budget = map.containsKey("bud") && map.get("bud") instanceof Number? (Long) map.get("bud") : null;
		Long due = map.containsKey("due") && map.get("due") instanceof Number ? (Long) map.get("due") : null;
		Long priority = map.containsKey("pri") && map.get("pri") instanceof Number ? (Long) map.get("pri") : null;
		Long state = map.containsKey("sta") && map.get("sta") instanceof Number ? (Long) map.get("sta") : null;
		if (name!=null)
			values.put(FTFile.f_name.getName(), name);
		if (descr!=null)
			values.put(FTFile.f_descr.getName(), descr);
		if (assigneeId!=null)
			values.put(FTFile.f_assignee_id.getName(), assigneeId);
		if (responsibleId!=null)
			values.put(FTFile.f_follow_up_id.getName(), responsibleId);
		// est is an int field, severity and status are smallint ones
		if (budget!=null)
			values.put(FTFile.f_est.getName(), budget.intValue());
		if (due!=null)
			values.put(FTFile.f_due_datetime.getName(), due);
		// Narrowing keeps only the low 16 bits, e.g. 70000 becomes 4464. Values within short
		// range, such as 3, pass unchanged.
		if (priority!=null)
			values.put(FTFile.f_severity.getName(), priority.shortValue());
		if (state!=null)
			values.put(FTFile.f_status.getName(), state.shortValue());
	}
	
	/**
	 * Creates issues from a JSON array of {id, name, fId, ...} and maps each client id to the new
	 * server id or to the error text. LinkedHashMap keeps request order for create's result list.
	 * A repeated client id overwrites the earlier value but keeps the earlier position.
	 */
	private Map<Long, Object> insertNewIssues(IFileApi.IGeneral gen, String newIssues)
	{
		Map<Long, Object> idmap = new LinkedHashMap<Long, Object>();
		
		if(newIssues == null || "".equals(newIssues))
			return idmap;
		
		PKJsonParser jp = new PKJsonParser();
		Object res = jp.parse(newIssues);
		if (res instanceof List)
		{
			for(Object o : (List)res)
			{
				if(o instanceof Map)
				{
					Map map = (Map) o;
					// Items without id or name are skipped with no entry.
					if (map.get("id") == null || map.get("name") == null)
						continue;

					Map<String,Object> values = new HashMap<String, Object>();
					Long id = (Long) map.get("id");
					try{
						
						Long folderId = map.containsKey("fId") && map.get("fId") instanceof Number ? (Long) map.get("fId") : null;
						// The folder is the parent of the new issue. A missing or non-numeric fId
						// is recorded as this item's error.
						if (folderId == null)
							throw new RuntimeException("Error in JSON syntax: folderId not defined");
						readIssueFields(map, values);
						Long newIssueId = gen.createFile(folderId, FTIssue.class, values);
						idmap.put(id, newIssueId);
					}
					catch(Exception e)
					{
						idmap.put(id, String.valueOf(e.getMessage()));
					}
				}
				else
					throw new RuntimeException("Error in JSON syntax: " + newIssues);
			}
		}
		else
			throw new RuntimeException("Error in JSON syntax: " + newIssues);
		
		return idmap;
	}
	
	/**
	 * Uppercase digit table indexed by a nibble value 0 to 15.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Writes two characters per byte, high nibble first: byte -1 masks to 255 and gives "FF", and
	 * byte 10 gives "0A". A 16-byte MD5 digest becomes 32 characters.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Hashes the object's Java serialization with MD5 and returns it as hex. Equal digests require
	 * equal serialized bytes, so list order and element values both matter.
	 */
	private String getDigest(Object r)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
			ObjectOutput out = new ObjectOutputStream(bos) ;
			out.writeObject(r);
			// Get the bytes of the serialized object
			out.close();
			// The ObjectOutputStream must be closed (flushed) before toByteArray, or buffered
			// bytes would be missing from the hash.
			bos.close();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bos.toByteArray());
			return bytesToHex(thedigest);
	    } 
		catch (IOException ex) 
		{
	     throw new RuntimeException(ex);
	    } 
		catch (NoSuchAlgorithmException e) 
		{
			throw new RuntimeException(e);
		}
	    
	}
	
	/**
	 * Keys of the computed columns requested through FieldFunctionRequest and read back by the
	 * same name from the responses.
	 */
	static final private String f_creator_name = "creator_name";
	static final private String f_wf_status_name = "status_name";
	static final private String f_assignee_name = "assignee_name";
	static final private String f_responsible_name = "responsible_name";
	static final private String f_group_name = "group_name";
	static final private String f_project_filetype = "project_filetype";

	/**
	 * Issues are inserted before comments because comments with ns set find their parent through
	 * the map insertNewIssues returns. Only the map values are returned, in insertion order, so
	 * the client matches results to its items by position. Skipped items have no entry.
	 */
	public MCreateFilesResponse create(AuthScheme as, String newIssues, String newComments, Locale locale)
	{
		MCreateFilesResponse r = new MCreateFilesResponse();
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// Paired with the single popInterface(1) in the finally block, so the stack is restored
		// even when parsing throws.
		ApiStack.pushInterface(Locale.class, locale);
		try {
			Map<Long, Object> tasksmap = insertNewIssues(gen, newIssues);
			//pase comments with new tasks
			Map<Long, Object> commentsmap = insertNewComments(gen, newComments, tasksmap);
			refreshLastVisitTime(gen, as);
			List<Object> tt = new ArrayList<Object>();
			for(Object t : tasksmap.values())
			{
				tt.add(t);
			}
			List<Object> cc = new ArrayList<Object>();
			for(Object c : commentsmap.values())
			{
				cc.add(c);
			}
			r.setTaskRes(tt);
			r.setCommentRes(cc);
		} finally {
			ApiStack.popInterface(1);
		}
		
		return r;
	}
	
	/**
	 * Applies the client's changes to existing issues: a JSON array of {id, name?, des?, aId?,
	 * rId?, bud?, due?, pri?, sta?, unr?} with the keys of create; "unr" sets the issue's unread
	 * flag in the user's inbox. Answers per item, in the order sent, the issue id or the error text.
	 */
	public List<Object> modify(AuthScheme as, String modifications, Locale locale)
	{
		List<Object> results = new ArrayList<Object>();
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		ApiStack.pushInterface(Locale.class, locale);
		try {
			if(modifications != null && !"".equals(modifications))
			{
				Object res = new PKJsonParser().parse(modifications);
				if (!(res instanceof List))
					throw new RuntimeException("Error in JSON syntax: " + modifications);
				for(Object o : (List)res)
				{
					if(!(o instanceof Map))
						throw new RuntimeException("Error in JSON syntax: " + modifications);
					Map map = (Map) o;
					// An item without a numeric id is skipped and adds no result entry.
					if (!(map.get("id") instanceof Number))
						continue;
					Long id = ((Number) map.get("id")).longValue();
					try{
						Map<String,Object> values = new HashMap<String, Object>();
						readIssueFields(map, values);
						// updateFile runs only when at least one field was read, so an item
						// carrying only "unr" still updates the unread flag.
						if (!values.isEmpty())
							gen.updateFile(id, values);
						if (map.get("unr") instanceof Number)
						{
							TMyIssuesEntries.BL bl = ISrvSmartTran.Helper.instantiateBL(TMyIssuesEntries.BL.class);
							// The unread flag is set for the current user, not for the issue's
							// assignee.
							bl.updateUnread(id, ICurrentUser.Helper.getCurrentUserID(), ((Number) map.get("unr")).intValue());
						}
						results.add(id);
					}
					catch(Exception e)
					{
						results.add(String.valueOf(e.getMessage()));
					}
				}
			}
			// Runs even when the modifications string is null or empty.
			refreshLastVisitTime(gen, as);
		} finally {
			ApiStack.popInterface(1);
		}
		return results;
	}
	
	/**
	 * The user record is checked before the locale is pushed, so that failure throws without
	 * touching the ApiStack.
	 */
	public MLoginResponse login(AuthScheme as, Locale locale)
	{
		MLoginResponse r = new MLoginResponse();
		IDbUser usr = SrvApiAlgs.getIDbUser();
		Long userId = ICurrentUser.Helper.getCurrentUserID();
		DbUserRec user = usr.getUserRec(userId);
		if (user == null)
		{
			throw new RuntimeException("Unable to find user record");
		}

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IServerParameters sp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
		ApiStack.pushInterface(Locale.class, locale);
		try {
			r.setSessionId(getSessionId(gen, as));
			r.setUserId(user.getId());
			r.setUserName(user.getName());
			// A null server name is replaced by a fixed label.
			if (sp.getServerName() != null)
			r.setServerName(sp.getServerName());
			else
				r.setServerName("Unnamed Server");
			refreshLastVisitTime(gen, as);
		} catch (EAuth e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally {
			ApiStack.popInterface(1);
		}
		
		return r;
	}
	
	/**
	 * Takes one previous digest per section from the client. Each section is either fresh data
	 * with a new digest or null when unchanged, so the client keeps its cached copy for null
	 * sections.
	 */
	public MSyncronizeResponse syncronize(AuthScheme as, Locale locale, String oldWorkingSetsDigest, String oldIssuesDigest, String oldProjectsDigest)
	{
		MSyncronizeResponse r = new MSyncronizeResponse();
		
		IDbUser usr = SrvApiAlgs.getIDbUser();
		Long userId = ICurrentUser.Helper.getCurrentUserID();
		DbUserRec user = usr.getUserRec(userId);
		if (user == null)
		{
			throw new RuntimeException("Unable to find user record");
		}

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		ApiStack.pushInterface(Locale.class, locale);
		try {
			// Sections are fetched in order: working sets, inbox issues, then projects. A failure
			// in any of them fails the whole sync.
			r.setW(getWorkingSets(gen, user.getId(), as, oldWorkingSetsDigest));
			r.setI(getInboxIssues(gen, user.getId(), as, oldIssuesDigest));
			r.setP(getMyProjects(gen, user.getId(), as, locale, oldProjectsDigest));
			refreshLastVisitTime(gen, as);
		} catch (EAuth e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally {
			ApiStack.popInterface(1);
		}
		
		return r;
	}

}
