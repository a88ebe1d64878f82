/*
 * Converts between the GWT client wire structures (the Gwt* types) and the server-side soap
 * request and response objects, in both directions. Public decode methods create a server object
 * and fill it through private helpers layered like the request types: session scheme, then
 * headers, then paging, then collection-view details. Client values are unwrapped by getObject,
 * and server values are wrapped by createVariant, which recurses for hash maps. The only instance
 * state is the servlet context, read only to look up the server URL when rich text is converted.
 * Unsupported value or scheme types raise RuntimeException instead of being skipped.
 */
package com.beldevex.services.server.gwt;

import com.beldevex.cfg.AppSettings;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.gwtintf.core.GwtActionDescr;
import com.beldevex.gwtintf.core.GwtActivityCommand;
import com.beldevex.gwtintf.core.GwtActivityData;
import com.beldevex.gwtintf.core.GwtAuthScheme;
import com.beldevex.gwtintf.core.GwtBasicRequest;
import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtBatchRequest;
import com.beldevex.gwtintf.core.GwtBatchResponse;
import com.beldevex.gwtintf.core.GwtByteArray;
import com.beldevex.gwtintf.core.GwtCLOBValue;
import com.beldevex.gwtintf.core.GwtClientId;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtColumnBetween;
import com.beldevex.gwtintf.core.GwtColumnExpr;
import com.beldevex.gwtintf.core.GwtColumnExprValued;
import com.beldevex.gwtintf.core.GwtExprColumnOr;
import com.beldevex.gwtintf.core.GwtExprContains;
import com.beldevex.gwtintf.core.GwtExprContainsWord;
import com.beldevex.gwtintf.core.GwtExprEqual;
import com.beldevex.gwtintf.core.GwtFieldFunctionRequest;
import com.beldevex.gwtintf.core.GwtHashMap;
import com.beldevex.gwtintf.core.GwtInExpr;
import com.beldevex.gwtintf.core.GwtLongListRequest;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.core.GwtModificationResponse;
import com.beldevex.gwtintf.core.GwtNotNullExpr;
import com.beldevex.gwtintf.core.GwtNull;
import com.beldevex.gwtintf.core.GwtNumber;
import com.beldevex.gwtintf.core.GwtOAuthScheme;
import com.beldevex.gwtintf.core.GwtOperation;
import com.beldevex.gwtintf.core.GwtOrderByDesc;
import com.beldevex.gwtintf.core.GwtPlainAuthScheme;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtSessionAuthScheme;
import com.beldevex.gwtintf.core.GwtSessionRequest;
import com.beldevex.gwtintf.core.GwtString;
import com.beldevex.gwtintf.core.GwtTextFieldsQuery;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.gwtintf.core.GwtVUnknown;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.gwtintf.core.GwtWhereExpr;
import com.beldevex.gwtintf.extended.GwtArrayOfLong;
import com.beldevex.misc.WikiUrlResolver;
import com.beldevex.server.HtmlWikiParser;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.soap.ActionDescr;
import com.beldevex.server.soap.ActivityCommand;
import com.beldevex.server.soap.ActivityData;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.BasicRequest;
import com.beldevex.server.soap.BasicResponse;
import com.beldevex.server.soap.BatchRequest;
import com.beldevex.server.soap.BatchResponse;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.OAuthScheme;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.services.util.ServerInstance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.util.ParserException;

public class GwtStructCodec {
	
	/**
	 * MIME types are compared case-insensitively. Rich text from the client is turned into wiki
	 * text, wiki is the type stored for every client CLOB, and XML CLOBs from the server become
	 * ticket definitions.
	 */
	static public final String MIME_WIKI = "text/tfwiki"; 
	static public final String MIME_RICHTEXT = "text/richtext"; 
	static public final String MIME_XML = "text/xml"; 

	private static Log m_logger = LogFactory.getLog(GwtStructCodec.class);
	
	/**
	 * Used only by getObject, to read AppSettings.SERVERURL when no base URL is passed for a
	 * rich-text conversion.
	 */
	ServletContext m_context;

	public GwtStructCodec(ServletContext context) {
		m_context = context;
	}
	
