package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientHelper;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.utils.ApiStack;
import com.evtanix.wfp.TMyIssuesEntries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * modification:1 - args [fn, locale, modifications JSON]. Applies the changes made on the device
 * to existing issues: a JSON array of {id, name?, des?, aId?, rId?, bud?, due?, pri?, sta?,
 * unr?} with the keys of create:1; "unr" sets the issue's unread flag in the user's inbox.
 * Answers per item, in the order sent, the issue id or the error text.
 */
public class Modification1 extends MobileClientFunc {

	List<Object> applyModifications(IFileApi.IGeneral gen, String modifications) {
		List<Object> results = new ArrayList<Object>();
		if (modifications == null || "".equals(modifications))
			return results;
		for (Object o : Create1.parseList(modifications)) {
			if (!(o instanceof Map))
				throw new RuntimeException("Error in JSON syntax: " + modifications);
			Map map = (Map) o;
			Long id = Create1.asLong(map, "id");
			if (id == null)
				continue;
			try {
				Map<String, Object> values = new HashMap<String, Object>();
				Create1.readIssueFields(map, values);
				if (!values.isEmpty())
					gen.updateFile(id, values);
				Long unread = Create1.asLong(map, "unr");
				if (unread != null) {
					TMyIssuesEntries.BL bl = ISrvSmartTran.Helper.instantiateBL(TMyIssuesEntries.BL.class);
					bl.updateUnread(id, ICurrentUser.Helper.getCurrentUserID(), unread.intValue());
				}
				results.add(id);
			} catch (Exception e) {
				results.add(String.valueOf(e.getMessage()));
			}
		}
		return results;
	}

	@Override
	public Object run(CollectionViewRequest cvr) {
		if (cvr.getArgs().size() < 3)
			throw new RuntimeException("Missing [modification] input argument(s)");
		Locale locale = new Locale((String) cvr.getArgs().get(1));
		String modifications = (String) cvr.getArgs().get(2);

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		ApiStack.pushInterface(Locale.class, locale);
		try {
			List<Object> res = applyModifications(gen, modifications);
			MobileClientHelper.refreshLastVisitTime(gen, cvr.getScheme());
			return res;
		} finally {
			ApiStack.popInterface(1);
		}
	}
}
