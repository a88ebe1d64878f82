/*
 * Collects activities in a map keyed by activity key. addActivity builds and registers one, then
 * returns it so the caller can link it further.
 */
package com.beldevex.server.srvapi.workflow;

import java.util.HashMap;

public class WorkflowDescription
{
    protected HashMap<String, Activity> m_activities;

    public WorkflowDescription()
    {
        m_activities = new HashMap<String, Activity>();
    }

    public HashMap<String, Activity> getActivities()
    {
        return m_activities;
    }

    public void add(Activity activity)
    {
        // A duplicate key replaces the earlier activity in the map.
        m_activities.put(activity.getKey(), activity);
    }

    public Activity addActivity(String key, String hint, String descr)
    {
        Activity res = new Activity(key, hint, descr);
        add(res);
        return res;
    }

}
