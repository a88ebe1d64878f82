package com.beldevex.services.server.ps.view.body;

import com.beldevex.commands.IDataRecordSet;
import com.beldevex.commands.TicketDataField;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.render.ViewRenderer;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.files.FileFieldsTranslate;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.server.gwt.GwtStructCodec;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.server.ps.view.PSRendererConfig;
import com.beldevex.services.server.ps.view.ViewComponent;
import com.beldevex.services.server.ps.view.body.helpers.Comment;
import com.beldevex.services.server.ps.view.body.helpers.Details;
import com.beldevex.services.server.ps.view.body.helpers.FileList;
import com.beldevex.services.server.ps.view.testdata.PSDatasetFactory;
import com.beldevex.services.util.HashMapDictionary;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds the body of a page for one node: controller stores rendered description, comments,
 * details and two file lists as request attributes, and getJspName picks the page that displays
 * them. Active nodes get all of these. Inactive nodes get only the description and a redirect id.
 */
public class BodyPSView extends ViewComponent {

	/**
	 * Keys under which controller and the helper lists store their results as request attributes,
	 * so the page can read them back by the same names.
	 */
	public static String DETAILS = "Body.DETAILS";
	public static String DESCRIPTION =  "Body.DESCRIPTION";
	public static String REDIRECT_ID = "Body.REDIRECT_ID";
	public static String COMMENTS =  "Body.COMMENTS";
	public static String MOREPAGES =  "Body.COMMENTS.MOREPAGES";
	public static String PAGE =  "Body.COMMENTS.PAGE";
	public static String TOPICS =  "Body.TOPICS";
	public static String TOPICS_MOREPAGES =  "Body.TOPICS.MOREPAGES";
	/**
	 * Not an attribute key: it is handed to FileList as the page parameter name for the topic
	 * list, as SUBTASKS_PAGE is for the subtask list.
	 */
	public static String TOPICS_PAGE =  "tp";
	public static String SUBTASKS =  "Description.SUBTASKS";
	public static String SUBTASKS_MOREPAGES =  "Body.SUBTASKS.MOREPAGES";
	public static String SUBTASKS_PAGE =  "sp";
	
	/**
	 * Name of the request parameter that holds the zero-based comments page number.
	 */
	public static String PARAM_COMMENTS_PAGE =  "cp";
	/**
	 * Comments shown per page; readComments asks for one extra row to find out whether a further
	 * page exists.
	 */
	private static int COMMENTS_LIMIT = 20;

