/*
 * Base field that the other field types extend. It holds the required flag, default value, access
 * flags, usage domain, legacy mapping and the groups allowed to read or write the field. Its value
 * hooks pass values through: input is not filtered, the stored value is the working value itself,
 * responses return the value unchanged and erase does nothing, so subclasses override only the
 * hooks they need. toVObject and fromVObject carry name, id, required flag, default and access
 * flags, and subclasses add their own properties on top.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.AllowedGroup;
import com.beldevex.server.srvapi.ac.AllowedPrincipal;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;
import com.beldevex.server.srvapi.filesystem.fields.ILegacyValueFilter;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;

import java.util.ArrayList;
import java.util.Collection;

public class FTF_FIELD extends Filetype.NamedId implements IField, VObject.IVOSerializable {
	static public final String TYPE_ID_NAME = "fileTypeId";
	static public final String TYPE_KEY_NAME = "fileTypeKey";
	boolean m_mustHaveValue;
	private Object m_defaultValue;
	private boolean m_bReadDenied;
	private boolean m_bWriteDenied;
	private Consts.AccessType m_setAccessEquivalent;
	/**
	 * Defaults to FILETYPE; setDomainAsString can also set it to null.
	 */
	private FieldUsageDomain m_domain = FieldUsageDomain.FILETYPE;
	private String m_legacyFiletypeField;
	private ILegacyValueFilter m_legacyValueFilter;
	/**
	 * The getters return these lists themselves. allowForGet and allowForSet append to them, while
	 * the setters replace them with new copies of the given collections.
	 */
	private Collection<AllowedPrincipal> m_allowedForGet = new ArrayList<AllowedPrincipal>();
	private Collection<AllowedPrincipal> m_allowedForSet = new ArrayList<AllowedPrincipal>();

	@Override
	public boolean getMustHaveValue() {
		return m_mustHaveValue;
	}
	public void setMustHaveValue(boolean mustHaveValue) {
		this.m_mustHaveValue = mustHaveValue;
	}
	
	@Override
	public String toString(){
		return getName();
	}
    
	public static final String NAME_NAME = "name";
	public static final String ID_NAME = "id";
	public static final String MUST_HAVE_VALUE_NAME = "mustHaveValue";
	public static final String DEFAULT_VALUE_NAME = "defaultValue";
	public static final String PROP_FLAGS = "flags";

	/**
	 * Read-denied is stored in bit 0x2 and write-denied in bit 0x1 of the flags property; for
	 * example, a field denied both ways serializes as 3.
	 */
	static private long FLAG_SYSTEM = 0x2;
	static private long FLAG_READ_ONLY = 0x1;
	
	@Override
	public VObject toVObject() {
		VObject vo = new VObject(getClass().getName());
		vo.setProp(NAME_NAME, getName());
		vo.setProp(ID_NAME, getId());
		// Stored as the Integer 1 or 0, which fromVObject casts back and compares with 1.
		vo.setProp(MUST_HAVE_VALUE_NAME, getMustHaveValue()?1:0);
		vo.setProp(DEFAULT_VALUE_NAME, getDefaultValue());
		long flags = 0;
		if (isReadDenied()) {
			flags |= FLAG_SYSTEM;
		}
		if (isWriteDenied()) {
			flags |= FLAG_READ_ONLY;
		}
		vo.setProp(PROP_FLAGS, flags);
		return vo;
	}


	@Override
	public void fromVObject(VObject vo) {

		setId((Long)vo.getProp(ID_NAME));
		setName((String)vo.getProp(NAME_NAME));
		// Expects the property types that toVObject writes: a Long id, an Integer required flag
		// and a Long flags value. A missing required flag or flags property fails when it is
		// unboxed.
		setMustHaveValue(1==(Integer)vo.getProp(MUST_HAVE_VALUE_NAME));
		setDefaultValue(vo.getProp(DEFAULT_VALUE_NAME));
		
		Long flags = (Long)vo.getProp(PROP_FLAGS);
		setIsReadDenied((flags & FLAG_SYSTEM) != 0);
		setIsWriteDenied((flags & FLAG_READ_ONLY) != 0);
	}
	
	@Override
	public Object filterInput(Object fieldValue) {
		return fieldValue;
	}

	@Override
	public Object getDbValue(IWorkingFields ifd) {
		return ifd.getFieldData(this);
	}

	@Override
	public Object getResponseValue(Object value) {
		return value;
	}


	@Override
	public void checkWithFiletype(IFiletype filetype)
			throws EFiles.EMustHaveConflict {
		// A default value is allowed only on a field that must have a value; an optional field
		// with a default throws EMustHaveConflict.
		if (!getMustHaveValue()) {
			if (null != getDefaultValue()) {
				throw new EFiles.EMustHaveConflict(filetype, this);
			}
		}
	}
	@Override
	public Object getDefaultValue() {return m_defaultValue;}
	@Override
	public void setDefaultValue(Object value) {m_defaultValue = value;}
	public void setIsReadDenied(boolean b) {m_bReadDenied = b;}
	@Override
	public boolean isReadDenied() {return m_bReadDenied;}
	@Override
	public boolean isWriteDenied() {return m_bWriteDenied;}
	public void setIsWriteDenied(boolean b) {m_bWriteDenied = b;}
	@Override
	public void erase(Object loFieldValue) {}
	@Override
	public int getVersion(Object value) {
		return 0;
	}
	@Override
	public boolean isVersionedField() {return false;}
	@Override
	public Object getDbAppValue(Object value) {
		return value;
	}
	@Override
	public Object getHistoryResponseValue(String value) {
		return value;
	}
	/**
	 * Returns null here. FTF_FILETYPEREF overrides this one-argument form, and the no-argument
	 * overload below delegates to it with a null filetype.
	 */
	public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter(IFiletype filetype) {
		return null;
	}
	@Override
	public IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter() {
		return getDisplayFromHistoryResponseGetter(null);
	}
	@Override
	public IFiletype.IDisplayValueGetter getDisplayValueFromResponseGetter() {
		return new Filetype.DisplayValueGetter();
	}
	@Override
	public boolean keepInHistOnCreate() {
		return false;
	}

	/**
	 * Filetype access that allows setting this field in place of the field's own access; null
	 * when there is none. Returns this field for chaining.
	 */
	public FTF_FIELD setFiletypeSetAccessEquivalent(Consts.AccessType at) {
		m_setAccessEquivalent = at;
		return this;
	}
	@Override
	public Consts.AccessType getFiletypeSetAccessEquivalent() {
		return m_setAccessEquivalent;
	}

	public FTF_FIELD setDomain(FieldUsageDomain domain) {
		m_domain = domain;
		return this;
	}
	@Override
	public FieldUsageDomain domain() {
		return m_domain;
	}
	/**
	 * The domain as a bean property (serialized by name, since enums are not).
	 */
	public String getDomainAsString() {
		return null == m_domain ? null : m_domain.name();
	}
	public void setDomainAsString(String domain) {
		// valueOf throws IllegalArgumentException for a name that is not a FieldUsageDomain
		// constant.
		m_domain = null == domain ? null : FieldUsageDomain.valueOf(domain);
	}

	public FTF_FIELD setLegacyFiletypeField(String fieldName) {
		m_legacyFiletypeField = fieldName;
		return this;
	}
	@Override
	public String getLegacyFiletypeField() {
		return m_legacyFiletypeField;
	}
	public FTF_FIELD setLegacyValueFilter(ILegacyValueFilter filter) {
		m_legacyValueFilter = filter;
		return this;
	}
	public ILegacyValueFilter getLegacyValueFilter() {
		return m_legacyValueFilter;
	}
	/**
	 * Without a filter the legacy value is taken as is.
	 */
	@Override
	public Object convertLegacyField(Object legacyValue) {
		if (null == m_legacyValueFilter) {
			return legacyValue;
		}
		return m_legacyValueFilter.filter(legacyValue);
	}

	public FTF_FIELD allowForGet(SrvApiConsts.Group group) {
		// Each call adds another AllowedGroup holding the group's key, so calling twice with the
		// same group lists it twice.
		m_allowedForGet.add(new AllowedGroup().setKey(group.getKey()));
		return this;
	}
	public FTF_FIELD allowForSet(SrvApiConsts.Group group) {
		m_allowedForSet.add(new AllowedGroup().setKey(group.getKey()));
		return this;
	}
	@Override
	public Collection<AllowedPrincipal> getPrincipalsAllowedForGet() {
		return m_allowedForGet;
	}
	public void setPrincipalsAllowedForGet(Collection<AllowedPrincipal> principals) {
		m_allowedForGet = new ArrayList<AllowedPrincipal>(principals);
	}
	@Override
	public Collection<AllowedPrincipal> getPrincipalsAllowedForSet() {
		return m_allowedForSet;
	}
	public void setPrincipalsAllowedForSet(Collection<AllowedPrincipal> principals) {
		m_allowedForSet = new ArrayList<AllowedPrincipal>(principals);
	}
	

}
