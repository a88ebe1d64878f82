/*
 * Adapts the com.sdicons.json object model to IJSONAbstractParser, so callers hold parsed values
 * only as Object and pass them back in to read properties. parse and parseArray turn text into a
 * root value. The read methods then look up a named property on a JSONObject and convert it only
 * when its JSON type matches. A wrong node type, an absent property or a value of another JSON
 * type gives a fallback (null, the default string, false, 0 or an empty list) instead of an
 * exception. The class has no fields, so one instance can serve any number of documents.
 */
package com.beldevex.server.flexrept;

import com.sdicons.json.model.JSONArray;
import com.sdicons.json.model.JSONBoolean;
import com.sdicons.json.model.JSONInteger;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;
import com.beldevex.document.json.IJSONAbstractParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ServerJSONParser implements IJSONAbstractParser {

	/**
	 * Returns the very JSONObject held in the property, so changes to it show in the parent. Null
	 * covers both a non-object argument and a missing or non-object property.
	 */
	public Object readObject(Object jsonObject, String propName) {
		if(jsonObject instanceof JSONObject){
			JSONObject jo = (JSONObject)jsonObject;
			JSONValue vo  = jo.get(propName);
			if(vo != null && vo.isObject())
				 return (JSONObject)vo;
		}
		return null;
	}

	public String readString(Object jsonObject, String propName) {
		return readStringDef( jsonObject,  propName,"" );
	}

	/**
	 * A number, boolean or JSON null also yields the default, e.g. {"id": 5} read as "id" gives
	 * defaultValue, not "5".
	 */
	public String readStringDef(Object jsonObject, String propName, String defaultValue) {
		if(jsonObject instanceof JSONObject){
			JSONObject jo = (JSONObject)jsonObject;
			JSONValue vo  = jo.get(propName);
			if(vo != null && vo.isString()) {
				JSONString so = (JSONString) vo;
				return so.getValue();
			}
		}
		return defaultValue;
	}

	public boolean readBool(Object jsonObject, String propName) {
		if(jsonObject instanceof JSONObject){
			JSONObject jo = (JSONObject)jsonObject;
			JSONValue vo  = jo.get(propName);
			if(vo != null && vo.isBoolean()) {
				JSONBoolean so = (JSONBoolean) vo;
				return so.getValue();
			}
		}
		return false;
	}

	/**
	 * Only JSON integers count: 2.5 or "7" gives 0, the same as a missing property. intValue()
	 * narrows the stored number to int.
	 */
	public int readInt(Object jsonObject, String propName) {
		if(jsonObject instanceof JSONObject){
			JSONObject jo = (JSONObject)jsonObject;
			JSONValue vo  = jo.get(propName);
			if(vo != null && vo.isInteger()) {
				JSONInteger so = (JSONInteger) vo;
				return so.getValue().intValue();
			}
		}
		return 0;
	}

	/**
	 * Reads only the first JSON value. A root that is an array or scalar gives null, as does an
	 * empty text (a tag without data), and any parser failure is rethrown as RuntimeException.
	 */
	public Object parse(String json) {
		if(json == null || json.trim().length() == 0)
			return null;
		try{
			JSONParser parser = new JSONParser(new StringReader(json));

			JSONValue vRoot = parser.nextValue();
			if( !vRoot.isObject() )
				return null;
			return vRoot;
		}catch(Throwable e){
			// Throwable is caught, so malformed text surfaces as an unchecked RuntimeException
			// rather than as null.
			throw new RuntimeException(e);
		}
	}

	public List<Object> parseArray(String json) {
		try{
			JSONParser parser = new JSONParser(new StringReader(json));

			JSONValue vRoot = parser.nextValue();
			// A root that is an object or scalar gives null. For an array the elements go into a
			// new list, so adding or removing entries leaves the JSONArray unchanged.
			if( !vRoot.isArray() )
				return null;
			JSONArray ja = (JSONArray)vRoot;
			ArrayList<Object> vv = new ArrayList<Object>();
			for (int i=0; i<ja.size(); i++) vv.add(ja.get(i));
			return vv;
		}catch(Throwable e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing or non-array property gives null here, whereas readStringArray gives an empty
	 * list.
	 */
	public List<Object> readArray(Object jsonObject, String propName) {
		if(jsonObject instanceof JSONObject){
			JSONObject jo = (JSONObject)jsonObject;
			JSONValue vArray  = jo.get(propName);
			if(vArray != null && vArray.isArray()){
				JSONArray ja = (JSONArray)vArray;
				ArrayList<Object> vv = new ArrayList<Object>();
				for (int i=0; i<ja.size(); i++) vv.add(ja.get(i));
				return vv;
			}
		}
		return null;
	}


	/**
	 * Returns a list, not a boolean: the elements when the argument is an array JSONValue, and
	 * null for anything else, including a JSONObject.
	 */
	public List<Object> isArray(Object jsonObject) {
		if(jsonObject instanceof JSONValue){
			JSONValue vArray  = (JSONValue)jsonObject;
			if(vArray.isArray()){
				JSONArray ja = (JSONArray)vArray;
				ArrayList<Object> vv = new ArrayList<Object>();
				for (int i=0; i<ja.size(); i++) vv.add(ja.get(i));
				return vv;
			}
		}
		return null;
	}
	
	
	/**
	 * Non-string elements are skipped, so the result can be shorter than the JSON array. A missing
	 * property gives an empty list.
	 */
	public List<String> readStringArray(Object jsonObject, String propName) {
		if(jsonObject instanceof JSONObject){
			JSONObject jo = (JSONObject)jsonObject;
			JSONValue vRows = jo.get(propName);
			if(vRows != null && vRows.isArray()) {
				 ArrayList<String> sa = new ArrayList<String>();
				 JSONArray aRows = (JSONArray)vRows;
				 for (int i=0; i<aRows.size(); i++) {
					 JSONValue jv = aRows.get(i);
					 if(jv.isString()){
						 JSONString js = (JSONString)jv;
						 sa.add(js.getValue());
					 }
				 }
				 return sa;
			}
		}
		// FlexReportDeserializer adds the result to its lists unchecked
		return new ArrayList<String>();
	}

}
