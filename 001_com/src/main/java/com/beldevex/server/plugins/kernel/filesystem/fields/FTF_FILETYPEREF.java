/*
 * Field whose value is the id of another file, restricted to files of one target filetype given by
 * key. filterInput checks that the referenced file exists and belongs to that filetype. getDbValue
 * also accepts a filetype key string and stores its primary header id. The nested display getter
 * shows the referenced file's name, replaced by a localized name for classifier filetypes.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

import java.util.Locale;
import java.util.Map;

public class FTF_FILETYPEREF extends Filetype.Field implements IFileTypeRef {
	public FTF_FILETYPEREF() {}
	public FTF_FILETYPEREF(String name, String refType) {setName(name); setFileTypeKey(refType);}
	public FTF_FILETYPEREF(String name, Class refType) {setName(name); setFileTypeKey(refType.getName());}
	/**
	 * Zero means not yet resolved; getFileTypeId looks the id up from m_fileTypeKey on first use
	 * and caches it here.
	 */
	long m_fileTypeId;
	private String m_fileTypeKey;
	
	@Override
	public boolean keepInHistOnCreate(){return true;}
	@Override
	public long getFileTypeId() {
		if (0 == m_fileTypeId) {
			setFileTypeId(((IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class)).getFiletype(getFileTypeKey()).getId());
		}
		return m_fileTypeId;
	}
	@Deprecated
	public void setFileTypeId(Long id) {m_fileTypeId = id;}

	@Override
	public VObject toVObject() {
		VObject vo = super.toVObject();
		// Writes the cached id as it stands, so it is 0 if getFileTypeId has not been called yet.
		vo.setProp(FTF_FIELD.TYPE_ID_NAME, m_fileTypeId);
		vo.setProp(FTF_FIELD.TYPE_KEY_NAME, getFileTypeKey());
		return vo;
	}
	
	@Override
	public void fromVObject(VObject vObj) {
		setFileTypeId((Long)vObj.getProp(FTF_FIELD.TYPE_ID_NAME));
		setFileTypeKey((String)vObj.queryProp(FTF_FIELD.TYPE_KEY_NAME));
		super.fromVObject(vObj);
	}
	
	@Override
	public Object getDbValue(IWorkingFields ifd) {
		Object val = ifd.getFieldData(this);
		if (val instanceof String) {
			String key = (String)val;
			// A string value is taken as a filetype key and replaced by the id of its primary
			// header, found through the GROUND node of the tree cache.
			val = ((IFiletypeHeaders)SrvApiAlgs.getITreeCache().getNode(SrvApiConsts.ReservedKeys.GROUND.getKey()).getNodeItem(IFiletypeHeaders.class, 0L).getInterface()).getPrimaryHeader(key).getId();
		}
		return val;
	}
	@Override
	public Object filterInput(Object fieldValue) {
		
		if (null != fieldValue) {
			Long fileId = (Long)fieldValue;
			IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
			IFileApi.ParentsInfo pi = gen.queryParentsInfo(fileId);
			if (null == pi){
				// When the referenced file does not exist, the owning filetype is found by going
				// up two parents from this field's id, so that the error can name it.
				long filetypeId = gen.getParentsInfo(getId()).getParentFileId();
				long filetypeFileId = gen.getParentsInfo(filetypeId).getParentFileId();
				IFiletype ft = meta.getFiletype(filetypeFileId);
				throw new EFiles.EReferenceeNotFound(ft, this, fileId);
			}else {
				// A field whose target is the FILETYPE_FILE reserved key accepts a file of any
				// collection type. Otherwise the referenced file's collection type must equal the
				// target filetype id.
				if (SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey() != getFileTypeId()) {
					if (pi.getCollectionType() != getFileTypeId()) {
						IFiletype refType = meta.getFiletype(getFileTypeId());
						IFiletype refereeType = meta.getFiletype(pi.getCollectionType());
						throw new EFiles.EWrongReferenceeType(refType, refereeType);
					}					
				}
			}
		}
		return super.filterInput(fieldValue);
	}
	@Override
	public Object getHistoryResponseValue(String histValue) {
		return null == histValue?null:Long.parseLong(histValue);
	}
	@Override
	public Object getDbAppValue(Object value) {
		// Converts any Number read back from storage, such as an Integer, to a Long.
		return null == value?null:((Number)value).longValue();
	}
	@Override
	public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter(IFiletype filetype) {
		return new DVG_FileTypeRef(filetype, this);
	}
	@Override
	public IFiletype.IDisplayValueGetter getDisplayValueFromResponseGetter() {
		// Goes through the no-argument overload, which calls the one-argument form with a null
		// filetype.
		return getDisplayFromHistoryResponseGetter();
	}
	
	static class DVG_FileTypeRef extends Filetype.DisplayValueGetter {

		public DVG_FileTypeRef(IFiletype filetype, FTF_FILETYPEREF fld) {
			super(filetype);
			
			long ftid = fld.getFileTypeId();
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
			if (ftid != 0) {
				IFiletype ft = meta.getFiletype(ftid);
				// Only classifier filetypes get a names bundle. It is named after the filetype
				// plus .Names and is loaded for the current locale only when the cache lists it.
				if (ft.containsFlag(IFiletype.FF_CLASSIFIER) || ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)) {
					String pkgName = ft.getName() + ".Names";
					IServerBundleCache sbc = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);
					Locale loc = (Locale)ApiStack.getInterface(Locale.class);
					if (sbc.getPackages(loc).contains(pkgName)) {
						m_pkg = sbc.getPackage(loc, pkgName);
					}
				}
			}
		}
		/**
		 * Field initializers run before the constructor body, so this null does not overwrite the
		 * bundle assigned in the constructor.
		 */
		private Map<String,String> m_pkg = null;
		
		IServerBundleCache m_sbc = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);
		IFileApi.IGeneral m_gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);

		@Override
		public Object getNotNullDisplayValue(Object value) {
			Long refId = (Long)value;
			String displayValue = (String)m_gen.getTableField(refId, TFile.class.getName(), TFile.name.getName());
			Object [] key = null;
			if(null != m_pkg) {
				key = m_gen.queryTableFields(refId, TFileKey.class.getName(), TFileKey.key.getName());
			}
			if (null != key) {
				// The first column of the referenced file's key row is looked up in the bundle.
				String tmp = m_pkg.get(key[0]);
				if (null != tmp) { //if package not contains entry key, then shows human-readable file name
					displayValue = tmp;
				}
			}
			return displayValue;
		}
	}
	public void setFileTypeKey(String fileTypeKey) {
		m_fileTypeKey = fileTypeKey;
	}
	public String getFileTypeKey() {
		return m_fileTypeKey;
	}

}