	/**
	 * Unwraps one client variant into the plain value the server objects expect, choosing by
	 * runtime subclass. Both Java null and GwtNull give null. aBaseUrl matters only for rich-text
	 * CLOBs: decodeModificationRequest passes the request's app base URL for property values, and
	 * every other caller passes null, so those fall back to the configured server URL.
	 */
	public Object getObject(GwtVariant var, String aBaseUrl)
	{
		if(var == null || var instanceof  GwtNull) return null;
		
		if(var instanceof GwtByteArray)
		{
			GwtByteArray bArr = (GwtByteArray)var;
			try {
				// The variant carries a string, and the server receives that string's UTF-8 bytes.
				// Since UTF-8 is a standard charset, the catch only satisfies the checked
				// exception.
				return bArr.getValue().getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}else if(var instanceof GwtNumber){
			return ((GwtNumber) var).getValue();
		}else if(var instanceof GwtArrayOfLong){
			// Unboxes into a primitive long[]. Each element must be non-null, because unboxing a
			// null Long throws NullPointerException.
			Long[] lVals = ((GwtArrayOfLong) var).getValue();
			long [] longArray = new long[lVals.length];
			for(int i=0;i<lVals.length; ++i)
				longArray[i] = lVals[i];
			return longArray;
		}else if(var instanceof GwtString){
			return ((GwtString) var).getValue();
		}else if(var instanceof GwtClientId){
			ClientId clId = new ClientId();
			clId.setClientId(((GwtClientId)var).getClientId());
			return clId;
		}else if(var instanceof GwtActivityCommand){
			// Only the action descriptor's name and data are copied, and gCmd.getActionDescr()
			// must be non-null.
			ActivityCommand cmd = new ActivityCommand();
			GwtActivityCommand gCmd = (GwtActivityCommand)var;
			ActionDescr descr = new ActionDescr();
			descr.setData(gCmd.getActionDescr().getData());
			descr.setName(gCmd.getActionDescr().getName());
			cmd.setActionDescr(descr);
			return cmd;
		}else if(var instanceof GwtOrderByDesc){
			// A descending order-by marker becomes a DescField naming the column, which is how
			// decodeCollectionViewRequest passes descending sorts through.
			CollectionViewRequest.DescField df = new CollectionViewRequest.DescField(); 
			df.setField(((GwtOrderByDesc)var).getOrderByField());
			return df;
		}else if(var instanceof GwtCLOBValue){
			CLOBValue aCLOB = null;
			// Only rich text is parsed. The base URL for link resolution is taken from the
			// argument, then from the SERVERURL setting, and last from an empty string, so the
			// resolver never receives null.
			if ( MIME_RICHTEXT.equalsIgnoreCase(((GwtCLOBValue)var).getMimeType()) ) {
				m_logger.debug("getObject >> Convert from "+MIME_RICHTEXT+" to "+MIME_WIKI);
				try {
					String aBaseUrl2 = aBaseUrl;
					if (aBaseUrl2==null) aBaseUrl2 = (String) AppSettings.getSetting(m_logger, m_context, AppSettings.SERVERURL);
					if (aBaseUrl2==null) aBaseUrl2 = "";
					HtmlWikiParser parser = new HtmlWikiParser (new WikiUrlResolver(aBaseUrl2), 1);
					String html = "";
					try {
						html = parser.parse(((GwtCLOBValue)var).getValue());
					}
					catch(ParserException px) {
						// Parser failures are wrapped unchecked so getObject declares no checked
						// exceptions. The finally block still logs the exit when parsing throws.
						throw new RuntimeException(px);
					}
					aCLOB = new CLOBValue(MIME_WIKI, html);
				} finally {
					m_logger.debug("getObject << Convert");
				}
			}
			else {
				aCLOB = new CLOBValue(MIME_WIKI, ((GwtCLOBValue)var).getValue()); //anything else is taken as wiki text
			}
			return aCLOB;
		} else {
			// Any other variant subclass is rejected, and its class name is put in the message.
			throw new RuntimeException("GwtStructCodec/getObject: Unknown data type: "+var.getClass().getName());
		}
	}
	
	/**
	 * Keys must all be String. Values go back through createVariant, so a nested HashMap becomes a
	 * nested GwtHashMap. A non-string key aborts the whole conversion, not just that entry.
	 */
	private HashMap<String, GwtVariant> convertHashMap(HashMap<Object, Object> hm)
	{
		HashMap <String, GwtVariant> gwv = new HashMap<String,GwtVariant>();
		
		for(Object key : hm.keySet()){
			if(key instanceof String){
				gwv.put((String)key, createVariant(hm.get(key)));				
			}
			else {
				throw new RuntimeException("Unexpected key type in hashmap: "+key.getClass().getName());
			}
		}
		return gwv;
	}
	/**
	 * Wraps a server value into a client variant, the reverse of getObject. Null returns Java
	 * null, not GwtNull. Checks run in order, so any Number subclass becomes GwtNumber. Only a
	 * boxed Long[] matches the array branch, so a primitive long[] ends in the unknown-type
	 * exception.
	 */
	public GwtVariant createVariant(Object obj)
	{
		if(obj == null) return null;
		else if(obj instanceof Number) {
			GwtNumber res = new GwtNumber();
			res.setValue((Number)obj);
			return res;
		}else if(obj instanceof String){
			GwtString res = new GwtString();
			res.setValue((String)obj);
			return res;		
		}else if(obj instanceof Long[]){
			GwtArrayOfLong gaol = new GwtArrayOfLong();
			gaol.setValue((Long[])obj);
			return gaol;		
		}else if(obj instanceof byte[]){ 
			GwtByteArray res = new GwtByteArray();
			try {
				ObjectInputStream st = new ObjectInputStream(new ByteArrayInputStream((byte[])obj));
				Object obj1 = st.readObject();
				if(obj1 == null) res.setValue("null");
				else res.setValue(obj1.toString());
				return res;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}else if(obj instanceof HashMap){
			GwtHashMap ghm = new GwtHashMap();
			ghm.setMap(convertHashMap((HashMap)obj));
			return ghm;
		}else if(obj instanceof ClientId){
			GwtClientId git = new GwtClientId();
			git.setClientId(((ClientId)obj).getClientId());
			return git;
		}else if(obj instanceof CLOBValue){
			m_logger.trace("createVariant: CLOBValue");
			CLOBValue ticket = (CLOBValue) obj;
			// XML content is deserialized into a TicketDef and sent as a GwtTicketDef. Every other
			// MIME type is copied field by field with its MIME type kept, and for those
			// getCreated() must be non-null.
			if ( MIME_XML.equalsIgnoreCase( ticket.getMimeType()) ) {
				m_logger.trace("XML: ["+ticket.getValue()+"]");
				WikiDOMDeserializer wikiDOMDeserializer = new WikiDOMDeserializer();
				TicketDef ticketDef = wikiDOMDeserializer.deserialize(ticket.getValue());
				return new GwtTicketDef(ticketDef);
			}
			else {
				m_logger.trace("Wiki: ["+ticket.getValue()+"]");
				GwtCLOBValue gcv = new GwtCLOBValue();
				gcv.setCreated(ticket.getCreated().getTime());
				gcv.setCreatorId(ticket.getCreatorId());
				gcv.setCreatorNickName(ticket.getCreatorNickName());
				gcv.setMimeType(ticket.getMimeType());
				gcv.setValue(ticket.getValue());
				return gcv;
			}
		}else if(obj instanceof ActivityData){
			// List elements are cast to ActionDescr, and only the name and data of each one are
			// carried over.
			ActivityData actd = (ActivityData)obj;
			GwtActivityData gwt_ad = new GwtActivityData();
			for(int i = 0; i < actd.getActionDescrs().size(); ++i){
				ActionDescr src = (ActionDescr)actd.getActionDescrs().get(i);
				GwtActionDescr act = new GwtActionDescr();
				act.setData(src.getData());
				act.setName(src.getName());
				gwt_ad.getActionDescrs().add(act);
			}
			return gwt_ad;
		}else if( obj instanceof VUnknown) {
			// No data is carried for an unknown value, only the marker type.
			GwtVUnknown vu = new GwtVUnknown();
			return vu;
		}
		else{ 
			throw new RuntimeException("GwtStructCodec: Unknown data type: "+obj.getClass().getName());
		}
	}
	
	/**
	 * Supports the plain, session and OAuth schemes. A null scheme returns null, so the request
	 * carries no scheme, while an unrecognized non-null scheme throws.
	 */
	public AuthScheme decodeScheme(GwtAuthScheme scheme) {
		if(scheme instanceof GwtPlainAuthScheme) {
			PlainAuthScheme res = new PlainAuthScheme();
			res.setUserName(((GwtPlainAuthScheme)scheme).getUserName());
			res.setPassword(((GwtPlainAuthScheme)scheme).getPassword());
			return res;
		} else if(scheme instanceof GwtSessionAuthScheme) {
			SessionAuthScheme res = new SessionAuthScheme();
			res.setSession(((GwtSessionAuthScheme)scheme).getSession());
			return res;
		} else if(scheme instanceof GwtOAuthScheme) {
			OAuthScheme res = new OAuthScheme();
			res.setOAuthId(((GwtOAuthScheme)scheme).getOauthId());
			return res;
		} else {
			if(scheme != null)
				throw new RuntimeException("GwtStructCodec: Unknown GwtAuthScheme type: "+scheme.getClass().getName());
			return null;
		}
	}

	/**
	 * Only plain and session schemes are encoded, so an OAuthScheme or any other non-null type
	 * reaching this method throws. Null returns null.
	 */
	public GwtAuthScheme encodeScheme(AuthScheme scheme) {
		if(scheme instanceof PlainAuthScheme){
			GwtPlainAuthScheme gas = new GwtPlainAuthScheme();
			gas.setUserName(((PlainAuthScheme)scheme).getUserName());
			gas.setPassword(((PlainAuthScheme)scheme).getPassword());
			return gas;
		}else if(scheme instanceof SessionAuthScheme){
			GwtSessionAuthScheme gsa = new GwtSessionAuthScheme();
			gsa.setSession(((SessionAuthScheme) scheme).getSession());
			return gsa;
		}else if(scheme != null)
			throw new RuntimeException("GwtStructCodec: Unknown AuthScheme type: "+scheme.getClass().getName());
		return null;
	}
	
	/**
	 * Copies entries into the target's existing map, overwriting any key already present. Values
	 * are passed through without variant conversion.
	 */
	private void decodeHeaders(HashMap<String, Serializable> from, Map<String, Object> to) {
		for (String key : from.keySet()) {
			to.put(key, from.get(key));
		}
	}
	
	private void decodeBasicRequest(GwtBasicRequest from, BasicRequest to) {
		decodeHeaders(from.getHeaders(), to.getHeaders());
	}
	
	private void decodeSessionRequest(GwtSessionRequest from, SessionRequest to){
		to.setScheme(decodeScheme(from.getScheme()));
	}
	
	/**
	 * Fills the session scheme and headers first, then the paging fields, which the
	 * collection-view decoding relies on by calling this first.
	 */
	private void decodeLongListRequest(GwtLongListRequest from, LongListRequest to) {
		decodeSessionRequest(from, to);
		decodeBasicRequest(from, to);
		to.setLimit(from.getLimit());
		to.setStartFrom(from.getStartFrom());
	}
	
	/**
	 * Each header key is cast to String, so a non-string key would raise ClassCastException.
	 * Values are copied as they are.
	 */
	private void encodeBasicResponse(BasicResponse from, GwtBasicResponse to){
		Map srcMap = from.getHeaders();
		for(Object key : srcMap.keySet())
			to.getHeaders().put((String)key, srcMap.get(key));
	}
	
	/**
	 * Copies the column names, then converts the flat value list one value at a time, and only
	 * then copies the status and headers. Any value conversion failure aborts the whole response.
	 */
	public GwtLongListResponse encodeLongListResponse(LongListResponse from) throws GwtServerException{
		GwtLongListResponse res = new GwtLongListResponse();
		
		int count = from.colNames().size();
		
		for(int i=0; i < count; ++i)
			res.colNames().add(from.colNames().get(i));
		
		// i is declared outside the loop so the catch can report the failing column. For example,
		// with 3 columns a failure at i = 7 reports colNames[7 % 3], which is colNames[1].
		int i = 0;
		try {
			for(; i < from.values().size(); ++i)
				res.values().add(createVariant(from.values().get(i)));
		} catch(RuntimeException x) {
			// values are laid out row by row, so the column is the index modulo the column count
			m_logger.error("Unable to convert value for field "+from.colNames().get(i%count), x);
			// The failure is logged with its cause, then rethrown in the form ServerInstance
			// builds for the GWT client.
			throw ServerInstance.createGwtException(x);
		}

		res.setSourceStatus(from.getSourceStatus());
		encodeBasicResponse(from, res);
		return res;
	}

	/**
	 * Builds on the long-list decoding, then copies the parent, target, functions, columns, where
	 * map, order-by, args and where expressions in that order. Values here are decoded with a null
	 * base URL.
	 */
	private void decodeCollectionViewRequest(GwtCollectionViewRequest from, CollectionViewRequest to){
		decodeLongListRequest(from, to);
		to.setParentId(from.getParentId());
		to.setTarget(from.getTarget());
		to.setParentOf(from.getParentOf());
		
		for(int i = 0; i < from.getFunctions().size(); ++i){
			// Entries are cast to GwtFieldFunctionRequest, and the field, function and result
			// names are copied into a new server object.
			GwtFieldFunctionRequest req =(GwtFieldFunctionRequest)from.getFunctions().get(i);
			FieldFunctionRequest freq = new FieldFunctionRequest();
			freq.setFieldName(req.getFieldName());
			freq.setFunctionName(req.getFunctionName());
			freq.setResultName(req.getResultName());
			to.getFunctions().add(freq);
		}
		
		for(int i = 0; i < from.getColumns().size(); ++i)
			to.getColumns().add(from.getColumns().get(i));
		
		// Unlike order-by and args, where-map values are cast to GwtVariant without a check, so a
		// non-variant value raises ClassCastException.
		for(String key : from.getWhere().keySet())
			to.getWhere().put(key, getObject((GwtVariant)from.getWhere().get(key), null));
		
		for(int i = 0; i < from.getOrderBy().size(); i++)
		{
			// Variant entries, such as descending markers, are decoded, and non-variant entries
			// are added unchanged.
			Object o = from.getOrderBy().get(i);
			if(o instanceof GwtVariant)
				to.getOrderBy().add(getObject((GwtVariant)o, null));
			else
				to.getOrderBy().add(o);
		}
		
		for(int i =0; i < from.getArgs().size(); i++)
		{
			Object o = from.getArgs().get(i);
			if(o instanceof GwtVariant)
				to.getArgs().add(getObject((GwtVariant)o, null));
			else
				to.getArgs().add(o);
		}
		
		// An expression of an unrecognized kind is decoded to null and is still added to the list.
		for(GwtWhereExpr e : from.getWhereExprs())
			to.getWhereExprs().add(getWhereExpr(e));
	}
	
	/**
	 * Picks the server class from the client subclass and copies the value without getObject
	 * conversion. Any other subclass returns null.
	 */
	private WhereExpr.ColumnExprValued getColumnExprValued(GwtColumnExprValued got)
	{
		WhereExpr.ColumnExprValued res = null;
		if(got instanceof GwtExprContains)
			res = new WhereExpr.ExprContains();
		else if(got instanceof GwtExprContainsWord)
			res = new WhereExpr.ExprContainsWord();
		else if(got instanceof GwtExprEqual)
			res = new WhereExpr.ExprEquals();
		if(res != null) 
			res.setValue(got.getValue());
		return res;		
	}
	
	/**
	 * Maps the IN, BETWEEN, NOT NULL and valued column expressions, then sets the column name on
	 * whichever was built. An unrecognized kind returns null.
	 */
	private WhereExpr.ColumnExpr getColumnExpr(GwtColumnExpr got)
	{
		WhereExpr.ColumnExpr res = null;
		if(got instanceof GwtInExpr){
			GwtInExpr gin = (GwtInExpr)got;
			WhereExpr.ExprIn in = new WhereExpr.ExprIn();
			// IN values are converted element by element, so variants are decoded while raw values
			// are kept.
			Object [] val = new Object[gin.getValues().length];
			for(int i = 0; i < gin.getValues().length; ++i){
				Object o = gin.getValues()[i]; 
				if(o instanceof GwtVariant)
					val[i] = getObject((GwtVariant)o, null);
				else
					val[i] = o;
			}
			in.setVals(val);
			res = in;
		}else if(got instanceof GwtColumnBetween){
			GwtColumnBetween gbt = (GwtColumnBetween)got;
			WhereExpr.ExprBetween bt = new WhereExpr.ExprBetween();
			// Both bounds are treated alike: a variant is decoded, and anything else is kept as it
			// is.
			Object o = gbt.getFrom();
			if(o instanceof GwtVariant)
				bt.setFrom(getObject((GwtVariant)o, null));
			else bt.setFrom(o);
			o = gbt.getTo();
			if(o instanceof GwtVariant)
				bt.setTo(getObject((GwtVariant)o, null));
			else bt.setTo(o);
			res = bt;
		}else if(got instanceof GwtNotNullExpr){
			res = new WhereExpr.ExprNotNull();
		}else if(got instanceof GwtColumnExprValued){
			res = getColumnExprValued((GwtColumnExprValued)got);
		}
		if(res != null)
			res.setColumnName(got.getColumnName());
		return res;
	}

	/**
	 * Dispatches on the expression kind, and the negation flag is applied to any recognized
	 * result. Inside an OR expression each column expression goes through getColumnExpr, so
	 * unrecognized members add null entries.
	 */
	private WhereExpr getWhereExpr(GwtWhereExpr got)
	{
		WhereExpr res = null;
		if(got instanceof GwtColumnExpr){
			res = getColumnExpr((GwtColumnExpr)got);
		}else if(got instanceof GwtTextFieldsQuery){
			GwtTextFieldsQuery gtfq = (GwtTextFieldsQuery)got; 
			WhereExpr.TextFieldsQuery tfq = new WhereExpr.TextFieldsQuery();
			tfq.setQuery(gtfq.getQuery());
			res = tfq;
		}else if(got instanceof GwtExprColumnOr){
			GwtExprColumnOr ocor = (GwtExprColumnOr)got;
			WhereExpr.ExprColumnOr cor = new WhereExpr.ExprColumnOr();
			for(GwtColumnExpr gce : ocor.getColExprs())
				cor.getColExprs().add(getColumnExpr(gce));
			res = cor;
		}
		if(res != null)
			res.setNot(got.isNot());
		return res;
	}
	
	/**
	 * Decodes the batch's own scheme and headers, then each modification request in order into an
	 * array of the same length. Each modification request also decodes its own scheme and headers.
	 */
	public BatchRequest decodeBatchRequest(GwtBatchRequest from) {
		BatchRequest to = new BatchRequest();
		decodeSessionRequest(from, to);
		decodeBasicRequest(from, to);
		ModificationRequest[] requests = new ModificationRequest[from.getRequests().length];
		for(int i=0; i < requests.length; i++)
			requests[i] = decodeModificationRequest(from.getRequests()[i]);
		to.setRequests(requests);
		return to;
	}
	
	/**
	 * Encodes responses position by position, so index i answers request i, and only the responses
	 * array is set.
	 */
	public GwtBatchResponse encodeBatchResponse(BatchResponse from) {
		GwtBatchResponse to = new GwtBatchResponse();
		GwtModificationResponse[] responses = new GwtModificationResponse[from.getResponses().length];
		for(int i=0; i < responses.length; i++)
			responses[i] = encodeModificationResponse(from.getResponses()[i]);
		to.setResponses(responses);
		return to;
	}
	
	public CollectionViewRequest decodeCollectionViewRequest(GwtCollectionViewRequest from) {
		CollectionViewRequest to = new CollectionViewRequest();
		decodeCollectionViewRequest(from, to);
		return to;
	}
	
	/**
	 * Unlike the private overload, this also copies the headers.
	 */
	public SessionRequest decodeSessionRequest(GwtSessionRequest from) {
		SessionRequest to = new SessionRequest();
		decodeSessionRequest(from, to);
		decodeBasicRequest(from, to);
		return to;
	}

	/**
	 * Operation ids and targets are decoded with a null base URL. Property values use the
	 * request's app base URL, so links in rich-text properties resolve against the client's
	 * address. Non-variant properties pass through unchanged.
	 */
	public ModificationRequest decodeModificationRequest(GwtModificationRequest from){
		ModificationRequest to = new ModificationRequest();
		to.setParentId(from.getParentId());
		to.setParentOf(from.getParentOf());
		for(int i = 0; i < from.getOperations().size(); ++i){
			Operation op = new Operation();
			GwtOperation gop = (GwtOperation)from.getOperations().get(i);
			op.setId(getObject(gop.getId(), null));
			op.setTarget(getObject(gop.getTarget(), null));
			for(String key : gop.getProps().keySet()){
				Object o = gop.getProps().get(key);
				if(o instanceof GwtVariant)
					op.setProp(key, getObject((GwtVariant)o, from.getAppBaseUrl()));
				else
					op.setProp(key, o);
			}
			to.getOps().add(op);
		}
		// Scheme and headers are decoded after the operations; neither step reads the operation
		// list.
		decodeSessionRequest(from, to);
		decodeBasicRequest(from, to);
		return to;
	}
	
	/**
	 * Copies the id map entry by entry through raw Map casts, leaving keys and values unconverted,
	 * and then the headers.
	 */
	public GwtModificationResponse encodeModificationResponse(ModificationResponse resp){
		GwtModificationResponse res = new GwtModificationResponse();
		Map map = resp.getIdMap();
		for(Object key : map.keySet()){
			((Map) res.getIdMap()).put(key, map.get(key));
		}
		encodeBasicResponse(resp, res);
		return res;
	}
}
