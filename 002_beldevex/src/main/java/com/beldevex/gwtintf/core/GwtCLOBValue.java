/*
 * Variant value carrying a text body with its MIME type and an optional creator id, creator
 * nickname and creation time, all nullable. Each constructor chains to the five-argument form, so
 * the no-argument one leaves every field null. hashCode adds the hash of each non-null field to a
 * starting value of 1, and toString returns the text body alone.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtCLOBValue extends GwtVariant implements IsSerializable {
	private static final long serialVersionUID = 7439216723203259402L;

	private String m_mimeType;
	private String m_value;
	
	private Long m_creatorId;
	private String m_creatorNickName;
	private Long m_created;
	
	// Set while hashCode() runs, so a re-entrant call returns 0 instead of recursing
	private boolean __hashCodeCalc = false;
	
	public GwtCLOBValue() {
		this(null, null, null, null, null);
	}
	
	public GwtCLOBValue(String mimeType, String value) {
		this(mimeType, value, null, null, null);
	}

	public GwtCLOBValue(String mimeType, String value, Long created, String creatorNickName, Long creatorId) {
		this.m_mimeType = mimeType;
		this.m_value = value;
		this.m_created = created;
		this.m_creatorNickName = creatorNickName;
		this.m_creatorId = creatorId;
	}

	public String getMimeType() {
		return m_mimeType;
	}

	public String getValue() {
		return m_value;
	}
	
    /**
     * Synchronized so that two threads hashing the same instance do not see each other's
     * re-entrancy flag and wrongly return 0. For example, mimeType "a" (hash 97) with every other
     * field null gives 1 + 97 = 98, and an all-null instance gives 1. Because the hashes are
     * summed, swapping values between two String fields leaves the result unchanged.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getMimeType() != null) {
            _hashCode += getMimeType().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }

        if (getCreated() != null) {
            _hashCode += getCreated().hashCode();
        }
        if (getCreatorNickName() != null) {
            _hashCode += getCreatorNickName().hashCode();
        }
        if (getCreatorId() != null) {
            _hashCode += getCreatorId().hashCode();
        }
        
        __hashCodeCalc = false;
        return _hashCode;
    }	
    
    /**
     * Returns only the text body, so an instance with a null value prints as null and its MIME
     * type and creator fields are not shown.
     */
    public String toString() {
        return getValue();
    }
    

	public Long getCreated() {
		return m_created;
	}

	public String getCreatorNickName() {
		return m_creatorNickName;
	}

	public Long getCreatorId() {
		return m_creatorId;
	}

	public void setCreated(Long created) {
		m_created = created;
	}

	public void setCreatorId(Long creatorId) {
		m_creatorId = creatorId;
	}

	public void setCreatorNickName(String creatorNickName) {
		m_creatorNickName = creatorNickName;
	}

	
	public void setMimeType(String mimeType) {
		m_mimeType = mimeType;
	}

	public void setValue(String value) {
		m_value = value;
	}
    
    
}
