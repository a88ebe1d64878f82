/*
 * Per-activity context that records which activity should run next and whether the activity
 * exited, and with what result id; file data comes from GenericCtx.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.server.srvapi.SrvApiConsts;

public class ActivityCtx extends GenericCtx implements IActivityCtx
{
    protected String m_nextActivityKey;
    protected Long m_resultId;
    boolean m_wasExitCalled = false;
    @Override
    public void setNextActivityKey(String nextActivityKey)
    {
        m_nextActivityKey = nextActivityKey;
    }
    @Override
    public String getNextActivityKey()
    {
        return m_nextActivityKey;
    }
	@Override
	public void exit(long resultKey)
	{
		m_wasExitCalled = true;
		m_resultId = resultKey;
	}
	@Override
	public Long getExitResultId()
	{
		return m_resultId;
	}
	@Override
	public boolean wasExitCalled()
	{
		return m_wasExitCalled;
	}
	/**
	 * Passes the reserved key's value on to exit(long), so both overloads set the same flag and
	 * result id.
	 */
	@Override
	public void exit(SrvApiConsts.ReservedKeys key)
	{
		exit(key.getKey());
	}

}
