/*
 * Holds one file's field values during a modification and turns them into a transaction record on
 * flush. Normal fields live in one working-field set read through the given field reader, custom
 * fields in a second set read by a CustomFieldReader, and most accessors delegate to the normal
 * set. flush persists both sets unless the file is not persistent, then copies every changed
 * normal field into the shared transaction row, flushes the normal working fields and clears the
 * new flag. The parent link supplies the parent id used by the normal working fields and the
 * custom field reader.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.evtanix.custom_fields.CFInfo;
import com.evtanix.custom_fields.CustomFieldReader;
import com.evtanix.custom_fields.CustomFieldWriter;
import com.beldevex.server.plugins.kernel.filesystem.filedata.WorkingFields;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldReader;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldWriter;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.IName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileData
        implements
            IFileData
{
    
    private IFiletype m_filetype;

    private IFieldWriter m_fieldWriter;
    private IFieldWriter m_customFieldWriter;

    /**
     * Null for the root file; getNotNullParentId then falls back to the ROOT key.
     */
    private IFileData m_parentData;

    private boolean m_bNew;
    private Map<String, Object> m_customFieldsData = new HashMap<String, Object>();
    /**
     * Shared per file id through the factory's transaction data; it must be non-null, since the
     * constructor reads its row id.
     */
    private TransactionData.Row m_transactionRow;
    
    private final IWorkingFields m_normalWorkingFields;
    private final IWorkingFields m_customWorkingFields;
    /**
     * True for filetypes flagged not persistent: flush then writes nothing to the database and
     * versioned fields enter the transaction row with null values.
     */
    private boolean notPersistent;

    
    
    /** 
     * @param filetype
     * @param fieldReader
     * @param fieldWriter
     * @param parentData but null for root file
     * @param bNew - is it new FileData?
     * @param transactionRow
     * @param notPersistent
     * @param cfInfos
     */
    public FileData(
            IFiletype filetype, 
                    IFieldReader fieldReader, 
                    IFieldWriter fieldWriter, 
                    IFileData parentData, 
                    boolean bNew, 
                    TransactionData.Row transactionRow, 
                    boolean notPersistent, 
                    Map<String, CFInfo> cfInfos) 
    {
        m_filetype = filetype;
        m_fieldWriter = fieldWriter;
        m_customFieldWriter = new CustomFieldWriter();
        this.notPersistent = notPersistent;
        if (null == parentData)
            m_parentData = null;
        else
        {
            m_parentData = parentData;
        }
        
        m_bNew = bNew;
        m_transactionRow = transactionRow;

        // The parent must be assigned before this line, because getNotNullParentId reads it.
        m_normalWorkingFields = new WorkingFields(getNotNullParentId(), fieldReader, bNew);
        // A new file has no stored custom values, so the reader gets a null row id instead of the
        // transaction row's id.
        CustomFieldReader cfr =  new CustomFieldReader(bNew ? null : transactionRow.getRowId(), getNotNullParentId(), cfInfos);
        m_customWorkingFields = new WorkingFields(transactionRow.getRowId(), cfr, bNew);
    }
    
    
    
    /**
     * Records each changed field of wf in the transaction row as a new/old pair, then registers
     * the row under this file's id in the transaction data unless an entry already exists.
     */
    void processTransactionRow(IWorkingFields wf) {
        TransactionData.Row row = getTransactionRow();
        for (String fname : wf.getChangedFields()) {
            IField field = wf.getField(fname);
            if (field.isVersionedField() && notPersistent ) {
                row.put(field.getId(), null, null);
            } else {
                // the writer keeps what it stored, so blob fields are not written twice
                Object dbValue = wf.isSaved(fname) ? wf.getSaved(fname) : field.getDbValue(this);
                Object trnValueNew;
                Object trnValueOld;
                if (field.isVersionedField()) {
                    TransactionData.VersionedField verValue = new TransactionData.VersionedField();
                    verValue.m_value = dbValue;
                    // The new entry carries the version the field derives from the stored value;
                    // when an old value exists, the old entry carries that version minus one, e.g.
                    // 5 and 4.
                    int newVersion = field.getVersion(dbValue);
                    verValue.m_version = newVersion;
                    trnValueNew = verValue;
                    
                    Object oldValue = getOldFieldData(field);
                    if (null == oldValue) {
                        trnValueOld = null;
                    } else {
                        verValue = new TransactionData.VersionedField();
                        verValue.m_value = dbValue;
                        verValue.m_version = newVersion - 1;
                        trnValueOld = verValue;
                    }
                } else {
                    trnValueNew = dbValue;
                    // Non-versioned fields pair the stored value with the value read before this
                    // modification.
                    trnValueOld = getOldFieldData(field);
                }
                row.put(field.getId(), trnValueNew, trnValueOld);
            }
        }

        long id = getId();
        TransactionData transactionData = SrvApiAlgs.getIFileDataFactory().getTransactionData();
        // An existing entry for the id is kept, so flushing the same file again does not replace
        // it.
        if (!transactionData.containsKey(id)) {
            transactionData.put(id, row);
        }
    }

    @Override
    public void flush() {
        // Save data to db before recording the transaction row
        if(!notPersistent) {
            // Both writers receive isNew() before the flag is cleared below, so only the first
            // flush of a new file is told it is new.
            m_fieldWriter.write(this, isNew());
            m_customFieldWriter.write(customFields(), isNew());
        }
        
        // Only normal fields reach the transaction row; the changed set is read before the working
        // fields are flushed on the next line.
        processTransactionRow(this);

        m_normalWorkingFields.flush();

        m_bNew = false;
    }

    @Override
    public Set<String> getChangedFields()
    {
        return m_normalWorkingFields.getChangedFields();
    }

    @Override
    public Object getFieldData(String name)
    {
        return m_normalWorkingFields.getFieldData(name);
    }

    @Override
    public Object getFieldData(IName name)
    {
        return m_normalWorkingFields.getFieldData(name);
    }    

    @Override
    public IFiletype getFiletype()
    {
        return m_filetype;
    }

    @Override
    public Object getOldFieldData(String name)
    {
        return m_normalWorkingFields.getOldFieldData(name);
    }

    @Override
    public Object getOldFieldData(IName name)
    {
        // Goes through the string overload, so both forms read the same old value.
        return getOldFieldData(name.getName());
    }

    @Override
    public boolean isNew()
    {
        return m_bNew;
    }

    @Override
    public void setFieldData(String name, Object val)
    {
        m_normalWorkingFields.setFieldData(name, val);
    }

    @Override
    public void setFieldData(IName name, Object val)
    {
        m_normalWorkingFields.setFieldData(name, val);
    }

    @Override
    public boolean wasChanged(String name)
    {
        return m_normalWorkingFields.wasChanged(name);
    }

    @Override
    public IFileData getParent()
    {
        return m_parentData;
    }


    @Override
    public TransactionData.Row getTransactionRow() {
        return m_transactionRow;
    }

    @Override
    public Long getId() {
        return (Long)getFieldData(TFile.id);
   }    


    @Override
    public boolean wasChanged(IName name) {
        return wasChanged(name.getName());
    }

    @Override
    public void setCustomFieldsData(Map<String, Object> customFields) {
        // Replaces the map reference; the passed map itself is kept and later returned by
        // getCustomFieldsData.
        m_customFieldsData = customFields;
    }
    @Override
    public Map<String, Object> getCustomFieldsData() {
        return m_customFieldsData;
    }


    /**
     * Example: no parent, or a parent whose id is still null, both give the ROOT key; otherwise
     * the parent's id is returned.
     */
    @Override
    public long getNotNullParentId() {
        IFileData fd = getParent();
        if(null == fd)
            return SrvApiConsts.ReservedKeys.ROOT.getKey();
        
        Long res = fd.getId();
        return res == null ? SrvApiConsts.ReservedKeys.ROOT.getKey() : res;
    }
    @Override
    public IWorkingFields customFields() {
        return m_customWorkingFields;
    }
    @Override
    public IField getField(String fieldName) {
        return m_normalWorkingFields.getField(fieldName);
    }
    @Override
    public boolean isSaved(String field) {
        return m_normalWorkingFields.isSaved(field);
    }
    @Override
    public void setSaved(String field, Object value) {
        m_normalWorkingFields.setSaved(field, value);
        
    }
    @Override
    public Object getSaved(String field) {
        return m_normalWorkingFields.getSaved(field);
    }
}
