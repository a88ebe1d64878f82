package com.beldevex.commands;

import com.beldevex.document.EElementNotFound;

/**
 * Forward cursor over records. Fields are read from the current record.
 */
public interface IDataRecordSet {
	
    /**
     * Check if last record processed
     */
    boolean isEof();
    /**
     * Move to next record
     */
    void next();

    /**
     * Moves back one record.
     */
    void prev();
    
    /**
     * Return field by name
     * @param name of field
     * @return <code>DataField</code>
     * @throws EElementNotFound
     */
    DataField fieldByName(String name) throws EElementNotFound;

    /**
     * Return internal data status
     */
    int getDataStatus();
}
