package com.beldevex.services.reports;

import com.beldevex.files.FileFieldsTranslate;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.services.util.HashMapDictionary;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Export of a collection view to CSV (RFC 4180): a header of the requested columns and function
 * results, translated, then one line per row. Dates and coded values are shown as the user
 * reads them.
 */
public class ProjectOverviewUtils {

	private final HashMapDictionary m_dictionary;
	private final Locale m_locale;
	private final FileFieldsTranslate m_translate;

	public ProjectOverviewUtils(HashMapDictionary dictionary, Locale locale) {
		m_dictionary = dictionary;
		m_locale = locale;
		m_translate = new FileFieldsTranslate(dictionary);
	}

	/**
	 * @param response the rows, as one flat list of values, row after row
	 * @param request the request that gave them (its columns and functions give the width)
	 * @return the CSV text
	 */
	public String generateCSV(LongListResponse response, CollectionViewRequest request) {
		List<String> names = new ArrayList<String>(request.getColumns());
		for (Object f : request.getFunctions()) {
			names.add(((FieldFunctionRequest) f).getResultName());
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(quote(m_dictionary.getString(names.get(i))));
		}
		sb.append("\r\n");
		List<?> values = response.getValues();
		int width = names.size();
		if (width == 0)
			return sb.toString();
		for (int row = 0; row + width <= values.size(); row += width) {
			for (int i = 0; i < width; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(quote(format(names.get(i), values.get(row + i))));
			}
			sb.append("\r\n");
		}
		return sb.toString();
	}

	private String format(String name, Object value) {
		if (value == null)
			return "";
		if (value instanceof Date)
			return formatDateTime(((Date) value).getTime());
		String n = name.toLowerCase();
		if (value instanceof Number) {
			long v = ((Number) value).longValue();
			if ("severity".equals(n))
				return m_translate.severityToString((int) v);
			if ("status".equals(n) || "state".equals(n))
				return m_translate.stateToString((int) v);
			if ("actor_state".equals(n))
				return m_translate.actorStateToString((int) v);
			if ("secret_level".equals(n))
				return m_translate.secretLevelToString((int) v);
			if (n.equals("created") || n.equals("modified") || n.endsWith("datetime") || n.endsWith("_date"))
				return v > 0 ? formatDateTime(v) : "";
		}
		if ("filetype".equals(n) || "type".equals(n))
			return m_translate.fileTypeToString(value.toString());
		return value.toString();
	}

	private String formatDateTime(long time) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, m_locale).format(new Date(time));
	}

	private static String quote(String s) {
		if (s == null)
			return "";
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
			return s;
		return '"' + s.replace("\"", "\"\"") + '"';
	}
}
