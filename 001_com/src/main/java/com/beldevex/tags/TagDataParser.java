/*
 * Turns a JSON array of tag records, taken from a DataField or a string, into TagData objects,
 * reading all JSON through the given IJSONAbstractParser. Null, empty or non-array input gives an
 * empty list.
 */
package com.beldevex.tags;

import com.beldevex.commands.DataField;
import com.beldevex.document.json.IJSONAbstractParser;

import java.util.ArrayList;
import java.util.List;

public class TagDataParser {
	private static String DEFAULT_COLOR = "#f79631";

	/**
	 * The record's data string is itself JSON and is parsed again. DEFAULT_COLOR is used when
	 * parse gives null, when there is no props object, or when tagColor is not a string.
	 */
	private static String getColorFromFileProps(String propsString,IJSONAbstractParser parser) {
		Object propsRoot = parser.parse(propsString);
		if(propsRoot!=null){
			Object props = parser.readObject(propsRoot, "props");
			if(props!=null)
				return parser.readStringDef(props, "tagColor", DEFAULT_COLOR);
		}
		return DEFAULT_COLOR;
	}
	
	public static final List<TagData> parseData(DataField df,IJSONAbstractParser parser) {
		ArrayList<TagData> result = new ArrayList<TagData>();
		if (df.isNull() || "".equals(df.getAsString()))
			return result;
		return parseString(df.getAsString(),parser);
	}

	public static final List<TagData> parseString(String jsonArrayStr,IJSONAbstractParser parser) {
		ArrayList<TagData> result = new ArrayList<TagData>();
		if (jsonArrayStr == null || "".equals(jsonArrayStr))
			return result;
		
		List<Object> array = parser.parseArray(jsonArrayStr);
		if (array != null) {
			for (Object o : array){
				if (o != null) {
					TagData td = new TagData();
					td.setName(parser.readStringDef(o, "name", null));;
					// The id is read as a string, so text that is not a decimal long makes new
					// Long throw NumberFormatException and ends the whole parse. A missing id
					// becomes 0.
					td.setId(new Long(parser.readStringDef(o, "id", "0")));;
					String props = parser.readStringDef(o, "data", "");;
					td.setColor(getColorFromFileProps(props,parser));	
					// Records with id 0 or no name are dropped, so the result can be shorter than
					// the array.
					if (td.getId() != null && !td.getId().equals(0l) && td.getName() != null)
						result.add(td);
				}
				
			}
		}

		return result;
	}

}
