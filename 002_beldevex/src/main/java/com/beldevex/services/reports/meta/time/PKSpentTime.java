/*
 * Exposes spent-time records as a report dataset. getMetadata describes the columns, and
 * getRequest turns a dataset request into a CollectionViewRequest aimed at
 * com.evtanix.tm.CDTMSpentTime under a parent object. getData runs that request and converts each
 * returned record into a map from field name to DataField. Seven name fields are fetched through
 * helper functions from their id columns rather than as plain columns, and when null they come
 * back as the localized key val.clear. The client date field is virtual: it is never requested
 * from the server but computed per row from spent_date by parseTimeSpent.
 */
package com.beldevex.services.reports.meta.time;

import com.evtanix.datasets.IPKDataset;
import com.evtanix.datasets.PKDatasetDataRequest;
import com.evtanix.datasets.PKDatasetDataResponse;
import com.beldevex.commands.DataField;
import com.beldevex.commands.LocalizedException;
import com.beldevex.commands.LocalizedStringField;
import com.beldevex.document.datasets.ArgumentType;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.reports.meta.PkDatasetHelper;
import com.beldevex.services.util.LongListDataRecordSet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no mutable state, so getMetadata and getData can be called in any order and on any
 * instance.
 */
public class PKSpentTime implements IPKDataset{

	/**
	 * Fully qualified class name, handed to the metadata as its extension class name.
	 */
	public final String EXT_CLASSNAME = PKSpentTime.class.getName();
	/**
	 * Package name passed with each val.clear LocalizedStringField built in getData.
	 */
	public final String EXT_PACKAGE = PKSpentTime.class.getPackage().getName();

	public PKSpentTime() {
	}
	
	@Override
	public DatasetMetadata getMetadata() {
		// A new DatasetMetadata is built on every call, including the calls getRequest makes for
		// each requested field, so a change here affects both the published description and the
		// field validation.
		DatasetMetadata ds = new DatasetMetadata();
		ds.setName("com.beldevex.services.reports.meta.time.PKSpentTime");
		ds.setExtentionClassName(EXT_CLASSNAME);		
		ds.setDisplayNameKey("dataset.name");
		// The last argument of each create call is a display-name key; these keys are the ones
		// defined in PKSpentTimeLocalization.
		ds.addFieldMeta(FieldMetadata.create("spent_minutes", FieldDataType.TIME_AMOUNT, ArgumentType.NUMBER, "col.spentMinutes"));
		ds.addFieldMeta(FieldMetadata.create("spent_year", FieldDataType.INTEGER, ArgumentType.NUMBER, "col.year"));
		ds.addFieldMeta(FieldMetadata.create("spent_month", FieldDataType.MONTH, ArgumentType.MONTH, "col.month"));
		ds.addFieldMeta(FieldMetadata.create("spent_day", FieldDataType.INTEGER, ArgumentType.NUMBER, "col.day"));
		//this field is using for comparison on server
		ds.addFieldMeta(FieldMetadata.create("spent_date", FieldDataType.INTEGER, ArgumentType.NUMBER));
		//and this field is using for value representation on client (datepicker is util.Date based)
		FieldMetadata clientDate = FieldMetadata.create("spent_date_client", FieldDataType.DATE, ArgumentType.DATE, "col.date");
		// Being virtual makes getRequest skip this field, and getData fills it itself.
		clientDate.setVirtual(true);
		ds.addFieldMeta(clientDate);
		// The seven name fields from here down are resolved from id columns in getRequest instead
		// of being read directly.
		ds.addFieldMeta(FieldMetadata.create("spent_user_name", FieldDataType.STRING, ArgumentType.STRING, "col.user_name"));
		ds.addFieldMeta(FieldMetadata.create("initial_task_name", FieldDataType.STRING, ArgumentType.STRING, "col.initial_task_name"));
		ds.addFieldMeta(FieldMetadata.create("initial_task_project_name", FieldDataType.STRING, ArgumentType.STRING, "col.initial_task_project_name"));
		ds.addFieldMeta(FieldMetadata.create("initial_task_type_name", FieldDataType.STRING, ArgumentType.STRING, "col.initial_task_type_name"));
		ds.addFieldMeta(FieldMetadata.create("task_name", FieldDataType.STRING, ArgumentType.STRING, "col.task_name"));
		ds.addFieldMeta(FieldMetadata.create("task_project_name", FieldDataType.STRING, ArgumentType.STRING, "col.task_project_name"));
		ds.addFieldMeta(FieldMetadata.create("task_type_name", FieldDataType.STRING, ArgumentType.STRING, "col.task_type_name"));
		
		return ds;
	}

