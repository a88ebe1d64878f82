/*
 * Turns dataset factory parameters (a name, a condition and one or two string values) into filters
 * on a CollectionViewRequest, parsing each value by the data type in the field's metadata. Dates
 * are parsed by a ReportTextParser bound to the constructor's locale, using the two short
 * patterns. Every parse helper maps null or the text "null" to null and turns a bad value into a
 * RuntimeException that names the parameter. addCollectionViewParams is the main path. Static
 * helpers cap and de-duplicate distinct-value requests, and list every field a request touches.
 */
package com.beldevex.services.reports.meta;

import com.evtanix.datasets.PKDatasetDataRequest;
import com.beldevex.commands.LocalizedException;
import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.server.ReportTextParser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.services.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PkDatasetHelper {

	Locale m_locale;
	
	/**
	 * Built once per helper from the constructor locale; every date and date-time parse in this
	 * class goes through it.
	 */
	ReportTextParser m_parser;

	/**
	 * Passed to the parser as the date pattern: four-digit year, then two-digit month and day,
	 * with no separators; the date-time pattern adds an hour without a required leading zero and
	 * two-digit minutes.
	 */
	public static final String SHORT_DATE_FORMAT = "yyyyMMdd";
	public static final String SHORT_DATETIME_FORMAT = "yyyyMMdd H:mm";
	
	public PkDatasetHelper(Locale locale) {
		m_locale = locale;
		m_parser = new ReportTextParser(locale);
	}
	
	/**
	 * Returns a new request that applies the server function LFileName to fieldName and stores its
	 * output under resultName.
	 */
	public FieldFunctionRequest getNameFFL(String fieldName, String resultName) 
	{
		FieldFunctionRequest fffo = new FieldFunctionRequest();
		fffo.setFunctionName("com.beldevex.server.plugins.kernel.ff.LFileName");
		fffo.setFieldName(fieldName);
		fffo.setResultName(resultName);
		return fffo;
	}


	public FieldFunctionRequest getNameFFLN(String fieldName, String resultName) 
	{
		FieldFunctionRequest fffo = new FieldFunctionRequest();
		fffo.setFunctionName("com.beldevex.server.plugins.kernel.ff.LNamedDbIdName");
		fffo.setFieldName(fieldName);
		fffo.setResultName(resultName);
		return fffo;
	}

	
	/**
	 * Catches Throwable, so any parser failure surfaces as a RuntimeException carrying the value
	 * and parameter name; the original exception is not attached as its cause.
	 */
	public Long parseDateTime(String s,String param)
	{
		if( null == s || "null".equalsIgnoreCase(s) )
			return null;

		try{
			return new Long(m_parser.parseDateTime(s, SHORT_DATE_FORMAT, SHORT_DATETIME_FORMAT));
		}catch (Throwable e) {
			throw new RuntimeException("Value ["+ s +"] for parameter ["+param+"] is not a date/time");
		}
	
	}
	
	public Long parseDate(String s,String param)
	{
		if( null == s || "null".equalsIgnoreCase(s) )
			return null;

		try{
			return new Long(m_parser.parseDate(s, SHORT_DATE_FORMAT, SHORT_DATETIME_FORMAT));
		}catch (Throwable e) {
			throw new RuntimeException("Value ["+ s +"] for parameter ["+param+"] is not a date");
		}
	
	}
	/**
	 * Treats the parser's date result as epoch milliseconds and moves it to 23:59:59.999 of that
	 * day in the JVM default time zone, so it can serve as an inclusive upper bound covering the
	 * whole day.
	 */
	public Long parseDateTill(String s,String param)
	{
		if( null == s || "null".equalsIgnoreCase(s) )
			return null;

		try{
			long dd =  m_parser.parseDate(s, SHORT_DATE_FORMAT, SHORT_DATETIME_FORMAT);
			GregorianCalendar cd = new GregorianCalendar();
			cd.setTimeInMillis(dd);
			
			cd.set(GregorianCalendar.HOUR_OF_DAY, 23);
			cd.set(GregorianCalendar.MINUTE, 59);
			cd.set(GregorianCalendar.SECOND, 59);
			cd.set(GregorianCalendar.MILLISECOND, 999);
			
			return new Long(cd.getTimeInMillis());
			
		}catch (Throwable e) {
			throw new RuntimeException("Value ["+ s +"] for parameter ["+param+"] is not a date");
		}
	
	}
	
	/**
	 * Catches only NumberFormatException; Long.parseLong takes an optional sign and plain digits,
	 * so spaces, grouping separators or decimals are rejected.
	 */
	public Long parseNumber(String s,String param)
	{
		if( null == s || "null".equalsIgnoreCase(s) )
			return null;

		try{
			return new Long(Long.parseLong(s));
		}catch (NumberFormatException e) {
			throw new RuntimeException("Value ["+ s +"] for parameter ["+param+"] is not a number");
		}
	
	}

	public Double parseDouble(String s,String param)
	{
		if( null == s || "null".equalsIgnoreCase(s) )
			return null;

		try{
			return new Double(Double.parseDouble(s));
		}catch (NumberFormatException e) {
			throw new RuntimeException("Value ["+ s +"] for parameter ["+param+"] is not a number");
		}
	
	}
	
	/**
	 * Linear, case-insensitive search where the first match wins; returns null when no parameter
	 * matches, and a null name throws NullPointerException.
	 */
	public String getParamValue( DatasetFactoryParams dsd, String name ){
		for( int i = 0; i < dsd.getDatasetParams().size(); i++){
			if( name.equalsIgnoreCase(dsd.getDatasetParams().get(i).getName())){
				return dsd.getDatasetParams().get(i).getValue();
			}
		}
		return null;
	}
	
	/**
	 * Reads parent_id through the params object's own lookup; a present but non-numeric value
	 * throws NumberFormatException from Long.parseLong rather than the localized error.
	 */
	public Long getParentId(DatasetFactoryParams params, String idName) throws LocalizedException {
		String tmp = params.getParamValue("parent_id");
		
		if (tmp != null) {
			return Long.parseLong(tmp);
		} else {
			throw new LocalizedException("errors.NoParentId");
		}
	}
	
	/**
	 * Builds local midnight of the given day from its year, month and day fields, dropping any
	 * time and milliseconds.
	 */
	public Date getDayBegin(Date date){
		return new Date(date.getYear(),date.getMonth() , date.getDate(),0,0,0);
	}


	/**
	 * Parameters whose condition is not eq, between, daysbeforenow, daysafternow or in, or whose
	 * data type has no case, add no filter; eq fills the where map, and the other conditions add
	 * where expressions.
	 */
	public void addCollectionViewParams(CollectionViewRequest cvs, DatasetFactoryParams datasetfd, DatasetMetadata dm, String nullValue) {
		
	
		for( DatasetFactoryParam dfd : datasetfd.getDatasetParams()){
			if( "parent_id".equalsIgnoreCase(dfd.getName()) )
				continue;
			
			// Every parameter other than parent_id needs metadata here, otherwise the call to
			// isVirtual fails with NullPointerException.
			FieldMetadata fm = dm.getFieldMeta(dfd.getName());
			if( fm.isVirtual() )
				continue;
			if( "eq".equalsIgnoreCase(dfd.getCond()) && null != dfd.getValue()  ){
				switch( fm.getDataType() ){
				case INTEGER:
				case LONG:
				case MONTH:
				case DAY_OF_WEEK:
					cvs.getWhere().put(dfd.getName(), parseNumber(dfd.getValue(), dfd.getName()));
					break;
				case DATE:
					cvs.getWhere().put(dfd.getName(), parseDate(dfd.getValue(),dfd.getName()));
					break;
				case DATETIME:
					cvs.getWhere().put(dfd.getName(), parseDateTime(dfd.getValue(),dfd.getName()));
					break;
				case STRING:
					cvs.getWhere().put(dfd.getName(), new String( dfd.getValue() ));
					break;
				case DOUBLE:
					cvs.getWhere().put(dfd.getName(),  parseDouble(dfd.getValue(),dfd.getName()));
					break;
				}
			}else
			if( "between".equalsIgnoreCase(dfd.getCond()) && (null != dfd.getValue() || null != dfd.getValue2()) ){
				WhereExpr.ExprBetween be = new WhereExpr.ExprBetween();
				switch( fm.getDataType() ){
				case INTEGER:
				case LONG:
				case MONTH:
				case DAY_OF_WEEK:{
					be.setColumnName(dfd.getName());
					// Example: value null and value2 "10" gives a range from Long.MIN_VALUE to 10.
					Long v1 = null == dfd.getValue()?Long.MIN_VALUE:parseNumber(dfd.getValue(),dfd.getName()).longValue(); 
					Long v2 = null == dfd.getValue2()?Long.MAX_VALUE:parseNumber(dfd.getValue2(),dfd.getName()).longValue();  
					be.setFrom(v1);
					be.setTo(v2);
					cvs.getWhereExprs().add(be);
				}
					break;
				case DATE:
				{
					be.setColumnName(dfd.getName());
					Long v1 = null == dfd.getValue()?Long.MIN_VALUE:parseDate(dfd.getValue(),dfd.getName()).longValue(); 
					// Uses parseDateTill for the upper bound so that every moment of the end day
					// falls inside the range.
					Long v2 = null == dfd.getValue2()?Long.MAX_VALUE:parseDateTill(dfd.getValue2(),dfd.getName()).longValue();  
					be.setFrom(v1);
					be.setTo(v2);
					cvs.getWhereExprs().add(be);
				}
					break;
				case DATETIME:
				{
					be.setColumnName(dfd.getName());
					Long v1 = null == dfd.getValue()?Long.MIN_VALUE:parseDateTime(dfd.getValue(),dfd.getName()).longValue(); 
					Long v2 = null == dfd.getValue2()?Long.MAX_VALUE:parseDateTime(dfd.getValue2(),dfd.getName()).longValue();  
					be.setFrom(v1);
					be.setTo(v2);
					cvs.getWhereExprs().add(be);
				}
					break;
				case STRING:
				{
					be.setColumnName(dfd.getName());
					// String bounds have no extreme value, so a missing bound stays null.
					be.setFrom( null == dfd.getValue() ? null : new String(dfd.getValue()) );
					be.setTo( null == dfd.getValue2() ? null : new String(dfd.getValue2()) );
					cvs.getWhereExprs().add(be);
				}
					break;
				case DOUBLE:
				{
					be.setColumnName(dfd.getName());
					// Uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
					// double, not the most negative.
					Double v1 = null == dfd.getValue()?-Double.MAX_VALUE:parseDouble(dfd.getValue(),dfd.getName()).doubleValue(); 
					Double v2 = null == dfd.getValue2()?Double.MAX_VALUE:parseDouble(dfd.getValue2(), dfd.getName()).doubleValue();  
					be.setFrom(v1);
					be.setTo(v2);
					cvs.getWhereExprs().add(be);
				}
					break;
				}
			}else if( "daysbeforenow".equalsIgnoreCase(dfd.getCond()) && null != dfd.getValue()  ){
				WhereExpr.ExprBetween be = new WhereExpr.ExprBetween();
				switch( fm.getDataType() ){
				case DATE:
				case DATETIME:
				{
					be.setColumnName(dfd.getName());
					// The variable named from is the upper end, the current instant, and to is the
					// lower end; with value "7" the range is now minus 604800000 ms up to now.
					Long from = new Long( System.currentTimeMillis() );
					final long MSEC_IN_DAY = 1000l * 60*60*24;
					Long days = parseNumber(dfd.getValue(),dfd.getName());
					Long to = from - days * MSEC_IN_DAY;  
					be.setFrom(new Long(to.longValue()));
					be.setTo(new Long(from.longValue()));
					cvs.getWhereExprs().add(be);
				}
					break;
				}
			}else if( "daysafternow".equalsIgnoreCase(dfd.getCond()) && null != dfd.getValue()  ){
				WhereExpr.ExprBetween be = new WhereExpr.ExprBetween();
				switch( fm.getDataType() ){
				case DATE:
				case DATETIME:
				{
					be.setColumnName(dfd.getName());
					// Unlike daysbeforenow, the window starts at today's local midnight; with
					// value "3" it runs from midnight to midnight plus 259200000 ms.
					Long from = new Long( getDayBegin(new Date()).getTime() );
					final long MSEC_IN_DAY = 1000l * 60*60*24;
					Long days = parseNumber(dfd.getValue(),dfd.getName());
					Long to = from + days * MSEC_IN_DAY;  
					be.setFrom(new Long(from.longValue()));
					be.setTo(new Long(to.longValue()));
					cvs.getWhereExprs().add(be);
				}
					break;
				}
			}else if( "in".equalsIgnoreCase(dfd.getCond()) && null != dfd.getValue()  ){
				WhereExpr.ExprIn ein = new WhereExpr.ExprIn();
				{
					ein.setColumnName(dfd.getName());
					// Splits on commas and trims each token, so a single value cannot contain a
					// comma; a data type with no case leaves its slot null.
					String[] sVals = dfd.getValue().split(",");
					Object[] vals = new Object[sVals.length];
					for(int i = 0; i < sVals.length; i++){
						String str = sVals[i].trim();
						
						switch( fm.getDataType() ){
						case INTEGER:
						case LONG:
						case MONTH:
						case DAY_OF_WEEK:
							vals[i] = parseNumber(str, dfd.getName());
							break;
						case DATE:
							vals[i] = parseDate(str,dfd.getName());
							break;
						case DATETIME:
							vals[i] = parseDateTime(str,dfd.getName());
							break;
						case STRING:
							// The nullValue marker applies only to strings: a token equal to it
							// becomes a null entry so the list can match empty values.
							if (nullValue != null && nullValue.equals(str))
								vals[i] = null;
							else vals[i] = new String(str);
							break;
						case DOUBLE:
							vals[i] = parseDouble(str,dfd.getName());
							break;
						}
					}					
					ein.setVals(vals);
					cvs.getWhereExprs().add(ein);
				}
			}
		}
		
	}

	/**
	 * Whenever a distinct field is named, sets a fixed 10000-row limit, replacing any limit set
	 * earlier.
	 */
	public static void checkDistinctRequest(PKDatasetDataRequest dataReq, CollectionViewRequest req ) {
		if( dataReq.getDistinctFieldName() != null){
			req.setLimit(10000);
		}
	}

	/**
	 * The row width is the count of plain columns plus field functions; the flat value list is
	 * de-duplicated using that width together with the request's start offset and limit.
	 */
	public static void checkDistinctResponseData(PKDatasetDataRequest dataReq, CollectionViewRequest req, LongListResponse resp) {
		if( dataReq.getDistinctFieldName() != null){
			int columnsCount = req.getColumns().size() + req.getFunctions().size();
			resp.setValues(CollectionUtils.makeDistinct(resp.getValues() , columnsCount, 0, req.getStartFrom(), req.getLimit()));
		}
	}

	/**
	 * Returns complete list of fields: both specified and those used in where conditions and sort order
	 */
	public static List<String> getCompleteFieldList(DatasetFactoryParams params) {
		ArrayList<String> fields = new ArrayList<String>();
		for (String field : params.getFields()) {
			fields.add(field);
		}
		// Order is kept as selected fields first, then filter parameters, then order-by fields;
		// contains() skips duplicates, and parent_id is left out only when it comes from the
		// filter parameters.
		for( DatasetFactoryParam dfd : params.getDatasetParams()){
			if( "parent_id".equalsIgnoreCase(dfd.getName()) )
				continue;
			if(!fields.contains(dfd.getName()))
				fields.add(dfd.getName());
		}
		for (String field : params.getOrderBy()) {
			if(!fields.contains(field))
				fields.add(field);
		}
		
		return fields;
	}
}
