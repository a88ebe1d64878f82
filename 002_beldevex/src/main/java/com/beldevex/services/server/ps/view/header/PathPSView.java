/*
 * Collects the ancestor nodes of the current file and publishes section and file properties for
 * the path page. controller walks up the parent chain from the file id. At a public locale node it
 * reads that section's properties, then switches the context locale, dictionary and public section
 * name through readLocale. Properties come from the JSON in a file's data column, which
 * readFileProperties parses. The collected nodes end up in the NODES attribute.
 */
package com.beldevex.services.server.ps.view.header;

import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;
import com.beldevex.files.FileConstants;
import com.beldevex.files.FileDescriptor;
import com.beldevex.files.FileNode;
import com.beldevex.files.FilePropNames;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.server.gwt.NodesReader;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.server.ps.view.ViewComponent;
import com.beldevex.services.util.GeneralFileInfo;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class PathPSView extends ViewComponent {
	public static String NODES = "FilePath.NODES";
	public static String DOCUMENT_FOOTER = "FilePath.DOCUMENT_FOOTER";
	public static String SECTION_GOOGLE_ANALYTICS = "FilePath.SECTION_GOOGLE_ANALYTICS";
	public static String FILE_GOOGLE_ANALYTICS = "FilePath.FILE_GOOGLE_ANALYTICS";
	public static String SECTION_GOOGLE_ANALYTICS_ACCOUNT = "FilePath.SECTION_GOOGLE_ANALYTICS_ACCOUNT";
	
	/**
	 * Queries the active locales, passing the context locale's language, country and variant as
	 * arguments. For each row whose id equals locale, it sets the context locale from fkey, then
	 * the dictionary, then the section name. The loop does not stop at a match, so the last
	 * matching row wins. With no match, or a null response, the context is unchanged.
	 */
	private void readLocale(PSContext context, Long locale) throws GwtEAuth, GwtServerException{
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.getArgs().add(context.getLocale().getLanguage());
		cvr.getArgs().add(context.getLocale().getCountry());
		cvr.getArgs().add(context.getLocale().getVariant());
		cvr.setParentId(new Long(1));
		cvr.setScheme(context.getAuthScheme());
		cvr.setTarget("com.beldevex.server.plugins.kernel.cd.AvailablePublicSectionLocales");
		
		cvr.getColumns().add("id");
		cvr.getColumns().add("fkey");
		cvr.getColumns().add("name");
		cvr.getColumns().add("display_language");
		cvr.getColumns().add("display_country");
		
		cvr.getOrderBy().add("display_language");

		cvr.getWhere().put("is_active", new Integer(1));
		
		CollectionViewRequestHandler action = new CollectionViewRequestHandler();
		LongListResponse rsp = (LongListResponse) 
		ServerInstance.executeOperation(context.getRequest(),context.getServletContext(), action, cvr);
		
		if(rsp == null)
			return;

		LongListDataRecordSet rs = new LongListDataRecordSet(rsp);
		while(! rs.isEof()){
			if(new Long(rs.fieldByName("id").getAsLong()).equals(locale)){ 
				String displayLanguage =rs.fieldByName("display_language").getAsString();
				String displayCountry =rs.fieldByName("display_country").getAsString();
				String publicSectionName = displayLanguage;
				context.setLocale(RequestUtils.getLocaleByKey(rs.fieldByName("fkey").getAsString()));
				// The dictionary is loaded after the locale is replaced, because it is looked up
				// by context.getLocale().
				context.setDictionary(RequestUtils.getDictionary(context.getAuthScheme(), context.getRequest(), context.getServletContext(), context.getLocale()));								
				// For example, display language "English" with country "UK" gives "English/UK"; an
				// empty country gives just "English".
				if(displayCountry != null && !"".equals(displayCountry))
					publicSectionName += "/"+displayCountry;
				context.setPublicSectionName(publicSectionName);
			}
			rs.next();
		}
		
	}
	
	/**
	 * For a public locale descriptor named null, "" or "Default locale", returns the
	 * PublicSectionLocale dictionary string. Its parameter is "" for a null key, the context's
	 * section name for an empty key, and otherwise the lowercased key. Every other descriptor
	 * returns its own name, which may be null.
	 */
	public static String getDisplayFileName(FileDescriptor fileDescr, PSContext context){
		if("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(fileDescr.getType()) && 
				(fileDescr.getName() == null || "".equals(fileDescr.getName()) || "Default locale".equals(fileDescr.getName()))){
			if(fileDescr.getKey() == null)
				return context.getDictionary().getStringWithParam("PublicSectionLocale", "");
			else{
				String key = fileDescr.getKey().toLowerCase();
				if("".equals(key))
					return context.getDictionary().getStringWithParam("PublicSectionLocale", context.getPublicSectionName());
				else
					return context.getDictionary().getStringWithParam("PublicSectionLocale", key);
			}
		} else {
			return fileDescr.getName();
		}
		
	}

	/**
	 * Reads the data column of the row with the descriptor's id, parses it as JSON, and keeps each
	 * PARAM_NAMES key whose value under "props" is a non-empty string. A null response, no row,
	 * null data or a non-object yields an empty map.
	 */
	private HashMap<String, String> readFileProperties(PSContext context, FileDescriptor fileDescr) throws GwtServerException, GwtEAuth{
		HashMap<String, String> properties = new HashMap<String, String>();
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(fileDescr.getParentId());
		cvr.setScheme(context.getAuthScheme());
		cvr.setTarget(fileDescr.getType());

		cvr.getColumns().add("data");
		cvr.getWhere().put("id", new Long(fileDescr.getId().longValue()));
		
		CollectionViewRequestHandler action = new CollectionViewRequestHandler();
		LongListResponse rsp = (LongListResponse) 
		ServerInstance.executeOperation(context.getRequest(),context.getServletContext(), action, cvr);
		
		if(rsp == null)
			return properties;
		LongListDataRecordSet rs = new LongListDataRecordSet(rsp);
		if(rs.isEof() || rs.fieldByName("data").isNull())
			return properties;
		String data =  rs.fieldByName("data").getAsString();
		if(data != null){
				JSONParser parser = new JSONParser(new StringReader(data));
				// Any Throwable raised while parsing or casting is swallowed, and keys already put
				// stay in the map.
				try{
					JSONValue jo = parser.nextValue();
					if(!jo.isNull() && jo.isObject()){
						JSONObject object = (JSONObject) jo;
						jo = object.get("props");
						if(jo != null && !jo.isNull() && jo.isObject()){
							object = (JSONObject) jo;
							for(String key: FilePropNames.PARAM_NAMES){
								jo = object.get(key);
								if(jo != null && !jo.isNull() && jo.isString() ){
									JSONString s = (JSONString) jo;
									if(s.getValue() != null && s.getValue().length() > 0 )
										properties.put(key, s.getValue());
								}
							}
						}						
					}
				}catch(Throwable t){}
		}
	
		return properties;
	}
	
	/**
	 * Absent keys leave their attributes as they were, so a later call can overwrite values but
	 * never clears them.
	 */
	private void getPublicSectionProperties(PSContext context, FileDescriptor fileDescr) throws GwtServerException, GwtEAuth{
		HashMap<String, String> properties = readFileProperties(context, fileDescr);
		String value = properties.get("com.evtanix.props.view.copyright.label");
		if(value != null)
			context.getRequest().setAttribute(DOCUMENT_FOOTER, value);
		
		value = properties.get("com.evtanix.props.view.googleanalytics.allowed");
		if(value != null)
			context.getRequest().setAttribute(SECTION_GOOGLE_ANALYTICS, value);
		
		value = properties.get("com.evtanix.props.view.googleanalytics.accountId");
		if(value != null)
			context.getRequest().setAttribute(SECTION_GOOGLE_ANALYTICS_ACCOUNT, value);
	}
	
	private void getFileProperties(PSContext context, FileDescriptor fileDescr) throws GwtServerException, GwtEAuth{
		HashMap<String, String> properties = readFileProperties(context, fileDescr);
		String value = properties.get("com.evtanix.props.view.googleanalytics.enabled");
		if(value != null)
			context.getRequest().setAttribute(FILE_GOOGLE_ANALYTICS, value);
	}	
	
	public void controller(PSContext context) throws GwtEAuth, GwtServerException, FileNotFoundException {
		Long anId = context.getFileId();
		ArrayList<FileNode> nodes = new ArrayList<FileNode>();
		// Each pass moves anId to its parent. The loop stops on missing info or parent, or at a
		// language or database root (which is not added). It also stops at a public locale
		// ancestor, or after the projects root has been added.
		do {
			GeneralFileInfo fileInfo = RequestUtils.getFileGeneralInfo(context.getRequest(), context.getServletContext(), context.getAuthScheme(), anId);
			if( fileInfo == null || fileInfo.parentId == null)
				break;
			anId = fileInfo.parentId;
			if(FileConstants.ID_ROOT_LANGUAGES.equals(anId.longValue()) ||
					FileConstants.ID_DB_ROOT.equals(anId.longValue()))
				break;
			FileNode fileNode = NodesReader.getNode(context.getRequest(), context.getServletContext(), context.getAuthScheme(), anId);
			// The node is added to the list before the null check below.
			nodes.add(fileNode);
			if(fileNode!= null && "com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(fileNode.getDescriptor().getType())){
				getPublicSectionProperties(context, fileNode.getDescriptor());
				readLocale(context, fileNode.getDescriptor().getId());
				break;
			}
				
		}while(!FileConstants.ID_PROJECTS_ROOT.equals(anId.longValue()) &&
				!FileConstants.ID_ROOT_LANGUAGES.equals(anId.longValue()) &&
				!FileConstants.ID_DB_ROOT.equals(anId.longValue()));
		
		// The current node's own properties are read after any ancestor's, so they overwrite
		// matching section attributes.
		if("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(context.getNode().getDescriptor().getType())){
			getPublicSectionProperties(context, context.getNode().getDescriptor());
			readLocale(context, context.getNode().getDescriptor().getId());
		} else {
			getFileProperties(context, context.getNode().getDescriptor());
		}
		
		// Nodes run from the nearest parent upward, and the current node is not included.
		context.getRequest().setAttribute(NODES, nodes);
	}

	protected String getJspName(PSContext context){
		return "/WEB-INF/jsp/ps-path.jsp";
	}

}
