/*
 * Builds the mobile client's synchronization reply from three parts: the user's working sets,
 * inbox issues and project list, each read through collection view requests on the file API. run
 * takes a locale and three digests the client sent back, pushes the locale onto the API stack,
 * calls the three builders in that order, refreshes the last visit time and pops the locale in
 * finally. Each builder hashes a serialized snapshot with MD5 and returns null when the hash
 * equals the client's digest, which leaves that part of the reply empty. Inbox rows also pull a
 * description and comments per issue, and project rows pull a team and folders per project.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.DOM2WikiConverter;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.cd.UserProperties;
import com.beldevex.server.plugins.kernel.ff.LFileName;
import com.beldevex.server.plugins.kernel.ff.LNamedDbIdName;
import com.beldevex.server.plugins.kernel.ff.ProjectStructureVersion;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.webclient.mobileclnt.ETaskUnavailable;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientHelper;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MComment;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MDigestedArray;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MFolder;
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
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.PKJsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Sync1 extends MobileClientFunc {
	
	/**
	 * Alias names under which values computed by field functions (name lookups, structure version)
	 * come back as extra columns in the view responses.
	 */
	private static final String f_creator_name = "creator_name";
	private static final String f_wf_status_name = "status_name";
	private static final String f_assignee_name = "assignee_name";
	private static final String f_responsible_name = "responsible_name";
	private static final String f_group_name = "group_name";
	private static final String f_project_filetype = "project_filetype";
	private static final String f_project_structure = "project_structure";

	public Sync1() {
	}

    /**
     * Reads the single "webclient/workingsets" user property row for the user and parses its JSON
     * value. The expected shape is an object with an optional "currentWorkingSet" name and a
     * "workingSets" array whose entries have a "name" and a "projects" list of id strings. A null
     * or empty value gives an empty, but still digested, result.
     */
    private MWorkingSets getWorkingSets(IFileApi.IGeneral gen, Long userId, AuthScheme as, String currentDigest) {
        
        MWorkingSets workingSets = new MWorkingSets();

        CollectionViewRequest cvr = new CollectionViewRequest();
        cvr.setScheme(as);
        cvr.getColumns().add("value");
        cvr.getArgs().add(userId);
        cvr.getArgs().add("webclient/workingsets");
        cvr.setTarget(UserProperties.class.getName());
        cvr.setParentId(userId);
        LongListResponse res = gen.view(cvr);
        // No property row at all is treated as an error rather than as empty data, so the whole
        // synchronization fails.
        if (res.values().size() == 0)
            throw new RuntimeException("Unable to read working sets");

        // Row 0, column 0 is the only requested column, "value".
        String json = (String)res.getCell(0, 0);
        if (json != null && !"".equals(json)) {
            PKJsonParser parser = new PKJsonParser();
            @SuppressWarnings("unchecked")
            Map<String, Object> workingSetsMap = (Map<String, Object>) parser.parse(json);
            List<Map<String,Object>> wsArray = (List<Map<String,Object>>)workingSetsMap.get("workingSets");
            if (workingSetsMap.containsKey("currentWorkingSet"))
                workingSets.setDefaultWorkingSet((String)workingSetsMap.get("currentWorkingSet"));
            
            for (Map<String,Object> wse : wsArray) {
                MWorkingSet workingSet = new MWorkingSet();
                workingSet.setName((String)wse.get("name"));
                workingSets.getItems().add(workingSet);
                
                @SuppressWarnings("unchecked")
                List<String> projects = (List<String>)wse.get("projects");
                // Project ids are stored as strings, so "42" becomes 42L; a non-numeric entry
                // throws NumberFormatException.
                for (String pId : projects) {
                    workingSet.getProjects().add(Long.valueOf(Long.parseLong(pId)));
                }
            }
        }
        
        // null tells the client its working sets are unchanged
        String digest = getDigest(workingSets);
        // The digest is computed while the digest field is still unset, so it covers only names,
        // the default set and project ids. A null client digest, as on a first sync, always gets
        // the full data.
        if (currentDigest == null || !currentDigest.equals(digest)) {
            workingSets.setDigest(digest);
        }
        else {
            workingSets = null;
        }
        
        return workingSets;
    }

	
	/**
	 * Turns a stored description into wiki text by deserializing its XML into a TicketDef and
	 * rendering it with DOM2WikiConverter. A null CLOB gives a null description.
	 */
	private String convertDescr(CLOBValue value) {
		if (value == null)
			return null;
		String xml = value.getValue();
		WikiDOMDeserializer ds = new WikiDOMDeserializer();
		TicketDef ticket = (TicketDef)ds.deserialize(xml);
		
		DOM2WikiConverter converter = new DOM2WikiConverter(1);
		return converter.convert(ticket);
	}

	
	/**
	 * Reads only the description field of the file. An empty result means the task cannot be read,
	 * and getInboxIssues then drops that issue from the list.
	 */
	private String getDescription(IFileApi.IGeneral gen, AuthScheme as, Long fileId) throws ETaskUnavailable {
		Object[] v = gen.getFileFields(fileId, FTFile.f_descr);
		if (v.length == 0)
			throw new ETaskUnavailable();
		return convertDescr((CLOBValue)v[0]);
	}

	/**
	 * Lists the comments under a file, oldest first, with the creator's display name resolved by
	 * the LFileName function into the f_creator_name column. Each comment body goes through
	 * convertDescr like an issue description.
	 */
	private List<MComment> getComments(IFileApi.IGeneral gen, AuthScheme as, Long fileId) {
		List<MComment> comments = new ArrayList<MComment> ();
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
                
                // Only rows with is_active = 1 are returned, so removed comments do not reach the
                // client.
                cvr.addWhere(FTFile.f_is_active, new Integer(1));
		
		LongListResponse res = gen.view(cvr);

		
		for (int i=0; i<res.getRowsNumber(); i++){
			MComment t = new MComment();
			t.setId((Long)res.getCell(i, FTFile.f_id));
		    t.setCreated((Long)res.getCell(i, FTFile.f_created));
			t.setDescription(convertDescr((CLOBValue)res.getCell(i, FTFile.f_descr)));
		    t.setCreator((Long)res.getCell(i, FTFile.f_creator));
			t.setCreatorName((String)res.getCell(i, f_creator_name));
			comments.add(t);
		}
		
		return comments;
	}

	/**
	 * Queries the user's outline with the arguments "IB" and 0, limited to active rows. The digest
	 * is taken over the list of modified timestamps only, in row order. For example, rows modified
	 * at [100, 200] hash differently from [200, 100] or [100, 200, 300], but an edit that leaves
	 * every timestamp unchanged keeps the same digest.
	 */
	private MDigestedArray<MRemoteIssue> getInboxIssues(IFileApi.IGeneral gen, Long userId, AuthScheme as, String currentDigest) {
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
		cvr.addColumn(CDOutline.f_mie_unread);
		
		cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_assignee_id, LFileName.class, f_assignee_name));
		cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_follow_up_id, LFileName.class, f_responsible_name));
		cvr.getFunctions().add(new FieldFunctionRequest(CDOutline.f_wf_status_id, LNamedDbIdName.class, f_wf_status_name));
		cvr.getArgs().add("IB");
		cvr.getArgs().add(new Integer(0));
		
		cvr.addWhere(CDOutline.f_is_active, new Integer(1));
		
		// Sorting is descending by f_ord, then by f_mie_datetime. Because the digest depends on
		// row order, a change in this ordering alone also produces a new digest.
		cvr.getOrderBy().add(new CollectionViewRequest.DescField(CDOutline.f_ord.getName()));
		cvr.getOrderBy().add(new CollectionViewRequest.DescField(CDOutline.f_mie_datetime.getName()));
		
		LongListResponse res = gen.view(cvr);
		
		ArrayList<Long> listOfDates = new ArrayList<Long>();
		for (int i=0; i<res.getRowsNumber(); i++){
		    listOfDates.add((Long)res.getCell(i, CDOutline.f_modified));
		}
		String digest = getDigest(listOfDates);
		// A matching client digest returns null, so none of the per-issue description or comment
		// queries below are run.
		if (currentDigest != null && digest.equals(currentDigest)) {
		    return null;
		}
		issues.setDigest(digest);
		
		for (int i=0; i<res.getRowsNumber(); i++){
			MRemoteIssue t = new MRemoteIssue();
			t.setId((Long)res.getCell(i, CDOutline.f_id));
			t.setName((String)res.getCell(i, CDOutline.f_name));
			t.setAssigneeName((String)res.getCell(i, f_assignee_name));
			t.setBudget((Integer)res.getCell(i, CDOutline.f_estimate));
                        
                        // An issue whose description cannot be read is skipped. Its timestamp was
                        // already counted in the digest above.
                        try {
                            t.setDescription(getDescription(gen, as, t.getId()));
                        }
                        catch (ETaskUnavailable e ) {
                            continue;
                        }			
			t.setDueDate((Long)res.getCell(i, CDOutline.f_due_datetime));
			t.setPath((String)res.getCell(i, CDOutline.f_path));
			t.setPriority((Integer)res.getCell(i, CDOutline.f_severity));
			t.setResponsibleName((String)res.getCell(i, f_responsible_name));
			t.setStatusName((String)res.getCell(i, f_wf_status_name));
                        
                        t.setCreated((Long) res.getCell(i, CDOutline.f_created));
                        t.setModified((Long) res.getCell(i, CDOutline.f_modified));
                        t.setModifier((Long) res.getCell(i, CDOutline.f_modifier));
                        
                        // Each kept issue costs one field read for the description and one view
                        // for its comments, so sync time grows with inbox size.
                        t.setComments(getComments(gen, as, t.getId()));
                        t.setState((Integer)res.getCell(i, CDOutline.f_status));
                        // A missing unread count is sent as 0, so the client always gets a number.
                        if (res.getCell(i, CDOutline.f_mie_unread) != null)
                            t.setUnread((Integer)res.getCell(i, CDOutline.f_mie_unread));
                        else
                            t.setUnread(0);
			
			issues.getItems().add(t);
		}
		
		return issues;
	}
	
	/**
	 * Lists a project's active team members, sorted by group and then by user name. The group's
	 * display name, resolved through LFileName, becomes the member's role name.
	 */
	private List<MTeamMember> getTeam(IFileApi.IGeneral gen, AuthScheme as, Long projectId, Locale locale) {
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
		
		for (int i=0; i<res.getRowsNumber(); i++){
			MTeamMember t = new MTeamMember();
			t.setId((Long)res.getCell(i, ContextTeamMembers.f_user_id));
			t.setName((String)res.getCell(i, ContextTeamMembers.f_user_name));
			t.setRoleName((String)res.getCell(i, f_group_name));
			team.add(t);
		}
		
		return team;
	}

	/**
	 * Lists the issue folders directly under a project, ordered by their ordno and then by name,
	 * keeping only id and name.
	 */
	private List<MFolder> getFolders(IFileApi.IGeneral gen, AuthScheme as, Long projectId) {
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
		
		for (int i=0; i<res.getRowsNumber(); i++){
			MFolder t = new MFolder();
			t.setId((Long)res.getCell(i, FTFile.f_id));
			t.setName((String)res.getCell(i, FTFile.f_name));
			folders.add(t);
		}
		
		return folders;
	}

        /**
         * Builds the display name of a project. A public locale section with no name, an empty
         * name or "Default locale" shows as "[public]", or as "[public: key]" with the key
         * lowercased; for example, key "EN" gives "[public: en]". Any other entry shows its own
         * name, or "[unknown]" when the name is null.
         */
        public String getDisplayFileName(String type, String key, String name) {
            if ("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale".equals(type) && 
                    (name == null || "".equals(name) || "Default locale".equals(name))) {
                if (key == null)
                    return "[public]";
                key = key.toLowerCase();
                if (!"".equals(key))
                    return "[public: " + key + "]";
                else
                    return "[public]";
            } else {
                if (name != null)
                    return name;
                else
                    return "[unknown]";
            }
        } 
        
        /**
         * Lists the user's active projects sorted by project name, with the file type name and a
         * structure version string added by field functions. The digest covers two parallel lists
         * in row order: modification times and structure versions. A change in either list, or in
         * project membership, yields a new digest.
         */
        private MDigestedArray<MMyProject> getMyProjects(IFileApi.IGeneral gen, Long userId, AuthScheme as, Locale locale, String currentDigest) {
		MDigestedArray<MMyProject> projects = new MDigestedArray<MMyProject>();

		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.setTarget(MyProjects.class.getName());
		cvr.setParentId(userId);
		cvr.addColumn(MyProjects.f_project_id);
		cvr.addColumn(MyProjects.f_key_upper);
                cvr.addColumn(MyProjects.f_project_name);
		cvr.addColumn(MyProjects.f_modified);
		// These use raw column names, so they must match the MyProjects column names exactly.
		cvr.getWhere().put("is_active", new Integer(1));
		cvr.getOrderBy().add("project_name");
                cvr.getFunctions().add(new FieldFunctionRequest(MyProjects.f_project_file_type_id, LFileName.class, f_project_filetype));
                cvr.getFunctions().add(new FieldFunctionRequest(MyProjects.f_project_id, ProjectStructureVersion.class, f_project_structure));
		LongListResponse res = gen.view(cvr);
                
		ArrayList<Long> listOfDates = new ArrayList<Long>();
                ArrayList<String> listOfStructures = new ArrayList<String>();
		for (int i=0; i<res.getRowsNumber(); i++){
		    listOfDates.add((Long)res.getCell(i, MyProjects.f_modified));
                    listOfStructures.add((String)res.getCell(i, f_project_structure));
		}
                // Passing an Object[] selects the array overload of getDigest, which writes each
                // list as its own object into the stream.
                Object[] rr = new Object[2];
                rr[0] = listOfDates;
                rr[1] = listOfStructures;
		String digest = getDigest(rr);
                // Every call prints the computed digest to standard output.
                System.out.println("Project digest: " + digest);
		if (currentDigest != null && digest.equals(currentDigest)) {
		    return null;
		}
		projects.setDigest(digest);
                
                // Each project adds two more views, one for the team and one for the folders, but
                // only when the digest differs.
                for (int i=0; i<res.getRowsNumber(); i++){
                        String name = (String)res.getCell(i, MyProjects.f_project_name);
                        String type = (String)res.getCell(i, f_project_filetype);
                        String key = (String)res.getCell(i, MyProjects.f_key_upper);
                        
			MMyProject p = new MMyProject();
			p.setId((Long)res.getCell(i, MyProjects.f_project_id));
                        p.setName(getDisplayFileName(type, key, name));
			p.setTeam(getTeam(gen, as, p.getId(), locale));
			p.setFolders(getFolders(gen, as, p.getId()));
			
			projects.getItems().add(p);
		}
		
		return projects;
	}

        /**
         * Upper-case hex digits indexed by nibble value, which is why digests are upper-case.
         */
        protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
        /**
         * Encodes each byte as two hex digits, high nibble first, so the output is twice as long
         * as the input; a 16-byte MD5 gives 32 characters. For example, byte 0x3F gives "3F" and
         * byte -1 gives "FF".
         */
        public static String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Bytes are signed. Masking with 0xFF maps -1 to 255, and without it v >>> 4 would
                // index far past the 16-entry table.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
	
        /**
         * Serializes each element of the array in turn into one object stream and returns the
         * uppercase hex MD5 of the bytes. Elements that are not Serializable raise
         * NotSerializableException, which is an IOException and comes out wrapped in a
         * RuntimeException.
         */
        private String getDigest(Object [] rr) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos);
                for (Object r : rr) {
                    out.writeObject(r);
                }
                // Closing the object stream flushes its internal block buffer. Reading bos before
                // this could miss the last written bytes and change the digest.
                out.close();
                bos.close();
                
                // MD5 must be present on every Java platform, so the NoSuchAlgorithmException
                // branch is not expected to run.
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] thedigest = md.digest(bos.toByteArray());
                
                return bytesToHex(thedigest);
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Same hashing as the array overload, but for a single object. It is used for the working
         * set tree and the inbox timestamp list. For the same content it produces different bytes
         * than the array overload, so the two digests must not be compared with each other.
         */
        private String getDigest(Object r) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(r);
                out.close();
                bos.close();
                
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] thedigest = md.digest(bos.toByteArray());
                
                return bytesToHex(thedigest);
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }    

	@SuppressWarnings("deprecation")
    @Override
	public Object run(CollectionViewRequest cvr) {
            
                // A short argument list is rejected before any user lookup or stack change.
                if (cvr.getArgs().size() < 5)
                    throw new RuntimeException("Missing [syncronize] input argument(s)");
            
		String wsDigest = null;
                String issuesDigest = null;
                String projDigest = null;
                // The single-string Locale constructor treats the argument as a language, so "de"
                // gives German with no country.
                Locale locale = new Locale((String)cvr.getArgs().get(1));
                wsDigest = (String)cvr.getArgs().get(2);
                issuesDigest = (String)cvr.getArgs().get(3);
                projDigest = (String)cvr.getArgs().get(4);
                
		
		MSyncronizeResponse r = new MSyncronizeResponse();

		IDbUser usr = SrvApiAlgs.getIDbUser();
		Long userId = ICurrentUser.Helper.getCurrentUserID();
		// The current user's id comes from the request context, and a missing user record aborts
		// the call.
		DbUserRec user  = usr.getUserRec(userId);
		
		if (user == null)
			throw new RuntimeException("Unable to find user record");
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
                // The push happens just before try, so the single pop in finally always matches
                // it, even when a builder throws.
                ApiStack.pushInterface(Locale.class, locale);
		
		try {
                    // Builders run in this order. If the working set property row is missing, the
                    // exception stops the issues and projects from being read.
                    r.setW(getWorkingSets(gen, user.getId(), cvr.getScheme(), wsDigest));
                    r.setI(getInboxIssues(gen, user.getId(), cvr.getScheme(), issuesDigest));
                    r.setP(getMyProjects(gen, user.getId(), cvr.getScheme(), locale, projDigest));
                    // The last visit time is refreshed only after all three parts were built
                    // without an exception.
                    MobileClientHelper.refreshLastVisitTime(gen, cvr.getScheme());
		}
		catch (EAuth e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
                    ApiStack.popInterface(1);
                }
			
		return r;
	}

}
