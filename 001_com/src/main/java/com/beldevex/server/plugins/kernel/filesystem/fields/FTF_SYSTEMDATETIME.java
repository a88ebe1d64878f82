/*
 * Date-time field whose input filter turns a java.util.Date into its milliseconds since the epoch
 * as a Long. Any other value, null included, is returned as given without the base filter. Values
 * are kept in history on create.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.ISystemDatetime;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.srvapi.filesystem.IFiletype;

import java.util.Date;

public class FTF_SYSTEMDATETIME extends Filetype.Field implements ISystemDatetime {

    public FTF_SYSTEMDATETIME() {
        super();
    }

    public FTF_SYSTEMDATETIME(String name) {
        super();
        setName(name);
    }
    
    @Override
    public Object filterInput(Object value) {
        Object newVal = value;
        if( value instanceof Date){
            newVal = ((Date) value).getTime();
        }
        return newVal;
    }
    
    @Override
    public boolean keepInHistOnCreate() {
        return true;
    }
}
