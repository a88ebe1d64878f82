package com.beldevex.server.srvapi.filesystem.fields;

public interface IVersionedField {
	/**
	 * 
	 * @param dbValue field value can be null - it means that field is not present for given data
	 * @return 
	 * for all simple fields implemented in core: value
	 * [
	 * {id:<id>,v:<version>,ph:<bool>},
	 * {id:<id>,v:<version>,ph:<bool>},
	 * ...
	 * ] for BLOB fields
	 * 
	 */
	Object getResponseValue(Object dbValue);

    /**
     * Same as getResponseValue, limited to the given version number.
     */
    Object getResponseValueVersion(Object dbValue, int version);
}
