/*
 * Splits a macro's parameter text into a name-to-value map, reading through the index-based
 * StringReader and using its one-step unRead to peek. Pairs are name=value, separated by '|' or
 * space characters, and a value may be double-quoted to hold delimiters. parseString runs the
 * helpers in a loop: peek for a name or value start, read a name, require '=', then read the value
 * and the delimiters after it.
 */
package com.beldevex.wiki;

import java.util.HashMap;


public class WikiMacroParamsParser {

	static int PARAM_DELIMITER_OLD  = '|';
	static int PARAM_DELIMITER_NEW1 = ' ';
	static int PARAM_DELIMITER_NEW2 = '\t';
	static int PARAM_PAIR_DELIMITER = '=';
	
	public static final boolean isParamPairDelimiter(int c){
		return (c == PARAM_DELIMITER_OLD) || WikiParserUtils.isSpaceChar(c);
	}
	
	static void skipSpaces(StringReader r){
		for(;;){
			int c0 = r.read();
			if(c0 == -1)
				return;
			if(! WikiParserUtils.isSpaceChar(c0))
				break;
		}
		r.unRead();
	}
	
	static String readName(StringReader r){
		StringBuilder result = new StringBuilder();
		int c = r.read();
		// The '=' or delimiter that stops the name is pushed back, so acceptPairDelimiter or
		// acceptDelimiters reads it next.
		while((c != -1) && (c != PARAM_PAIR_DELIMITER) && ! isParamPairDelimiter(c)){
			result.append((char)c);
			c = r.read();
		}
		if((c == PARAM_PAIR_DELIMITER) || isParamPairDelimiter(c))
			r.unRead();
		return result.toString();
	}
	
	static String readValue(StringReader r){
		StringBuilder result = new StringBuilder();
		int c = r.read();
		if(c == -1)
			return result.toString();
		boolean expectQ = false;
		// The opening quote is consumed and the closing one dropped. Without a quote, the first
		// character is pushed back for the loop to reread.
		if(c == '\"')
			expectQ = true;
		else
			r.unRead();
		while((c = r.read()) != -1){
			if(expectQ && (c == '\"'))
				break;
			if(!expectQ && isParamPairDelimiter(c)){
				r.unRead(c);
				break;
			}
			result.append((char)c);
		}
		return result.toString();
	}

	static boolean expectName(StringReader r){
		int ch = r.read();
		r.unRead(ch);
		return WikiParserUtils.isAlpha(ch) || (ch == '_');
	}

	static boolean expectValue(StringReader r){
		int ch = r.read();
		r.unRead(ch);
		return (ch != '_') && (ch != PARAM_DELIMITER_OLD) && !isParamPairDelimiter(ch);
	}

	static boolean acceptPairDelimiter(StringReader r){
		int ch = r.read();
		return (ch == PARAM_PAIR_DELIMITER);
	}

	/**
	 * Consumes a run of delimiters such as "||" and pushes back the next character unless input
	 * ended. Returns whether at least one delimiter was found.
	 */
	static boolean acceptDelimiters(StringReader r){
		int ch = r.read();
		boolean result = false;
		while(isParamPairDelimiter(ch)){
			result = true;
			ch = r.read();
		}
		if(ch != -1){
			r.unRead();
		}
		return result;
	}
	
	/**
	 * Example: "list|count=5|text=\"a b\"" gives paramKey0=list, count=5 and text=a b.
	 */
	public static HashMap<String,String> parseString( String src ){
		HashMap<String, String> params = new HashMap<String, String>();
		if(src == null)
			return params;
		StringReader r = new StringReader(src);
		int n = 0;
		while(expectName(r) || expectValue(r)){
			String name = readName(r);
			// Later unnamed pieces end parsing but keep the pairs read so far, e.g. "a|b" gives
			// only paramKey0=a.
			if("".equals(name) || ! acceptPairDelimiter(r)){
				// only the first parameter may come without a name
				if((n == 0) && ! "".equals(name)){
					params.put(WikiMacroParams.PARAM_KEY + String.valueOf(n), name);
					acceptDelimiters(r);
				}else
					break;
			}else{
				params.put(name, readValue(r));
				// A value with no delimiter after it ends the loop, e.g. x="1"y=2 gives only x=1.
				if( ! acceptDelimiters(r) )
					break;
			}
			++n;
		}
		return params;
		
	}
	
}
