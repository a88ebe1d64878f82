package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.fields.IField;

/**
 * Pre-processing trigger that calls execute only when its field is among the file's changed
 * fields.
 */
public abstract class FileFieldTrigger  extends Filetype.Trigger.FieldTrigger implements IFileTriggers.IFileTrigger {

    private IField m_field;
    private IFileTriggers.IFTFilter m_filter;
    

    /**
     * Specified fullName of class of interest, it will be in name form
     * @param ft
     * @param field
     */
    public FileFieldTrigger(Class ft, IField field) {
        // Matches files by the class's full name.
        m_filter = new IFileTriggers.FTFilterByTypes(ft.getName());
        m_field = field;
    }

    /**
     * Files of all types with specified flag will be filtered
     * @param flag
     * @param field
     */
    public FileFieldTrigger(long flag, IField field) {
        m_filter = new IFileTriggers.FTFilterByFlag(flag);
        m_field = field;
    }

    @Override
    public void fire(final IFileTriggers.Loc loc, final IFileData data, boolean isInsert) {
        // loc and isInsert are ignored, so inserts and updates behave alike.
        if (data.getChangedFields().contains(m_field.getName()))
            execute(data, m_field);
    }

    @Override
    public IFileTriggers.Loc getLoc() {
        return IFileTriggers.Loc.PRE_PROCESSING;
    }

    @Override
    public IFileTriggers.IFTFilter getFilter() {
        return m_filter;
    }

    @Override
    public String getFieldName() {
        return m_field.getName();
    }

    
}
