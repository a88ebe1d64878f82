/*
 * Translates an inline CSS style string for an image into image attributes. parseImageStyle splits
 * the style on semicolons, lowercases each declaration and tests it against a fixed chain of
 * patterns: float, vertical-align, border, colour-first border, width, height and margin. The
 * first pattern that matches decides how the values are read. Each value found is stored in a map
 * of attribute names and, when an image is given, on the TicketImage. The map is finally written
 * to the builder as sorted, comma-separated key=value pairs.
 */
package com.beldevex.misc;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.beldevex.document.elements.TicketImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class HtmlImageParser {

	/**
	 * Border width digits, an optional unit, an optional style word, then everything after a space
	 * as the colour.
	 */
	private static final String RE_BORDER = "^border:\\s*([0-9]+)([a-zA-Z|%]+)*\\s*([a-zA-Z]+)*\\s*( .*)*$";
	
	/**
	 * Colour-first form, reached only when RE_BORDER does not match, e.g. "border: #ff0000 1px
	 * solid".
	 */
	private static final String RE_BORDER_IE = "^border(?:-[a-zA-Z]+)?:\\s*(#.*)\\s*([0-9]+)(px|em|%+)\\s*([a-zA-Z]+)\\s*$";

	private static final String RE_MARGIN = "^margin:\\s*(-?\\.?\\d+(?:em|px|%)?\\s*)(-?\\.?\\d+(?:em|px|%)?\\s*)?(-?\\.?\\d+(?:em|px|%)?\\s*)?(-?\\.?\\d+(?:em|px|%)?\\s*)?$";
	
	private static final String RE_VERTICAL_ALIGN = "^vertical-align\\s*:\\s*(top|middle|bottom|baseline)\\s*$";
	
	private static final String RE_FLOAT = "^float\\s*:\\s*(left|right|none)\\s*$";
	
	private static final String RE_WIDTH = "^width\\s*:\\s*(\\d+)(?:em|px|%)?\\s*$";
	
	private static final String RE_HEIGHT = "^height\\s*:\\s*(\\d+)(?:em|px|%)?\\s*$";

	/**
	 * A margin side equal to this exact text is not stored.
	 */
	private static final String ZERO_PX = "0px";
	
	private static final String RE_COLOR_RGB = "^\\s*rgb\\((\\d{1,3}),\\s*(\\d{1,3}),\\s*(\\d{1,3})\\)\\s*$";

	/**
	 * Counts non-null groups, group 0 (the whole match) included, so "float: left" gives 2: the
	 * whole match plus the value.
	 */
	private static int getGroupsCount( MatchResult matcher ){
		int groups = 0;
		for( int i = 0; i < matcher.getGroupCount(); i++ ){
			if( matcher.getGroup( i ) != null ) 
				groups ++;
		}
		return groups;
	}
	
	private static String parseColor( String color ){
		
		// we suppose that the only type of js color inserted
		// is the "^\\s*rgb\\((\\d{1,3}),\\s*(\\d{1,3}),\\s*(\\d{1,3})\\)\\s*$"
		
		RegExp regExp = RegExp.compile( RE_COLOR_RGB );
		MatchResult matcher = regExp.exec( color );
		if( matcher != null ) {
			try {
				// trying to convert to the html-color-format
				if( getGroupsCount( matcher ) != 4 ) return color;
				String r = Integer.toString( Integer.parseInt( matcher.getGroup(1).trim() ), 16 );
				String g = Integer.toString( Integer.parseInt( matcher.getGroup(2).trim() ), 16 );
				String b = Integer.toString( Integer.parseInt( matcher.getGroup(3).trim() ), 16 );
				StringBuilder rgb = new StringBuilder();
				rgb.append( '#' );
				// Each channel is padded to two hex digits: rgb(255, 0, 10) gives "#ff000a".
				rgb.append( r.length() == 1 ? "0" + r : r );
				rgb.append( g.length() == 1 ? "0" + g : g );
				rgb.append( b.length() == 1 ? "0" + b : b );
				return  rgb.toString();
			} catch (NumberFormatException e) {
				return "black";
			}
		}
		// Anything not in rgb() form, such as "#ff0000" or "red", is returned unchanged.
		return color;
	}
	
	public static void parseImageStyle( String style, StringBuilder wikiArgsBldr, TicketImage image ){
		HashMap<String, String> props = new HashMap<String, String>();
		// Declarations that match none of the patterns are skipped. When two declarations set the
		// same key, such as float and vertical-align both writing align, the later one wins.
		for( String pair: style.trim().split(";") ) {
			pair = pair.trim().toLowerCase();
			if ( pair.matches( RE_FLOAT ) ) {
				RegExp regExp = RegExp.compile( RE_FLOAT );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
						if( 2 == getGroupsCount( matcher ) ) {
							String f = matcher.getGroup(1).trim();
							// Only left and right are kept; "float: none" writes nothing.
							if( "left".equals( f ) || "right".equals( f ) ) {
								props.put("align", f);
								if( image != null ) image.setAlign( f );
							}
						}
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			} else if ( pair.matches( RE_VERTICAL_ALIGN ) ) {
				RegExp regExp = RegExp.compile( RE_VERTICAL_ALIGN );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
						if( 2 == getGroupsCount( matcher ) ) {
							String f = matcher.getGroup(1);
							if( "top".equals( f ) || "middle".equals( f ) || "bottom".equals( f ) ) {
								props.put("align", f );
								if( image != null ) image.setAlign( f );
							}
						}
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			} else if ( pair.matches( RE_BORDER ) ) {
				RegExp regExp = RegExp.compile( RE_BORDER );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
						int groups = getGroupsCount( matcher );
						// Group 1 is mandatory, so a matched declaration always has more than one
						// group. A number too large for int throws, and the declaration is
						// dropped.
						int thikness = groups > 1 ? Integer.valueOf( matcher.getGroup(1).trim() )
									: 1;
						// The colour is read only when the count exceeds four, meaning every
						// capture group matched: "border: 2px solid red" gives border 2 and
						// bordercolor red.
						String color = groups > 4 ? matcher.getGroup(4).trim() : "black";
						props.put("border", String.valueOf( thikness ) );
						if( image != null ) image.setBorder( thikness );
						if( !"black".equals( color ) ) {
							props.put("bordercolor", parseColor( color ) );
							if( image != null ) image.setBordercolor( parseColor( color ) );
						}
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			} else if ( pair.matches( RE_BORDER_IE ) ) {
				RegExp regExp = RegExp.compile( RE_BORDER_IE );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
						int groups = getGroupsCount( matcher );
						// The trimmed colour text is passed to parseColor: "border: #ff0000 1px
						// solid" gives bordercolor "#ff0000" and border 1.
						String color = groups > 1 ? matcher.getGroup(1).trim() : "black";
						int thikness = groups > 2 ? RegExpUtils.parseInt( matcher.getGroup(2).trim(), 0 ) : 0;
						props.put("border", String.valueOf( thikness ) );
						if( image != null ) image.setBorder( thikness );
						if( !"black".equals( color ) ) {
							props.put("bordercolor", parseColor( color ) );
							if( image != null ) image.setBordercolor( parseColor( color ) );
						}
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			} else if ( pair.matches( RE_WIDTH ) ) {
				RegExp regExp = RegExp.compile( RE_WIDTH );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
					
						int groups = getGroupsCount( matcher );
						// Always true once the pattern has matched, since group 1 is required;
						// "width: 120px" stores 120 without its unit.
						if( groups > 1 ){
							int width = groups > 1 ? Integer.valueOf( matcher.getGroup(1).trim() )
										: 1;
							props.put("width", String.valueOf( width ) );
							if( image != null ) image.setWidth( width );
						}
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			} else if ( pair.matches( RE_HEIGHT ) ) {
				RegExp regExp = RegExp.compile( RE_HEIGHT );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
					
						int groups = getGroupsCount( matcher );
						if( groups > 1 ){
							// Reads the digits as for width: "height: 80em" stores 80.
							int width = groups > 1 ? Integer.valueOf( matcher.getGroup(1).trim() )
										: 1;
							props.put("height", String.valueOf( width ) );
							if( image != null ) image.setHeight( width );
						}
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			}
			else if ( pair.matches( RE_MARGIN ) ) {
				RegExp regExp = RegExp.compile( RE_MARGIN );
				MatchResult matcher = regExp.exec( pair );
				if( matcher != null ) {
					try {
						int groups = getGroupsCount( matcher );
						String hspace = ZERO_PX;
						String vspace = ZERO_PX;
						// A count of 2 is one value, used for both spacings, while counts of 3 to
						// 5 take only the first two values: "margin: 5px 10px" gives vspace 5px
						// and hspace 10px.
						if( groups >= 3 && groups <= 5 ){
							// here better to simulate js behaviour -
							// take top and bottom at the top-bottom place (2,4)
							// and left and right at the left-right place (3,5)
							// but in fact I prefer not to do it, to avoid
							// some sites strange margin defnitions
							vspace = matcher.getGroup(1).trim();
							hspace = matcher.getGroup(2).trim();
						}else if(groups == 2){
							vspace = matcher.getGroup(1).trim();
							hspace = vspace;
						}
						// Only the exact text "0px" is skipped, so "margin: 0" still stores "0".
						if( !hspace.equals( ZERO_PX ) ){
							props.put("hspace", hspace );
							if( image != null ) image.setHspace( hspace );
						}
						
						
						if( !vspace.equals( ZERO_PX ) ){
							props.put("vspace", vspace );
							if( image != null ) image.setVspace( vspace );
						}
						
					} catch (NumberFormatException e) {
						// nothing to do
					}
				}
			}
		}
		// Keys are sorted for a stable order. A comma is added whenever the builder already holds
		// text, so pairs append to any existing content: "float:left; width:100px" gives
		// "align=left,width=100".
		if (wikiArgsBldr != null) {
			ArrayList<String> keys = new ArrayList<String>();
			keys.addAll( props.keySet() );
			Collections.sort( keys );
			for (String key : keys) {
				if (wikiArgsBldr.length() > 0)
					wikiArgsBldr.append( "," );
				wikiArgsBldr.append( key );
				wikiArgsBldr.append( "=" );
				wikiArgsBldr.append( props.get( key ) );
			}
		}

	}
}
