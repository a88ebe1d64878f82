/*
 * Context given to one activity. The activity can name the next activity or exit with a result id,
 * and the caller can read both back.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.server.srvapi.SrvApiConsts;

public interface IActivityCtx extends IGenericCtx
{
    void setNextActivityKey(
            String nextActivityKey);

    String getNextActivityKey();

    void exit(long resultKey);
    
    void exit(SrvApiConsts.ReservedKeys reservedKey);

    boolean wasExitCalled();

    Long getExitResultId();

}
