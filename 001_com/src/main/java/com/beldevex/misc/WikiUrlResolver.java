/*
 * Recognises links that point into this application and extracts file references from them. Each
 * public method finds a known query parameter and checks the URL against the base given to the
 * constructor, after both pass through getCleanAppBase. It then takes the value up to the next '&'
 * and parses it. Static links may also be relative or end in a "#!N" fragment.
 */
package com.beldevex.misc;

public class WikiUrlResolver implements IWikiUrlResolver {

	String m_appBaseURL;

	public WikiUrlResolver( String appBaseURL ) {
		m_appBaseURL = appBaseURL;
		if( null == m_appBaseURL ) {
			throw new RuntimeException( "appBaseURL can not be null" ); 
		}
	}
	
	private String getCleanAppBase( String url ){
		try {

			url = url.toLowerCase();
			if ( url.startsWith( "http://" ) ) {
				url = url.substring( 7 );
			}
			if ( url.startsWith( "https://" ) ) {
				url = url.substring( 8 );
			}
			if ( url.startsWith( "www." ) ) {
				url = url.substring( 4 );
			}
			int pos = url.indexOf( "?" );
			if (pos > -1) {
				url = url.substring( 0, pos );
			}
			pos = url.indexOf( "#" );
			if (pos > -1) {
				url = url.substring( 0, pos );
			}
			if ((url.length() > 0) && (url.charAt( url.length() - 1 ) == '/')) {
				url = url.substring( 0, url.length() - 1 );
			}
			
			return url;

		} catch( final Throwable e ) {
			return url;
		}
	}
	
	/**
	 * Handles ".../att?id=N" (file id) and ".../att?parentId=P&name=X" (parent id plus raw,
	 * undecoded name). The URL must start with the normalised app base. The "&amp;" forms cover
	 * HTML-escaped links. Returns null when nothing matches or a number does not parse.
	 */
	public AttachmentInfo parseArrachmentURL( String url ) {
		if( null == url ) {
			throw new RuntimeException( "URL can not be null" ); 
		}
		
		// Only URLs containing "/att?" are considered. The id form takes priority, and the
		// parentId form is tried only when no id parameter exists.
		if(url.contains("/att?")){
			// check attachment file id

			int i = url.indexOf( "?id=" );
			if( i < 0 ) {
				i = url.indexOf( "&id=" );
			}
			if( i < 0 ) {
				i = url.indexOf( "&amp;id=" );
			}

			if( i > -1 ) {
				if( getCleanAppBase( url ).startsWith( getCleanAppBase( m_appBaseURL ) ) ) {

					// Searching from i skips "amp;" when i points at "&amp;id=". Example:
					// "/att?x=1&id=42" gives "42".
					int t = url.indexOf( "id=", i );
					int nextparam = url.indexOf( '&', t );

					if( nextparam == -1 ) {
						url = url.substring( t + 3 );
					} else {
						url = url.substring( t + 3, nextparam );
					}

					try {
						AttachmentInfo info = new AttachmentInfo();
						info.setFileId( Long.parseLong( url ) );
						return info;
					} catch( final NumberFormatException e ) {
						return null;
					}
				}
			} else{
				// check parent file id && attachment name
				int pi = url.indexOf( "?parentId=" );
				if( pi < 0 ) {
					pi = url.indexOf( "&parentId=" );
				}
				if( pi < 0 ) {
					pi = url.indexOf( "&amp;parentId=" );
				}

				if( pi > -1 ){
					// The name is searched for only when a parentId was found; otherwise i stays
					// negative and the test below fails.
					i = url.indexOf( "?name=" );
					if( i < 0 ) {
						i = url.indexOf( "&name=" );
					}
					if( i < 0 ) {
						i = url.indexOf( "&amp;name=" );
					}
				}
					

				if( pi > -1 && i > -1 ) {
					if( getCleanAppBase( url ).startsWith( getCleanAppBase( m_appBaseURL ) ) ) {
						
						String   strPid;

						//parse pid
						int t = url.indexOf( "parentId=", pi );
						int nextparam = url.indexOf( '&', t );

						if( nextparam == -1 ) {
							strPid = url.substring( t + 9 );
						} else {
							strPid = url.substring( t + 9, nextparam );
						}
						
						String strName;
						
						//parse name
						t = url.indexOf( "name=", i );
						nextparam = url.indexOf( '&', t );
						
						if( nextparam == -1 ) {
							strName = url.substring( t + 5 );
						} else {
							strName = url.substring( t + 5, nextparam );
						}

						try {
							AttachmentInfo info = new AttachmentInfo();
							info.setParentFileId( Long.parseLong( strPid ) );
							info.setAttachmentName( strName );
							return info;
						} catch( final NumberFormatException e ) {
							return null;
						}
					}
				}
			}
		} 
		return null;
	}

	public Long parseStaticLinkFileId(String url) {
		if( null == url ) {
			throw new RuntimeException( "URL can not be null" ); 
		}

		// check id
		int i = url.indexOf( "?fileid=" );
		if( i < 0 ) {
			i = url.indexOf( "&fileid=" );
		}
		if( i < 0 ) {
			i = url.indexOf( "&amp;fileid=" );
		}

		if( i > -1 ) {
			// Exact match after normalisation, so the query and fragment of both URLs are ignored.
			boolean bCorrectAddr = getCleanAppBase( url ).equals( getCleanAppBase( m_appBaseURL ) ); 
			
			if ( !bCorrectAddr ) {
				// Otherwise the text before the parameter must be "", "/" or "../", as in
				// "../?fileid=3".
				String a = url.substring( 0, i );
				bCorrectAddr = "../".equals( a ) || "/".equals( a ) || "".equals( a );
			}

			if( bCorrectAddr ) {

				// Searches from i, so the "fileid=" of the parameter found above is used and
				// "amp;" is skipped when i points at "&amp;fileid=".
				int t = url.indexOf( "fileid=", i );
				int nextparam = url.indexOf( '&', t );

				if( nextparam == -1 ) {
					url = url.substring( t + 7 );
				} else {
					url = url.substring( t + 7, nextparam );
				}

				try {
					return new Long( Long.parseLong( url ) );
				} catch( final NumberFormatException e ) {
					return null;
				}
			}
		} else if( url.trim().matches( "^.*#\\!-?\\d+$" ) ) { //$NON-NLS-1$
			
			boolean bCorrectAddr = getCleanAppBase( url ).equals( getCleanAppBase( m_appBaseURL ) ); 
			i = url.indexOf( '#' );

			if ( !bCorrectAddr ) {
				String a = url.substring( 0, i );
				bCorrectAddr = "../".equals( a ) || "/".equals( a ) || "".equals( a );
			}
			
			if ( bCorrectAddr ) {
				try {
					// Digits too long for a long fail to parse and give null.
					return new Long( Long.parseLong( url.substring( i + 2 ).trim() ) );
				} catch( final NumberFormatException e ) {
					return null;
				}
			}
		}

		// Reached when no parameter or fragment is found, or when the address check fails.
		return null;
	}
}
