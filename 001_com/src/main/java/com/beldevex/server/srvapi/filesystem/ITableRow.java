/*
 * Declares reading a field of one table row by String or IName, with ETableFieldNotFound declared
 * on both.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.utils.IName;

public interface ITableRow {
    public Object getField(String name) throws EFiles.ETableFieldNotFound;
    public Object getField(IName name) throws EFiles.ETableFieldNotFound;

}
