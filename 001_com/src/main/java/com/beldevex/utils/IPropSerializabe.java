package com.beldevex.utils;

/**
 * Marker of beans that are written property by property (getter/setter pairs), e.g. into backup
 * storage.
 */
public interface IPropSerializabe {
}
