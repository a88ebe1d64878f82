/*
 * Marker interface with no methods; implementers gain only the type.
 */
package com.beldevex.server.srvapi.filesystem;

public interface IFieldsGetter {
    
}