	/**
	 * Builds the server query for a dataset request; the helper receives the error key
	 * errors.NoParentId for the parent-id lookup.
	 */
	private CollectionViewRequest getRequest(PKDatasetDataRequest req) throws LocalizedException {
		PkDatasetHelper helper = new PkDatasetHelper(req.getLocale());
		
		Long parentId = helper.getParentId(req.getParams(), "errors.NoParentId");
		
		CollectionViewRequest cvr = new CollectionViewRequest();  
		
		// val.clear is the same key that getData uses for null name fields.
		helper.addCollectionViewParams(cvr, req.getParams(), getMetadata(), "val.clear");
		cvr.setScheme(req.getAuthScheme());
		
		cvr.setParentId(parentId);
		cvr.setTarget("com.evtanix.tm.CDTMSpentTime");
		
		// Every requested field is checked against the metadata, and an unknown name aborts the
		// whole request with a RuntimeException instead of being dropped.
		List<String> features = PkDatasetHelper.getCompleteFieldList(req.getParams());
		for (String fName: features){
			FieldMetadata mf = getMetadata().getFieldMeta(fName);
			
			if(mf==null){
				throw new RuntimeException("Unknown field <"+fName+"> for dataset "+req.getParams().getDatasetName());
			}
			if(mf.isVirtual()){
				continue;
			}
			
			// Each name field is requested as a function from its matching id column
			// (spent_user_name from spent_user_id, and so on), so only the remaining fields are
			// added as plain columns.
			if("spent_user_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("spent_user_id", "spent_user_name"));
			}else if("initial_task_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("initial_task_id", "initial_task_name"));
			}else if("initial_task_type_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("initial_task_type_id", "initial_task_type_name"));
			}else if("initial_task_project_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("initial_task_project_id", "initial_task_project_name"));
			}else if("task_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("task_id", "task_name"));
			}else if("task_type_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("task_type_id", "task_type_name"));
			}else if("task_project_name".equalsIgnoreCase(fName)){
				cvr.getFunctions().add(helper.getNameFFL("task_project_id", "task_project_name"));
			}else{
				cvr.getColumns().add(fName);
			}
		}
		
		
		// An order-by entry is a column name optionally followed by whitespace and a direction:
		// 'spent_minutes desc' splits into [spent_minutes, desc] and becomes a DescField, while
		// 'spent_minutes' or 'spent_minutes asc' add a plain ascending name.
		for(int i=0;i<req.getParams().getOrderBy().size(); i++){
			String col = (String) req.getParams().getOrderBy().get(i);
			
			// Sorting by the virtual client date is redirected to the stored spent_date column,
			// since the virtual field is never requested as a column.
			if ("spent_date_client".equalsIgnoreCase(col))
				col = "spent_date";
			
			String[] orderByField = col.split("\\s");
			
			if(orderByField.length==1){
				cvr.getOrderBy().add(new String(orderByField[0]));
			}else{
				if("desc".equalsIgnoreCase(orderByField[1])){
					CollectionViewRequest.DescField df = new CollectionViewRequest.DescField(orderByField[0]);
					cvr.getOrderBy().add(df);
				}else{
					cvr.getOrderBy().add(new String(orderByField[0]));
				}
			}
		}
		
		return cvr;
	}
	
	/**
	 * Converts an eight-character YYYYMMDD string into epoch milliseconds at local midnight. Null,
	 * any other length, or non-numeric parts give 0, so 0 stands for both missing and malformed
	 * input.
	 */
	public static long parseTimeSpent(final String date) {
		/* date may come as 20120302 string so we should handle that case properly
		 * if value as String has 8 chars then it has a format YYYYMMDD
		 */
		if (date == null)
			return 0;

		if (date.length() != 8)
			return 0;

		try {
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(4, 6));
			int day = Integer.parseInt(date.substring(6, 8));

			// The Date constructor counts years from 1900 and months from 0, so a year part of
			// 1999 becomes 99 and a month part of 01 becomes 0; the result uses the JVM's default
			// time zone.
			return new Date(year-1900, month-1, day).getTime();
		} catch (NumberFormatException e) {
			// simply convert it to 0 if value has bad format
			return 0;
		}
	}

	/**
	 * Runs the request built by getRequest and returns one map per record, in the order the server
	 * returned them, holding the fields listed in the request params.
	 */
	@Override
	public PKDatasetDataResponse getData(PKDatasetDataRequest req)
			throws LocalizedException {
		
		PKDatasetDataResponse result = new PKDatasetDataResponse();
		
		CollectionViewRequest cvr = getRequest(req);
		// The raw response is cast to LongListResponse on the next line, so any other response
		// type fails there with a ClassCastException.
		Object response = new CollectionViewRequestHandler().executeTransaction(req.getServer(), cvr);
		
		LongListDataRecordSet rec = new LongListDataRecordSet((LongListResponse)response);
		while(!rec.isEof()){
			HashMap<String, DataField> currentOne = new HashMap<String, DataField>();
			// Iterates getFields, not the complete field list that was used when building the
			// request.
			for(String fName: (List<String>) (List) req.getParams().getFields()){
				if ("spent_date_client".equalsIgnoreCase(fName)) {
					// Reads spent_date as a string and converts it, so a malformed value shows up
					// as 0 in the client date.
					long numericDate = parseTimeSpent(rec.fieldByName("spent_date").getAsString());
					currentOne.put("spent_date_client", new DataField(numericDate));
				} else {
					DataField df = rec.fieldByName(fName);
					// Null name fields are replaced with the localized val.clear text; null values
					// of other fields are passed through unchanged.
					if(df.isNull()){
						if("spent_user_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else if("initial_task_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else if("initial_task_type_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else if("initial_task_project_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else if("task_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else if("task_type_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else if("task_project_name".equalsIgnoreCase(fName)){
							currentOne.put(fName, new LocalizedStringField("val.clear", this.EXT_PACKAGE));
						}else{
							currentOne.put(fName, df);
						}
					}else{
						currentOne.put(fName, df);
					}
				}
			}
			result.getData().add(currentOne);
			
			// Advancing the record set here is what eventually reaches EOF; without it the loop
			// would never end.
			rec.next();
		}
			
		return result;
	}

}
