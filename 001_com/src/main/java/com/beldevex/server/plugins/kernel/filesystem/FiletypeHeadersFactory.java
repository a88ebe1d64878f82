/*
 * Builds the single IFiletypeHeaders cache item listing every known file type. The list holds the
 * headers read from the database plus one header per PKEPFiletypes extension. Lookups scan the
 * array by id, by name or by extendee id. Lookup by name asks the extension point first.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.IPKExtensionPoint;
import com.beldevex.server.plugins.kernel.ep.ft.PKEPFiletypes;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeader;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Collection;

public class FiletypeHeadersFactory extends TCFactoryHelper.GroundItemFactory<IFiletypeHeaders>{

	/**
	 * All lookups are linear scans over the fixed header array supplied at construction.
	 */
	public static class FiletypeHeaders implements IFiletypeHeaders{
		/**
		 * Immutable header record; a null extendee id marks a header that extends no other type.
		 */
		public static class FileTypeHeader implements IFiletypeHeader{

			private final long m_id;
			private final String m_name;
			private final String m_extendeeName;
			private final IFiletype.ExtensionMode m_extensionMode;
			private final Long m_extendeeId;
			private final long m_flags;

			/**
			 * Header for a type that extends nothing and has zero flags.
			 */
			public FileTypeHeader(long id, String name) {
				this(id, name, null, null, null, 0L);
			}

			public FileTypeHeader(long id, String name, Long extendeeId, String extendeeName, IFiletype.ExtensionMode extensionMode, long flags) {
				m_id = id;
				m_name = name;
				m_extendeeName = extendeeName;
				m_extensionMode = extensionMode;
				m_extendeeId = extendeeId;
				m_flags = flags;
			}

			public String getExtendeeName() {
				return m_extendeeName;
			}

			public IFiletype.ExtensionMode getExtensionMode() {
				return m_extensionMode;
			}

			public long getId() {
				return m_id;
			}

			public String getName() {
				return m_name;
			}

			public Long getExtendeeId() {
				return m_extendeeId;
			}
			
			@Deprecated
			public long getOwnerId() {
				// Returns 0 whatever the header holds.
				return 0L;
			}

			public long getFlags() {
				return m_flags;
			}
		}

		private FileTypeHeader[] m_headers;

		public FiletypeHeaders(FileTypeHeader[] headers){
			m_headers = headers;
		}
		/**
		 * Collects headers whose extendee id equals typeId and returns an empty array when none
		 * match. The Long.equals comparison lets a null extendee simply not match, with no
		 * unboxing.
		 */
		public IFiletypeHeader[] getTypeExtenders(long typeId) {
			ArrayList<IFiletypeHeader> res = new ArrayList<IFiletypeHeader>();
			for (FileTypeHeader header : m_headers){
				if(Long.valueOf(typeId).equals(header.getExtendeeId()))
					res.add(header);
			}
			return res.toArray(new IFiletypeHeader[res.size()]);
		}

		/**
		 * Returns the first header with a matching id; when none matches, it throws
		 * EFileTypeNotFound with the id rendered as text.
		 */
		public IFiletypeHeader getPrimaryHeader(long typeId) throws EFiles.EFileTypeNotFound {
			FileTypeHeader res = null;
			for (FileTypeHeader header : m_headers) {
				if(header.getId() == typeId)
				{
					res = header;
					break;
				}
			}
			if (null == res)
				throw new EFiles.EFileTypeNotFound(Long.toString(typeId));
			return res;
		}

		/**
		 * An extension registered under the name wins, and its instance must implement
		 * IFiletypeHeader. Otherwise the first header with an equal name is returned, and
		 * EFileTypeNotFound is thrown when there is none.
		 */
		public IFiletypeHeader getPrimaryHeader(String typeName) throws EFiles.EFileTypeNotFound{
			IFiletypeHeader res;
			IBasicServer bs = (IBasicServer)ApiStack.getInterface(IBasicServer.class);
			IPKExtensionPoint epFt = bs.getExtensionPoint(PKEPFiletypes.class);
			IPKExtension ep = epFt.getExtensions().get(typeName);
			if (null == ep){
				res = null;
				for (FileTypeHeader header : m_headers) {
					if(header.getName().equals(typeName))
					{
						res = header;
						break;
					}
				}
				if(null == res){
					throw new EFiles.EFileTypeNotFound(typeName);
				}
			}else{
				res = (IFiletypeHeader)ep.getInstance();
			}
			return res;
		}

		public IFiletypeHeader[] getHeaders() {
			// Returns the internal array itself, so writes by a caller change what later lookups
			// see.
			return m_headers;
		}

	}

	/**
	 * Extension headers are appended after the database rows. Example: 5 rows and 2 extensions
	 * give 7 headers, with the extensions at indices 5 and 6. With no extensions, the database
	 * array is used unchanged.
	 */
	@Override
	protected IFiletypeHeaders loadGroundInterface(ITreeCache.ITreeNode groundNode, Class cls, Object key) {
		FiletypeHeaders.FileTypeHeader[] headers =  TFiletype.PQGetFiletypeHeadersGlobal.exec();
		FiletypeHeaders.FileTypeHeader[] pkExtensionHeaders = loadPKExtensionHeaders();
		if (pkExtensionHeaders.length != 0){
			FiletypeHeaders.FileTypeHeader[] res = new FiletypeHeaders.FileTypeHeader[headers.length + pkExtensionHeaders.length];
			System.arraycopy( headers, 0, res, 0, headers.length );
			System.arraycopy( pkExtensionHeaders, 0, res, headers.length, pkExtensionHeaders.length );
			headers = res;
		}
		return new FiletypeHeaders(headers);
	}

	private FiletypeHeaders.FileTypeHeader[] loadPKExtensionHeaders() {
		IBasicServer bs = (IBasicServer)ApiStack.getInterface(IBasicServer.class);
		IPKExtensionPoint ep = bs.getExtensionPoint(PKEPFiletypes.class);
		Collection<IPKExtension> extensions = ep.getExtensions().values();
		FiletypeHeaders.FileTypeHeader[] res = new FiletypeHeaders.FileTypeHeader[extensions.size()];
		int i = 0;
		for (IPKExtension ext : extensions) {
			IFiletype instance = (IFiletype)ext.getInstance();
			// Extension headers take id, name and flags from the IFiletype instance and get no
			// extendee, so getTypeExtenders never returns them.
			res[i++] = new FiletypeHeaders.FileTypeHeader(instance.getId(), instance.getName(), null, null, null, instance.getFlags());
		}
		return res;
	}
	@Override
	protected long getSize(IFiletypeHeaders ftHeaders) {
		//6 fields of 8 bytes per each header
		FiletypeHeaders fth = (FiletypeHeaders)ftHeaders;
		// Example: 7 headers give 7*6*8 = 336.
		return fth.m_headers.length*6*8;
	}

}
