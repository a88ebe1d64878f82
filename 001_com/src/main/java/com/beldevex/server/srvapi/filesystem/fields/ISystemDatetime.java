package com.beldevex.server.srvapi.filesystem.fields;

/**
 * IField that filters value and always returns current datetime
 */
public interface ISystemDatetime extends IField {
    
}
