/*
 * Holds one workflow step: a key, a hint, a description and links to the previous and next steps,
 * so activities can form a doubly linked chain. The links are set one at a time through setNext
 * and setPrev, and this class does not keep the two directions in step.
 */
package com.beldevex.server.srvapi.workflow;

public class Activity
{
    protected String m_hint;
    protected String m_descr;
    protected Activity m_next;
    protected Activity m_prev;
    private String m_key;
    
    /**
     * Shared instance made with the no-argument constructor, so its key, hint, description and
     * links all start null.
     */
    public final static Activity END = new Activity();
    
    public String getDescr()
    {
        return m_descr;
    }

    public void setDescr(String descr)
    {
        this.m_descr = descr;
    }

    public String getHint()
    {
        return m_hint;
    }

    public void setHint(String hint)
    {
        this.m_hint = hint;
    }

    public Activity getNext()
    {
        return m_next;
    }

    public void setNext(Activity next)
    {
        this.m_next = next;
    }

    public Activity getPrev()
    {
        return m_prev;
    }

    public void setPrev(Activity prev)
    {
        this.m_prev = prev;
    }

    public Activity(String key, String hint, String descr) {
        super();
        m_key = key;
        m_hint = hint;
        m_descr = descr;
    }

    public Activity()
    {
    }

	public String getKey()
	{
		return m_key;
	}

	public void setKey(String key)
	{
		m_key = key;
	}
    

}
