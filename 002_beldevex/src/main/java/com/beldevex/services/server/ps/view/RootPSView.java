/*
 * Builds the public root page by placing the active locales and the recently modified files into
 * request attributes for ps-root.jsp. The locale list is queried on every request. The
 * recent-files map is cached in the servlet context for 60 seconds under fixed keys, so it is
 * shared by every request regardless of auth scheme or locale. Both the cached path and the query
 * path pass the newest modification time to doDates, so a conditional request can end with
 * FileNotModified.
 */
package com.beldevex.services.server.ps.view;

import com.beldevex.files.FileConstants;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class RootPSView extends ViewComponent {

	public static String CONTEXT = "CONTEXT";
	public static String LANGS = "RootView.LANGS";
	public static String RECENTLY_MODIFIED_FILES = "RootView.RECENTLY_MODIFIED_FILES";
	public static String RMF_CACHE_TIMESTAMP = "RootView.RMF_CACHE_TIMESTAMP";
	public static String RMF_CACHE = "RootView.RMF_CACHE";
    public static String SERVER_URL = "RootView.SERVER_URL";
    
    private static Logger m_logger = Logger.getLogger(RootPSView.class);
		
    @SuppressWarnings({"deprecation", "unchecked"})
    private LinkedHashMap<Long, FileInfo> getRecentlyModifiedFiles(PSContext ctx)
    		throws GwtEAuth, GwtServerException, FileNotModified {
		Long timestamp = (Long)ctx.getServletContext().getAttribute(RMF_CACHE_TIMESTAMP);
		LinkedHashMap<Long, FileInfo> files =
			(LinkedHashMap<Long, FileInfo>)ctx.getServletContext().getAttribute(RMF_CACHE);
    	
		// The cache is used only while both attributes exist and are less than 60000 ms old; a map
		// stored at time T is reused up to T+59999.
		if (timestamp != null && files != null &&
			new Long(System.currentTimeMillis()) - timestamp < 60000) {
			m_logger.trace("Getting recent files list from cache");
			Long lastMod = null;
			// The first entry is the newest file, because the query sorts by modified in
			// descending order and LinkedHashMap keeps insertion order. An empty map sets no
			// modification headers.
			if (!files.isEmpty()) {
				FileInfo fi = files.get(files.keySet().iterator().next());
				lastMod = fi.getModified();
			}
			if (lastMod != null)
				doDates(lastMod, ctx);
			return files;
		}
		
		m_logger.trace("Getting recent files list from database");
		files = new LinkedHashMap<Long, FileInfo>(); 
		
		CollectionViewRequest rqst = new CollectionViewRequest();
		// Asks for at most 50 files under the languages root, sorted newest first through the
		// DescField on "modified".
		rqst.setLimit(50);
		rqst.setTarget("com.beldevex.server.plugins.kernel.cd.CDOutline");
		rqst.setScheme(ctx.getAuthScheme());
		rqst.setParentId(FileConstants.ID_ROOT_LANGUAGES);

		rqst.getColumns().add("id");
		rqst.getColumns().add("name");
		rqst.getColumns().add("modified");
		rqst.getColumns().add("modifier");
		
		// Adds a computed "modifier_name" column, which is read for each row below.
		rqst.getFunctions().add(RequestUtils.makeffName("modifier", "modifier_name"));
		
		CollectionViewRequest.DescField df = new CollectionViewRequest.DescField();
		df.setField("modified");		
		rqst.getOrderBy().add(df);
				
		rqst.getArgs().add("P");
		rqst.getArgs().add(new Integer(2));
		
		rqst.getHeaders().put(
			"com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.IncludePassiveContent", null);
		
		CollectionViewRequestHandler h = new CollectionViewRequestHandler();

		LongListResponse response = (LongListResponse)ServerInstance.executeOperation(ctx.getRequest(), ctx.getServletContext(), h, rqst);
		// A null response returns an empty map without caching it or setting modification headers,
		// so the next request queries again.
		if (response == null) 
			return files;
		
		LongListDataRecordSet ds = new LongListDataRecordSet(response);
		Long lastMod = null;
		while (!ds.isEof()) {
			Long id = ds.fieldByName("id").getAsLong();
			String name = ds.fieldByName("name").getAsString();
			Date modified = new Date(ds.fieldByName("modified").getAsLong());
			m_logger.trace("modified : " + modified.toString());
			if (lastMod == null) {
				// Only the first, newest row sets lastMod, truncated to whole seconds; for
				// example, 12345678 ms becomes 12345000.
				lastMod = new Long(ds.fieldByName("modified").getAsLong() / 1000 * 1000);
				m_logger.trace("Setting modified to " + modified.toString());
			}
			// Rows are formatted in the current request's locale, and the cached strings keep that
			// locale for every request in the next 60 seconds.
			DateFormat mf = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT, ctx.getLocale());
			FileInfo fi = new FileInfo();
			fi.setId(id);
			fi.setName(name);
			fi.setModified(modified.getTime());
			fi.setModifiedStr(mf.format(modified));
			fi.setModifier(ds.fieldByName("modifier_name").getAsString());			
			// The map is keyed by id, so a repeated id replaces the stored value but keeps its
			// original position.
			files.put(id, fi);
			ds.next();
		}
		// The result is cached even when the query returned no rows.
		ctx.getServletContext().setAttribute(RMF_CACHE, files);
		ctx.getServletContext().setAttribute(RMF_CACHE_TIMESTAMP, 
				new Long(System.currentTimeMillis()));
		if (lastMod != null) {
			doDates(lastMod, ctx);
		}
		return files;
    }
    
	/**
	 * Publishes the server URL, then queries the active public-section locales, passing this
	 * request's language, country and variant as arguments. The results are ordered by
	 * display_language.
	 */
	private void init(PSContext ctx) 
			throws GwtEAuth, GwtServerException, FileNotFoundException, FileNotModified {
		
		ctx.getRequest().setAttribute(SERVER_URL,
				ServerInstance.getServerInstance(ctx.getServletContext()).getServerUrl());						
		
		CollectionViewRequest rqst = new CollectionViewRequest();
		rqst.getArgs().add(ctx.getLocale().getLanguage());
		rqst.getArgs().add(ctx.getLocale().getCountry());
		rqst.getArgs().add(ctx.getLocale().getVariant());
		rqst.setParentId(new Long(1));
		rqst.setScheme(ctx.getAuthScheme());
		rqst.setTarget("com.beldevex.server.plugins.kernel.cd.AvailablePublicSectionLocales");
		
		rqst.getColumns().add("id");
		rqst.getColumns().add("fkey");
		rqst.getColumns().add("name");
		rqst.getColumns().add("display_language");
		rqst.getColumns().add("display_country");
		rqst.getOrderBy().add("display_language");		
		
		rqst.getWhere().put("is_active", 1);
				
		CollectionViewRequestHandler h = new CollectionViewRequestHandler();

		LongListResponse response = (LongListResponse)ServerInstance.executeOperation(ctx.getRequest(), ctx.getServletContext(), h, rqst);
		// With a null response the method returns before CONTEXT, LANGS and the recent-files
		// attribute are set, so the JSP receives only the server URL.
		if (response == null) return;
		LongListDataRecordSet ds = new LongListDataRecordSet(response);
		LinkedHashMap<Long, String> langs = new LinkedHashMap<Long, String>();
		while (!ds.isEof()) {
			String language = ds.fieldByName("display_language").getAsString();
			String country = ds.fieldByName("display_country").getAsString();
			String lang = language;
			// The label joins language and country with a slash, for example "English" and "UK"
			// give "English/UK"; a null or empty country leaves just "English".
			if (country != null && !"".equals(country)) {
				lang += "/" + country;
			}
			langs.put(ds.fieldByName("id").getAsLong(), lang);
			ds.next();
		}
		
		ctx.getRequest().setAttribute(CONTEXT, ctx);		
		ctx.getRequest().setAttribute(LANGS, langs);
		// The recent files are loaded last, so a FileNotModified thrown by their modification
		// check comes after the other attributes have already been set.
		ctx.getRequest().setAttribute(RECENTLY_MODIFIED_FILES, getRecentlyModifiedFiles(ctx));
	}
	
	@Override
	public void controller(PSContext ctx) throws GwtEAuth, GwtServerException, FileNotFoundException, FileNotModified {
		init(ctx);
	}
	
	@Override
	protected String getJspName(PSContext ctx) {
		return "/WEB-INF/jsp/ps-root.jsp";
	}
}
