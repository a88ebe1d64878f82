/*
 * Answers metadata lookups about file types: ids, filetype objects, sorted field listings,
 * classifier rows and the list of keys. Filetype objects are read from the tree cache's GROUND
 * node, while ids, classifier rows and keys come from IGeneral.view queries run as the system
 * user. getFieldId, getFiletypeFields and getFiletypeByFileId go back through the IMeta interface
 * taken from ApiStack rather than calling this instance directly. Every pushSystem is paired with
 * popUser in a finally block, so the user stack is restored even when a lookup throws.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Meta implements IFileApi.IMeta {

	@Override
	public Long getFiletypeId(Class fileType) throws EFiles.EFileTypeNotFound {
		// Delegates by the fully qualified class name, so a class and its name resolve to the same
		// filetype key.
		return getFiletypeId(fileType.getName());
	}

	@Override
	public Long getFiletypeId(String fileType) throws EFiles.EFileTypeNotFound {

		ICurrentUser.Helper.pushSystem(); // Disable ACL
		try {

			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			// Selects the id column of FTFiletype rows whose key column equals the normalized key;
			// only the first row is returned, so any further rows with the same key are ignored.
			List res = gen.view(null, 
					FTFiletype.class.getName(),
					new String[]{TFileKey.id.getName()}, new String[]{TFileKey.key.getName()}, 
					new Object[]{FAHelper.ftKey(fileType)});

			// An empty result raises EFileTypeNotFound carrying the name as the caller passed it,
			// not the normalized key.
			if(0==res.size())
				throw new EFiles.EFileTypeNotFound(fileType);

			return (Long)res.get(0);
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

	@Override
	public Long getFieldId(String fileType, String field) throws EFiles.EFieldNotFound {
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(FAHelper.ftKey(fileType));
		// The id comes from the cached IFiletype and its field object, not from a database query.
		return ft.getField(field).getId();
	}

	@Override
	public IFiletype getFiletype(long id) throws EFiles.EFileTypeNotFound {
		// The filetype is stored as an item of the GROUND node keyed by its boxed Long id.
		return (IFiletype) SrvApiAlgs.getITreeCache().getNode(SrvApiConsts.ReservedKeys.GROUND.getKey()).getNodeItem(IFiletype.class, Long.valueOf(id)).getInterface();
	}

	@Override
	public IFiletype getFiletype(String name) throws EFiles.EFileTypeNotFound {
		ITreeCache.ITreeNode ground = SrvApiAlgs.getITreeCache().getNode(SrvApiConsts.ReservedKeys.GROUND.getKey());
		// The IFiletypeHeaders item sits under key 0 on GROUND; its primary header for the
		// normalized name supplies the id used to fetch the IFiletype item, so a name lookup is
		// two cache reads.
		IFiletypeHeaders hs = (IFiletypeHeaders)ground.getNodeItem(IFiletypeHeaders.class, Long.valueOf(0L)).getInterface();
		return (IFiletype) ground.getNodeItem(IFiletype.class, Long.valueOf(hs.getPrimaryHeader(FAHelper.ftKey(name)).getId())).getInterface();
	}

	@Override
	public IFiletype getFiletype(Class cls) throws EFiles.EFileTypeNotFound {
		return getFiletype(cls.getName());
	}

	@Override
	public String getFiletypeFields(String filetypeKey) {
		// Entries are collected first and sorted before joining, so the output is alphabetical by
		// the whole "table name=field" string, that is by table class name first and then by field
		// name.
		List res = new ArrayList();
		{
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
			IFiletype ft = meta.getFiletype(FAHelper.ftKey(filetypeKey));

			// Workflow fields are skipped unless the filetype has flag 32
			for(IField field: ft.getFields()){
				if(!ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED))
					if(ft.getFieldTable(field).getName().equals(TFileWorkflow.class.getName()))
						continue;
				// A field "x" whose table class is T yields the entry "T name=x".
				res.add(ft.getFieldTable(field).getName() + " name="+field.getName());
			}
		}
		Collections.sort(res);
		StringBuffer rs = new StringBuffer();
		for(Object o: res)
			FAHelper.println(rs, o);
		return rs.toString();
	}

	@Override
	public String getClassifier(String fileTypeKey) {
		ICurrentUser.Helper.pushSystem(); // Disable ACL
		try {
			StringBuffer rs = new StringBuffer();
			IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);

			// Asks for the top-level rows (null parent) of the filetype given by the key, with the
			// columns name and fkey, ordered by name.
			CollectionViewRequest req = new CollectionViewRequest();
			req.setTarget(FAHelper.ftKey(fileTypeKey));
			req.setParentId(null);
			req.getColumns().add("name");
			req.getColumns().add("fkey");
			req.getOrderBy().add("name");

			LongListResponse res = gen.view(req);
			// The values come back as one flat list, so the row count is the value count divided
			// by the column count; with 2 columns and 6 values, rows 0 to 2 are printed, each as
			// "<name> key=<fkey>".
			for(int i=0;i<res.getValues().size()/res.getColNames().length;++i) {
				FAHelper.println(rs, res.getCell(i, 0) + " key="+res.getCell(i, 1));
			}

			return rs.toString();
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

	@Override
	public List<String> getFiletypeKeys() {
		ICurrentUser.Helper.pushSystem();
		try{

			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);

			@SuppressWarnings("unchecked")
			List<String> res = (List<String>) gen.view(null, FTFiletype.class.getName(), TFileKey.key.getName());
			return res;

		} finally {
			ICurrentUser.Helper.popUser();
		}
	}
	@Override
	public IFiletype getFiletypeByFileId(long id) throws EFiles.EFileNotFound {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// No pushSystem here, so the caller's own access rights apply to the parents lookup; the
		// file's collection type decides which filetype is returned.
		IFileApi.ParentsInfo pi = gen.getParentsInfo(id);
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);

		return meta.getFiletype(pi.getCollectionType());
	}

}
