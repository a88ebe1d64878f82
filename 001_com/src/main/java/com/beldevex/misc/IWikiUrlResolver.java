/*
 * Contract for extracting a file id or attachment details from a URL.
 */
package com.beldevex.misc;

public interface IWikiUrlResolver {
	
	public Long parseStaticLinkFileId(String url);
	public AttachmentInfo parseArrachmentURL( String url );
}
