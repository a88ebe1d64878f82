package com.beldevex.db;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ICheckInterrupted;

public class H2LobHandler {
    
    /**
     * Executes action, retrying it while it fails with "Missing lob entry"
     * 
     * @param location prefix for the log message
     * @param run action
     * @param attemnts permitted retries
     * @param interval wait between tries
     */
    static public void execute(String location, Runnable run, int attemnts, int interval){
        int cnt = 0;
        while(true){
            try {
                run.run();
                break;
            }catch (Exception e){
                if (null != e.getMessage())
                    if (e.getMessage().contains("Missing lob entry"))
                        if ( ++cnt <= attemnts){
                            ApiAlgs.getLog(H2LobHandler.class).info(location + ": 'Missing lob entry' ignored" );
                            ICheckInterrupted.Helper.sleep(interval);
                            continue;
                        }
                ApiAlgs.rethrowException(e);
            }
        }
    }
}
