/*
 * Tracks a remaining file allowance: count subtracts each batch and throws GwtServerException once
 * the total exceeds the limit given to the constructor.
 */
package com.beldevex.services.util;

import com.beldevex.gwtintf.core.GwtServerException;

public class FileCounter {
    private int counter;
    
    public FileCounter(int maxFiles) {
        counter = maxFiles;
    }
    
    public void count(int filesCount) throws GwtServerException {
        // The subtraction stays in place after the throw, so every later call fails as well.
        counter -= filesCount;
        if(counter < 0) {
            throw new GwtServerException("Number of files to copy is more than allowed");
        }
    }
    
}
