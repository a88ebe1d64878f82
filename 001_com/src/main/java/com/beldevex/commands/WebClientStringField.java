package com.beldevex.commands;

/**
 * Data field used to localize strings on the client.
 */
public class WebClientStringField extends DataField {
	private static final long serialVersionUID = 1L;
	
    protected WebClientStringField() {
	}
    /**
     * The key is stored as CUSTOM data, so getAsString returns the key, not translated text.
     */
    public WebClientStringField(String clientStringKey) {
        super(clientStringKey, Type.CUSTOM);
    }

    @Override
    public DataField copy() {
        return new WebClientStringField(getAsString());
    }
}
