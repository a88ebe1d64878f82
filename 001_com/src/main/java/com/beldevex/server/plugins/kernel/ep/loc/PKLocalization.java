package com.beldevex.server.plugins.kernel.ep.loc;

import com.beldevex.server.srvapi.i18n.IL10nFile;
import com.beldevex.server.srvapi.i18n.IL10nFile.AnnotationKey;
import com.beldevex.server.srvapi.i18n.L10nFileParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PKLocalization {

	private final Map<String, String> m_strings = new LinkedHashMap<String, String>();

	public PKLocalization() {
	}

	/**
	 * A subclass named Foo yields "Foo.l10n", so the bundle must match the simple class name.
	 */
	public String getResourceName(){
		return getClass().getSimpleName() + ".l10n";
	}

	/**
	 * Gives a text in code instead of a resource file.
	 */
	protected void put(String key, String value) {
		m_strings.put(key, value);
	}

	/**
	 * The texts given through put, in this class's package and in the language the class name
	 * ends with ("Foo_ru" gives ru, "Foo" the default language); null when there are none and the
	 * texts come from the resource file.
	 */
	public IL10nFile getL10nFile() {
		if (m_strings.isEmpty()) {
			return null;
		}
		Map<AnnotationKey, String> annotations = new HashMap<AnnotationKey, String>();
		annotations.put(AnnotationKey.Package, getClass().getPackage().getName());
		String name = getClass().getSimpleName();
		int i = name.lastIndexOf('_');
		annotations.put(AnnotationKey.Language, i > 0 ? name.substring(i + 1) : L10nFileParser.getDefaultLocale().getLanguage());
		annotations.put(AnnotationKey.Country, "");
		annotations.put(AnnotationKey.Variant, "");
		StringBuilder src = new StringBuilder();
		for (Map.Entry<String, String> e : m_strings.entrySet()) {
			String value = e.getValue().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
			src.append(e.getKey()).append('=').append(value).append('\n');
		}
		return new L10nFileParser(annotations).parseString(src.toString());
	}
}
