package com.beldevex.document.json;

import java.util.List;

/**
 * A JSON parser seen through plain methods, so code shared by the server and the browser client can
 * read JSON with either side's parser. Parsed values are opaque objects of the implementation.
 */
public interface IJSONAbstractParser {
	/**
	 * Parses an object; null when the text is not an object.
	 */
	Object parse(String json);

	/**
	 * Parses an array; null when the text is not an array.
	 */
	List<Object> parseArray(String json);

	Object readObject(Object jsonObject, String propName);

	String readString(Object jsonObject, String propName);

	String readStringDef(Object jsonObject, String propName, String defaultValue);

	boolean readBool(Object jsonObject, String propName);

	int readInt(Object jsonObject, String propName);

	List<Object> readArray(Object jsonObject, String propName);

	List<String> readStringArray(Object jsonObject, String propName);
}