	/**
	 * Fetches the single matching record of the node's own type from its parent collection and
	 * stores a Details object under DETAILS. If the response is null or the record set is empty,
	 * no attribute is set.
	 */
	private void readDetails(PSContext cntx) throws GwtEAuth, GwtServerException {

		CollectionViewRequest req = new CollectionViewRequest();

		ArrayList<String> fields = new ArrayList<String>();
		fields.add("issue_subtype_id");
		fields.add("assignee_id");
		fields.add("follow_up_id");
		fields.add("start_datetime");
		fields.add("due_datetime");
		fields.add("severity");
		fields.add("status");
		fields.add("milestone_id");
		fields.add("result_id");
		fields.add("actor_state");

		// Each function adds a derived column, such as milestone_name for milestone_id, which the
		// get calls below read by that name.
		req.getFunctions().add(RequestUtils.makeffName("milestone_id", "milestone_name"));
		req.getFunctions().add(RequestUtils.makeffName("issue_subtype_id", "subtype_name"));
		req.getFunctions().add(RequestUtils.makeffName("result_id", "result_name"));
		req.getFunctions().add(RequestUtils.makeffName("assignee_id", "assignee_name"));
		req.getFunctions().add(RequestUtils.makeffName("follow_up_id", "follow_up_name"));
		req.getFunctions().add(RequestUtils.makeffName("creator", "creator_name"));
		req.getFunctions().add(RequestUtils.makeffName("modifier", "modifier_name"));

		req.setColumns(fields);

		req.setLimit(1);
		req.setParentId(cntx.getNode().getDescriptor().getParentId());
		req.setScheme(cntx.getAuthScheme());
		req.setTarget(cntx.getNode().getDescriptor().getType());

		// The record is matched on the context's file id together with is_active equal to 2.
		HashMap<String, Object> where = new HashMap<String, Object>();
		where.put("id", cntx.getFileId());
		where.put("is_active", 2);
		req.setWhere(where);
		
		CollectionViewRequestHandler h = new CollectionViewRequestHandler();

		LongListResponse res = (LongListResponse) ServerInstance.executeOperation(cntx.getRequest(),cntx.getServletContext(), h, req);

		if(res==null) return;

		LongListDataRecordSet ds = new LongListDataRecordSet(res);

		if(ds.isEof()) return;

		// Unset fields read as empty strings through get and getDate.
		Details d = new Details();

		HashMapDictionary dic = new HashMapDictionary(cntx.getDictionary());

		FileFieldsTranslate ft = new FileFieldsTranslate(dic);

		d.setAssignee(get(ds, "assignee_name"));
		d.setResponsible(get(ds, "follow_up_name"));
		d.setDueDate(getDate(ds, "due_datetime", cntx));
		d.setStartDate(getDate(ds, "start_datetime", cntx));
		d.setIssueType(get(ds, "subtype_name"));

		d.setMilestone(get(ds, "milestone_name"));

		// Priority is left unset when severity is null, rather than mapped through the translator.
		if(!ds.fieldByName("severity").isNull()) {
			d.setPriority(ft.severityToString(ds.fieldByName("severity").getAsInt()));
		}

		d.setResult(get(ds, "result_name"));

		if(!ds.fieldByName("status").isNull()) {
			int state = ds.fieldByName("status").getAsInt();
			d.setState(ft.stateToString(state));
			// Stage is filled only for status 0, and only when actor_state is present; for other
			// states it stays unset.
			if(state == 0 && !ds.fieldByName("actor_state").isNull()) {
				d.setStage(ft.actorStateToString(ds.fieldByName("actor_state").getAsInt()));
			}
		}

		cntx.getRequest().setAttribute(DETAILS, d);
	}
		
	/**
	 * Returns an empty string instead of null for a null field, so Details never holds null for
	 * these values.
	 */
	private String get(IDataRecordSet ds, String field) {
		if(!ds.fieldByName(field).isNull()) {
			return ds.fieldByName(field).getAsString();
		}
		return "";
	}
	
