/*
 * DataField of CUSTOM type whose string data is a message key, paired with a package name. copy
 * rebuilds both, so the copy stays a LocalizedStringField.
 */
package com.beldevex.commands;

public class LocalizedStringField extends DataField {
    private static final long serialVersionUID = 1L;
	String m_packageStr;

	public void setPackageStr(String packageName) {
		m_packageStr = packageName;
	}
    
    public String getPackageName() {
        return m_packageStr;
    }
    
    protected LocalizedStringField() { 
        
    }
    public LocalizedStringField(String stringKey, String packageName) {
        super(stringKey, Type.CUSTOM);
        m_packageStr = packageName;
    }

    @Override
    public DataField copy() {
        // getAsString turns null data into an empty key.
        return new LocalizedStringField(getAsString(), getPackageName());
    }
}
