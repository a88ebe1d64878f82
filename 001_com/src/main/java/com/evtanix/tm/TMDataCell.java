/*
 * Accumulates the spent entries for one cell, a running total of minutes and a bitmask of TMConsts
 * activity flags. Callers add minutes and flags incrementally or set them outright.
 */
package com.evtanix.tm;

import java.util.ArrayList;
import java.util.List;

public class TMDataCell {
    
    /**
     * getSpents returns this live list and setSpents swaps in the caller's list, so both sides
     * share one list.
     */
    private List<TMDataSpent> m_spents = new ArrayList<TMDataSpent>();
    private int m_sumSpentMinutes;
    private int userActivity;
    
    public List<TMDataSpent> getSpents() {
        return m_spents;
    }

    public void setSpents(List<TMDataSpent> spents) {
        m_spents = spents;
    }

    public int getSumSpentMinutes() {
        return m_sumSpentMinutes;
    }

    public void setSumSpentMinutes(int sumSpentMinutes) {
        m_sumSpentMinutes = sumSpentMinutes;
    }

    /**
     * Adds value to the running sum, so a negative value lowers it.
     */
    public void incSpentMinutes(int value){
        m_sumSpentMinutes += value;
    }

    public int getUserActivity() {
        return userActivity;
    }

    public void setUserActivity(int userActivity) {
        this.userActivity = userActivity;
    }
    
    /**
     * ORs flags into the mask; for example, UA_TRANSITIONS then UA_NEW_ATTACHMENTS gives 0x05, and
     * adding a flag twice has no further effect.
     */
    public void addUserActivity(int userActivity) {
        this.userActivity |= userActivity;
    }
    
}
