/*
 * Reads a JSON file listing OAuth providers into a map from each entry's key to an OAuthDescr. The
 * file must hold a top-level array. Each element that is an object with non-blank string key and
 * apiKey values becomes an entry; other elements are skipped. A LinkedHashMap keeps file order,
 * and a later entry with the same key replaces the earlier one at its original position.
 */
package com.beldevex.services.server.oauth;

import com.sdicons.json.model.JSONArray;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuthListReader {
	private final static String  KEY ="key";
	private final static String  API_KEY = "apiKey";
	private final static String  ICON = "icon";
	private final static String  TITLE = "title";
	private final static String  API_SECRET = "apiSecret";
	private final static String  DRIVER = "driver";

	static Log m_logger = LogFactory.getLog(OAuthListReader.class);

	/**
	 * Copies each known string field when it is present. A missing, null or non-string value
	 * leaves that field null, so title, icon, driver or secret may be absent even on an accepted
	 * entry.
	 */
	static private OAuthDescr parseEntry(JSONObject jsonObject) {
		OAuthDescr entry = new OAuthDescr();  

		JSONValue value = jsonObject.get(API_SECRET);
		if (value != null && !value.isNull() && value.isString())
			entry.setApiSecret(((JSONString)value).getValue());

		value = jsonObject.get(API_KEY);
		if (value != null && !value.isNull() && value.isString())
			entry.setApiKey(((JSONString)value).getValue());

		value = jsonObject.get(ICON);
		if (value != null && !value.isNull() && value.isString())
			entry.setIcon(((JSONString)value).getValue());

		value = jsonObject.get(TITLE);
		if (value != null && !value.isNull() && value.isString())
			entry.setTitle(((JSONString)value).getValue());

		value = jsonObject.get(DRIVER);
		if (value != null && !value.isNull() && value.isString())
			entry.setDriver(((JSONString)value).getValue());

		return entry;
	}

	/**
	 * Returns null when the file cannot be opened or parsing fails, and an empty map when the top
	 * value is not an array, so callers must tell these two results apart.
	 */
	static public Map<String, OAuthDescr> read(File file) {
		Map<String, OAuthDescr> ret = null;
		FileInputStream in = null;

		try{
			in = new FileInputStream(file);
			JSONParser parser = new JSONParser(in);
			ret = new LinkedHashMap<String, OAuthDescr>();

			JSONValue val = parser.nextValue();
			if (val==null || val.isNull() || !val.isArray())
				return ret;
			JSONArray arr = (JSONArray)val;

			for (int i=0; i<arr.size(); ++i){
				val = arr.get(i);

				if (val==null || val.isNull() || !val.isObject())
					continue;

				JSONObject obj = (JSONObject)val;
				JSONValue key = obj.get(KEY);
				JSONValue apikey = obj.get(API_KEY);
				if (key == null || key.isNull() || !key.isString()
						|| apikey == null || apikey.isNull() || !apikey.isString())
					continue;

				JSONString keyStr = (JSONString)key;
				JSONString apiKeyStr = (JSONString)apikey;

				// Blankness is tested on the trimmed text, but the stored key is the untrimmed
				// value, so " gh " is accepted and stored with its spaces.
				if (keyStr.getValue().trim().length()<=0 || apiKeyStr.getValue().trim().length()<=0)
					continue;

				ret.put(keyStr.getValue(), parseEntry(obj));
			}
		} catch (FileNotFoundException e) {
			// A missing file counts as no configuration and is not logged.
			return null;
		} catch (Exception e) {
			m_logger.error("Error reading OAuth configuration file", e);
			return null;
		} finally {
			// The stream is closed on every path, including the early returns.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore close failure
				}
			}
		}

		return ret;
	}
}
