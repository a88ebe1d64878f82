package com.evtanix.wfp.validation;

import net.sf.sojo.navigation.PathExecuter;
import net.sf.sojo.navigation.PathParseException;

/**
 * Reads a node back from a path recorded by sojo's PathRecordWalkerInterceptor. Unlike
 * PathExecuter it takes map keys holding dots or brackets (workflow keys such as
 * "com.evtanix.wfp.DefaultWFP"): a key runs from its '(' to the matching ')'.
 * Segments are separated by '.' outside brackets; "name" reads a property, "(key)" a map entry,
 * "[i]" a list element, "()" and "[]" stand for the collection itself.
 */
public class OVPathExecuter extends PathExecuter {

	public static Object getNestedProperty(Object root, String path) throws PathParseException {
		if (null == path) {
			throw new PathParseException("Path is null");
		}
		Object current = root;
		int pos = 0;
		int len = path.length();
		while (pos < len) {
			// property name up to '.', '(' or '['
			int start = pos;
			while (pos < len && path.charAt(pos) != '.' && path.charAt(pos) != '(' && path.charAt(pos) != '[') {
				++pos;
			}
			String name = path.substring(start, pos);
			if (name.length() > 0) {
				current = PathExecuter.getSimpleProperty(current, name);
			}
			// any number of key/index suffixes
			while (pos < len && (path.charAt(pos) == '(' || path.charAt(pos) == '[')) {
				char open = path.charAt(pos);
				char close = (open == '(') ? ')' : ']';
				int depth = 0;
				int end = -1;
				for (int i = pos; i < len; ++i) {
					char c = path.charAt(i);
					if (c == open) {
						++depth;
					} else if (c == close) {
						--depth;
						if (0 == depth) {
							end = i;
							break;
						}
					}
				}
				if (end < 0) {
					throw new PathParseException("Missing close bracket '" + close + "' in path: " + path);
				}
				String inner = path.substring(pos + 1, end);
				if (inner.length() > 0 && null != current) {
					if (open == '(') {
						current = PathExecuter.getKeyProperty(current, inner);
					} else {
						try {
							current = PathExecuter.getIndexProperty(current, Integer.parseInt(inner));
						} catch (NumberFormatException e) {
							throw new PathParseException("Bad index '" + inner + "' in path: " + path);
						}
					}
				}
				pos = end + 1;
			}
			if (pos < len) {
				if (path.charAt(pos) != '.') {
					throw new PathParseException("Unexpected character at " + pos + " in path: " + path);
				}
				++pos;
			}
		}
		return current;
	}
}
