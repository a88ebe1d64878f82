/*
 * IReader that moves an index over a string, so unRead steps back one position and ignores its
 * argument. m_pos starts at -1 and points at the last character returned. A stack of line lengths
 * lets unRead restore the column after stepping back over a newline.
 */
package com.beldevex.wiki;

import java.util.Stack;


public class StringReader implements IReader {

	private String m_source = "";
	private int m_pos;
	private int m_lineNum;
	private int m_linePos;
	private boolean m_debug;
	
	private Stack<Integer> m_linesLength;
	
	public StringReader( String sourceString ) {
		if( sourceString != null )
			m_source = sourceString;
		m_pos = -1;
		m_lineNum = 0;
		m_linePos = -1;
		m_linesLength = new Stack<Integer>();
	}
	
	public int read() {
		
		// For "ab", reads give 'a', then 'b', then -1 on every later call while m_pos stays at 1.
		// So an unRead after -1 steps back over 'b', not over the end.
		if( m_pos < m_source.length() - 1 ) {
			m_pos++;
			char c = m_source.charAt( m_pos );
			
			if( c == '\n' ) { 
				// Saves the column of the character before the newline, e.g. 2 for "abc\n". unRead
				// pops it when it crosses back.
				m_linesLength.push( new Integer( m_linePos ) );
				m_linePos = -1;
				m_lineNum++;
			} else
				m_linePos++;
			
			if( m_debug )
				System.out.println( "StringReader.read(): " + c  );
			
			return c;
		}
		
		if( m_debug )
			System.out.println( "StringReader.read(): -1" );
		
		return -1;
	}
	
	public void unRead() {
		
		unRead( 0 );
		
	}
	
	public void unRead( int c ) {
		
		if( m_debug )
			System.out.println( "StringReader.unread() "  );
		
		if( m_pos > -1) {
			
			m_pos--;
			
			if( m_pos > -1 ) {
			
				if( m_pos < m_source.length() - 1 && m_source.charAt( m_pos + 1 ) == '\n') {

					m_linePos = m_linesLength.pop().intValue();
					m_lineNum--;

					return;
				}

				m_linePos--;
			
			} else {
				
				m_lineNum = 0;
				m_linePos = -1;
			}
		}
	}
	
	public int getPosition() {
		return m_pos;
	}
	
	public int getLinePos() {
		return m_linePos;
	}
	
	public int getLineNum() {
		return m_lineNum;
	}

	public boolean isDebug() {
		return m_debug;
	}

	public void setDebug( boolean debug ) {
		m_debug = debug;
	}
}
