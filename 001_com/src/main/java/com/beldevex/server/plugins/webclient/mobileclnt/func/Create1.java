package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientHelper;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MCreateFilesResponse;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.PKJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * create:1 - args [fn, locale, issues JSON, comments JSON]. Creates the issues made on the
 * device, then their comments; answers per client item the new id or the error text.
 */
public class Create1 extends MobileClientFunc {

	static Long asLong(Map map, String key) {
		Object v = map.get(key);
		return v instanceof Number ? ((Number) v).longValue() : null;
	}

	static List parseList(String json) {
		Object res = new PKJsonParser().parse(json);
		if (!(res instanceof List))
			throw new RuntimeException("Error in JSON syntax: " + json);
		return (List) res;
	}

	/**
	 * Puts the issue fields the client sent (keys name, des, aId, rId, bud, due, pri, sta) into
	 * values.
	 */
	static void readIssueFields(Map map, Map<String, Object> values) {
		if (map.get("name") != null)
			values.put(FTFile.f_name.getName(), map.get("name").toString());
		if (map.get("des") != null)
			values.put(FTFile.f_descr.getName(), map.get("des").toString());
		Long assigneeId = asLong(map, "aId");
		Long responsibleId = asLong(map, "rId");
		Long budget = asLong(map, "bud");
		Long due = asLong(map, "due");
		Long priority = asLong(map, "pri");
		Long state = asLong(map, "sta");
		if (assigneeId != null)
			values.put(FTFile.f_assignee_id.getName(), assigneeId);
		if (responsibleId != null)
			values.put(FTFile.f_follow_up_id.getName(), responsibleId);
		if (budget != null)
			values.put(FTFile.f_est.getName(), budget.intValue());
		if (due != null)
			values.put(FTFile.f_due_datetime.getName(), due);
		if (priority != null)
			values.put(FTFile.f_severity.getName(), priority.shortValue());
		if (state != null)
			values.put(FTFile.f_status.getName(), state.shortValue());
	}

	/**
	 * Creates issues from a JSON array of {id, name, fId, ...}. Entries without id or name are
	 * skipped. The map is keyed by client id; each value is the new file id or an error message.
	 */
	Map<Long, Object> insertNewIssues(IFileApi.IGeneral gen, String newIssues) {
		Map<Long, Object> idmap = new LinkedHashMap<Long, Object>();
		if (newIssues == null || "".equals(newIssues))
			return idmap;
		for (Object o : parseList(newIssues)) {
			if (!(o instanceof Map))
				throw new RuntimeException("Error in JSON syntax: " + newIssues);
			Map map = (Map) o;
			if (map.get("id") == null || map.get("name") == null)
				continue;
			Long id = asLong(map, "id");
			try {
				Long folderId = asLong(map, "fId");
				// a missing folder becomes that issue's error message
				if (folderId == null)
					throw new RuntimeException("Error in JSON syntax: folderId not defined");
				Map<String, Object> values = new HashMap<String, Object>();
				readIssueFields(map, values);
				idmap.put(id, gen.createFile(folderId, FTIssue.class, values));
			} catch (Exception e) {
				idmap.put(id, String.valueOf(e.getMessage()));
			}
		}
		return idmap;
	}

	/**
	 * Creates comments from a JSON array of {id, tId, ns, des}. ns true means tId is the client
	 * id of an issue sent in this call, false an existing issue id. A comment of an issue that
	 * failed is not created and gets no result.
	 */
	Map<Long, Object> insertNewComments(IFileApi.IGeneral gen, String newComments, Map<Long, Object> idmap) {
		Map<Long, Object> results = new LinkedHashMap<Long, Object>();
		if (newComments == null || "".equals(newComments))
			return results;
		for (Object o : parseList(newComments)) {
			if (!(o instanceof Map))
				throw new RuntimeException("Error in JSON syntax: " + newComments);
			Map map = (Map) o;
			if (map.get("tId") == null || map.get("des") == null)
				continue;
			Long id = asLong(map, "id");
			try {
				Boolean ns = map.get("ns") instanceof Boolean ? (Boolean) map.get("ns") : null;
				Long tId = asLong(map, "tId");
				if (ns == null || tId == null)
					throw new RuntimeException("Error in JSON syntax: " + newComments);
				Long parentId;
				if (ns) {
					Object po = idmap.get(tId);
					if (po == null)
						throw new RuntimeException("Target issue not found for comment");
					parentId = po instanceof Long ? (Long) po : null;
				} else
					parentId = tId;
				if (parentId != null) {
					Map<String, Object> values = new HashMap<String, Object>();
					values.put(FTFile.f_descr.getName(), map.get("des").toString());
					results.put(id, gen.createFile(parentId, FTComment.class, values));
				}
			} catch (Exception e) {
				results.put(id, String.valueOf(e.getMessage()));
			}
		}
		return results;
	}

	@Override
	public Object run(CollectionViewRequest cvr) {
		if (cvr.getArgs().size() < 4)
			throw new RuntimeException("Missing [create] input argument(s)");
		Locale locale = new Locale((String) cvr.getArgs().get(1));
		String newIssues = (String) cvr.getArgs().get(2);
		String newComments = (String) cvr.getArgs().get(3);

		MCreateFilesResponse r = new MCreateFilesResponse();
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		ApiStack.pushInterface(Locale.class, locale);
		try {
			Map<Long, Object> tasksmap = insertNewIssues(gen, newIssues);
			Map<Long, Object> commentsmap = insertNewComments(gen, newComments, tasksmap);
			MobileClientHelper.refreshLastVisitTime(gen, cvr.getScheme());
			r.setTaskRes(new ArrayList<Object>(tasksmap.values()));
			r.setCommentRes(new ArrayList<Object>(commentsmap.values()));
		} finally {
			ApiStack.popInterface(1);
		}
		return r;
	}
}
