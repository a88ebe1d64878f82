/*
 * Command that names the activity to run next, read from the nextActivity property. A missing
 * value or $next selects NEXT, $prev selects PREV, and any other value is taken as a target
 * activity key under TRANSITION.
 */
package com.beldevex.server.srvapi.workflow;

import java.util.Properties;

public class CmdChangeActivity extends Cmd
{
    public static final String PROP_NEXT_ACTIVITY = "nextActivity";
    public static final String PROP_VALUE_NEXT_STR = "$next";
    public static final String PROP_VALUE_PREV_STR = "$prev";


    public static enum NextActivityType { NEXT, PREV, TRANSITION };

    NextActivityType m_nextActivityType;

    /**
     * Set only for TRANSITION; loadFromProps leaves it null for NEXT and PREV.
     */
    String m_nextActivityKey;

    public String getNextActivityKey()
    {
        return m_nextActivityKey;
    }

    public void setNextActivityKey(
            String nextActivityKey)
    {
        m_nextActivityKey = nextActivityKey;
    }

    public NextActivityType getNextActivityType()
    {
        return m_nextActivityType;
    }

    public void setNextActivityType(
            NextActivityType nextActivityType)
    {
        m_nextActivityType = nextActivityType;
    }

    @Override
    public void loadFromProps(
            Properties params)
    {
        super.loadFromProps(params);
        String nextActivityProp = params.getProperty(PROP_NEXT_ACTIVITY);
        NextActivityType nextActivityType = null;
        String nextActivityKey = null;
        if(null == nextActivityProp)
        {
            nextActivityType = NextActivityType.NEXT;
        }
        else if(nextActivityProp.equals(PROP_VALUE_NEXT_STR))
        {
            nextActivityType = NextActivityType.NEXT;
        }
        else if(nextActivityProp.equals(PROP_VALUE_PREV_STR))
        {
            nextActivityType = NextActivityType.PREV;
        }
        else
        {
            nextActivityType = NextActivityType.TRANSITION;
            nextActivityKey = nextActivityProp;
        }
        // Both fields are overwritten on every load, so a reused instance drops any key from an
        // earlier TRANSITION. For example, nextActivity=review gives TRANSITION with key review,
        // while nextActivity=$prev gives PREV with a null key.
        m_nextActivityType = nextActivityType;
        m_nextActivityKey = nextActivityKey;
    }

}