	/**
	 * The field holds epoch milliseconds. It is formatted as short date and time in the context
	 * locale, or returned as an empty string when null.
	 */
	private String getDate(IDataRecordSet ds, String field, PSContext cntx) {
		if(!ds.fieldByName(field).isNull()) {
			return DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT, cntx.getLocale()).format(
							new Date(ds.fieldByName(field).getAsLong()));
		}
		return "";
	}

	/**
	 * Reads one page of comments on the current node, ordered by created. It renders each
	 * comment's ticket body to text and stores the list, a more-pages flag and the page number.
	 */
	private void readComments(PSContext context) throws GwtServerException, GwtEAuth {

		int page = 0;
		// A missing or non-numeric parameter leaves page at 0.
		if(context.getRequest().getParameter(PARAM_COMMENTS_PAGE)!=null) {
			try {
				page = Integer.parseInt(context.getRequest().getParameter(PARAM_COMMENTS_PAGE));
			} catch(NumberFormatException e) {
				// invalid page number: stay on the first page
			}
		}

		CollectionViewRequest req = new CollectionViewRequest();

		req.setParentId(context.getNode().getDescriptor().getId());
		req.setScheme(context.getAuthScheme());
		req.setTarget("com.beldevex.server.plugins.kernel.files.FTComment");
		// For page 2 this starts at row 40 and asks for 21 rows, rows 40 to 60. The twenty-first
		// row only signals that a next page exists.
		req.setStartFrom(page*COMMENTS_LIMIT);
		req.setLimit(COMMENTS_LIMIT+1);
		req.getColumns().add("id");
		req.getColumns().add("descr");
		req.getColumns().add("created");
		req.getColumns().add("creator");
		req.getOrderBy().add("created");

		req.getFunctions().add(RequestUtils.makeffName("creator", "creator_name"));
		req.getFunctions().add(RequestUtils.makeffUserSignature("creator", "creator_signature"));

		CollectionViewRequestHandler h = new CollectionViewRequestHandler();

		LongListResponse res = (LongListResponse) ServerInstance.executeOperation(context.getRequest(),context.getServletContext(), h, req);

		if(res==null) return;

		LongListDataRecordSet ds = new LongListDataRecordSet(res);
		DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, context.getLocale());

		int i = 0;
		boolean morePages = false;
		ArrayList<Comment> comments = new ArrayList<Comment>();
		while(!ds.isEof()) {
			// Reaching 20 with rows still left means the extra row arrived, so the loop stops
			// before adding it and sets morePages.
			if(i == COMMENTS_LIMIT) {
				morePages = true;
				break;
			}
			Comment com = new Comment();
			com.setCreated(df.format(new Date(ds.fieldByName("created").getAsLong())));
			com.setCreator(ds.fieldByName("creator_name").getAsString());
			
			if(!ds.fieldByName("creator_signature").isNull()) {
				com.setSignature(ds.fieldByName("creator_signature").getAsString());
			}

			// Only a ticket-typed descr with a ticket is rendered; otherwise the comment keeps no
			// description.
			if(ds.fieldByName("descr") instanceof TicketDataField) {

				TicketDataField tf = (TicketDataField)ds.fieldByName("descr");

				if(tf!=null&&tf.getTicket()!=null){

					PSRendererConfig rendererConfig = new PSRendererConfig(context);

					PSDatasetFactory dsFactory = new PSDatasetFactory(context);

					ViewRenderer r = new ViewRenderer(dsFactory, rendererConfig);
					ConvertParameters cp = new RSConvertParameters();
					cp.setAppBaseURL(ServerInstance.getServerInstance(context.getServletContext()).getServerUrl());
					// The file id given to the renderer is the comment's own id, not the viewed
					// node's.
					cp.setFileId(ds.fieldByName("id").getAsLong());
					r.render(tf.getTicket(), null, cp);

					com.setDescription(rendererConfig.getResult());
				}
			}
			comments.add(com);
			i++;
			ds.next();
		}

		// COMMENTS is set only when at least one comment was read, while MOREPAGES and PAGE are
		// set whenever a response came back.
		if(comments.size() > 0) context.getRequest().setAttribute(COMMENTS, comments);
		context.getRequest().setAttribute(MOREPAGES, new Boolean(morePages));
		context.getRequest().setAttribute(PAGE, new Integer(page));
	}


	/**
	 * Reads descr, plus redirect_id for an inactive node, for the current record. It renders the
	 * ticket into DESCRIPTION and stores REDIRECT_ID for inactive nodes.
	 */
	private void readDescription(PSContext cntx) throws GwtServerException, GwtEAuth {

		CollectionViewRequest req = new CollectionViewRequest();

		req.setParentId(cntx.getNode().getDescriptor().getParentId());
		req.setScheme(cntx.getAuthScheme());
		req.setTarget(cntx.getNode().getDescriptor().getType());

		req.getColumns().add("descr");
		// Requesting redirect_id only for inactive nodes is why index 1 of the values is read only
		// in that case below.
		if(!cntx.getNode().getDescriptor().isActive()){
			req.getColumns().add("redirect_id");
		}

		req.getWhere().put("id", cntx.getNode().getDescriptor().getId());
		req.getWhere().put("is_active", 2);

		CollectionViewRequestHandler h = new CollectionViewRequestHandler();

		LongListResponse res = (LongListResponse) ServerInstance.executeOperation(cntx.getRequest(),cntx.getServletContext(), h, req);

		// Value 0 corresponds to descr, the first column requested.
		if(res.getValues().size()>0) {
			Object ojb = res.getValues().get(0);
			if(ojb != null){
				GwtVariant v = new GwtStructCodec(cntx.getServletContext()).createVariant(ojb);
				if(v==null)return;

				// The decoded variant is cast to GwtTicketDef, so descr is expected to decode to a
				// ticket definition.
				TicketDef tdef = ((GwtTicketDef)v).getValue();

				PSRendererConfig rendererConfig = new PSRendererConfig(cntx);

				PSDatasetFactory dsFactory = new PSDatasetFactory(cntx);

				ViewRenderer r = new ViewRenderer(dsFactory, rendererConfig);
				ConvertParameters cp = new RSConvertParameters();
				cp.setAppBaseURL(ServerInstance.getServerInstance(cntx.getServletContext()).getServerUrl());
				cp.setFileId(cntx.getFileId());
				r.render(tdef, null, cp);

				cntx.getRequest().setAttribute(DESCRIPTION, rendererConfig.getResult());
			}

		}
		// REDIRECT_ID is stored even when the value is not a Long; in that case it is stored as
		// null.
		if(res.getValues().size() > 1 && !cntx.getNode().getDescriptor().isActive()){
			Long redirect_id = null;
			Object ojb = res.getValues().get(1);
			if(ojb !=null && ojb instanceof Long){
				redirect_id = (Long)ojb;
			}
			cntx.getRequest().setAttribute(REDIRECT_ID, redirect_id);
		}

	}



	/**
	 * Only these seven kernel file types get a Details block.
	 */
	private boolean hasDetails(String type) {
		return "com.beldevex.server.plugins.kernel.files.FTProject".equals(type) ||
			"com.beldevex.server.plugins.kernel.files.FTRequirements".equals(type) ||
			"com.beldevex.server.plugins.kernel.files.FTRequirement".equals(type) ||
			"com.beldevex.server.plugins.kernel.files.FTMilestones".equals(type) ||
			"com.beldevex.server.plugins.kernel.files.FTMilestone".equals(type) ||
			"com.beldevex.server.plugins.kernel.files.FTIssues".equals(type) ||
			"com.beldevex.server.plugins.kernel.files.FTIssue".equals(type);
	}

	/**
	 * The description is read first for every node. Comments, details and both lists are read only
	 * for active nodes.
	 */
	@Override
	public void controller(PSContext cntx) throws 
		GwtEAuth, 
		GwtServerException,
		FileNotFoundException
	{
		readDescription(cntx);

		if(cntx.getNode().getDescriptor().isActive()){
			
			readComments(cntx);
	
			if(hasDetails(cntx.getNode().getDescriptor().getType()))
				readDetails(cntx);
			
			FileList l;
			
			l = new FileList();
			l.setFiletype("com.beldevex.server.plugins.kernel.files.FTTopic");
			l.setLimit(20);
			l.setListParam(TOPICS);
			l.setMorePagesParam(TOPICS_MOREPAGES);
			l.setPageParam(TOPICS_PAGE);
			
			// Topics are ordered on modified through a DescField; the subtask list below sets no
			// order.
			CollectionViewRequest.DescField df = new CollectionViewRequest.DescField();
			df.setField("modified");
			l.setOrderBy(df);
			
			// Each FileList stores its page of results and more-pages flag under the keys set on
			// it just before get.
			l.get(cntx);
			
			l = new FileList();
			l.setFiletype("com.beldevex.server.plugins.kernel.files.FTIssue");
			l.setLimit(20);
			l.setListParam(SUBTASKS);
			l.setMorePagesParam(SUBTASKS_MOREPAGES);
			l.setPageParam(SUBTASKS_PAGE);

			l.get(cntx);

		}
	}

	/**
	 * Builds links to other files as the base URL plus /ps?f= and the file id.
	 */
	private class RSConvertParameters extends ConvertParameters {

		@Override
		public String getStaticLink(String fid) {
			// A single trailing slash is dropped, so a base ending in / with fid 42 yields the
			// base without the slash followed by /ps?f=42, with no doubled slash.
			String base = getAppBaseURL();
			if(base.endsWith("/"))
				base = base.substring(0, base.length()-1);

			return base+"/ps?f="+fid;
		}
	}

	@Override
	protected String getJspName(PSContext context) {
		// Inactive nodes get the separate page, which matches controller reading only the
		// description and redirect id for them.
		if(context.getNode().getDescriptor().isActive()){
			return "/WEB-INF/jsp/ps-body.jsp";
		}
		
		return "/WEB-INF/jsp/ps-body-del.jsp";
			
	}
}
