/*
 * Declares three separate flush steps for buffered inserts and updates.
 */
package com.beldevex.server.srvapi.filesystem;

public interface IData {

    void flushTFileInserts();

    void flushInserts();

    void flushUpdates();

}
