/*
 * Immutable bundle of services plus the resolved file and author data that notifications read
 * while building messages for one changed row; N10nRowProcessor.buildRowContext creates it.
 */
package com.evtanix.n10n;

import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;

public class N10nRowContext {
	public N10nRowContext(
			IServerBundleCache sbc, IServerParameters sp, IFileApi.IGeneral gen, IFileApi.IMeta meta,
			N10nFileInfo subscriptionFile, N10nFileInfo causeFile, String updateComment,
			N10nUserInfo author, N10nFileInfo extendeeFile
			) {
		super();
		this.sbc = sbc;
		this.sp = sp;
		this.gen = gen;
		this.meta = meta;
		this.subscriptionFile = subscriptionFile;
		this.causeFile = causeFile;
		this.updateComment = updateComment;
		this.author = author;
		this.extendeeFile = extendeeFile;
	}
	public final IServerBundleCache sbc;
	public final IServerParameters sp;
	public final IFileApi.IGeneral gen;
	public final IFileApi.IMeta meta;
	public final N10nFileInfo subscriptionFile;
	public final N10nFileInfo causeFile;
	public final String updateComment;
	/**
	 * Set only when the changed row is an assistant file. In that case causeFile holds the
	 * subscription file and this field holds the assistant file; otherwise it is null.
	 */
	public final N10nFileInfo extendeeFile;
	public final N10nUserInfo author;
	
	@Override
	public String toString() {
		return "causeId=" + causeFile.id + " causefileType=" + causeFile.fileTypeShortName;
	}
}
