/*
 * IReader over a string with a pushback buffer: unRead appends a character to buf, and read drains
 * buf first-in-first-out before taking source characters. Only source characters advance the line
 * and column counts.
 */
package com.beldevex.wiki;


public class OldStringReader implements IReader{

	protected String m_src; 
	protected int   pos;
	protected int   ret;
	protected int   len; 
	
	protected int linePos;
	protected int lineNum;
	
	
	StringBuffer buf;
	
	OldStringReader(String s)
	{
		m_src = s;
		pos    = 0;
		len    = 0;
		buf    = new StringBuffer();
		if(s != null)
			len = m_src.length();
	}

	public void unRead( int c )
	{		
		// Zero and the end marker -1 are never buffered.
		if(c > 0)
			buf.append( (char)c );
	}

	public int  read()
	{
		try
		{
			if( buf.length() != 0 )
			{
				ret = buf.charAt(0);
				buf.deleteCharAt(0);
				return ret;
			}else
			{
				if( ( pos >= len ) || ( len == 0 ) )
				{
					ret = -1;
				}else{
					ret = m_src.charAt( pos );
					pos++;
					linePos++;
					// 10 is '\n'. The column resets to 0, so a line's first character reports
					// column 1.
					if( ret == 10 )
					{
						lineNum++;
						linePos = 0;
					}
						
				}
			}
		}catch( Exception e )
		{
			System.out.println( e.toString() );
		}
		
		return ret;
	}

	public int getLine()
	{
		return lineNum;
	}
	
	public int getPos()
	{
		return linePos;
	}
	
}
