/*
 * Holds a single spent-time entry: its minutes, a name, the task and spent-record ids, a creation
 * value and the optional interval bounds. The constructor takes all fields, and every field also
 * has a getter and setter.
 */
package com.evtanix.tm;

public class TMDataSpent {
    /**
     * Minutes are a primitive int, while the ids, creation value and interval bounds are boxed and
     * so may be null.
     */
    private int m_spentMinutes;
    private String m_name;
    private Long m_taskId;
    private Long m_spentId;
    private Long m_created;
    /**
     * Interval bounds are nullable, matching f_spent_interval_start and f_spent_interval_end,
     * which TrgCheckInterval allows to be both null.
     */
    private Integer m_spentIntervalStart;
    private Integer m_spentIntervalEnd;

    /**
     * Assigns the ids directly and routes the other fields through their setters, which only store
     * the values.
     */
    public TMDataSpent(int spentMinutes, String name, Long taskId, Long spentId, Long created, Integer spentIntervalStart, Integer spentIntervalEnd) {
        super();
        m_taskId = taskId;
        m_spentId = spentId;
        setSpentIntervalStart(spentIntervalStart);
        setSpentIntervalEnd(spentIntervalEnd);
        setCreated(created);
        setSpentMinutes(spentMinutes);
        setName(name);
    }
    
    public int getSpentMinutes() {
        return m_spentMinutes;
    }
    public String getName() {
        return m_name;
    }
    public void setSpentMinutes(int spentMinutes) {
        m_spentMinutes = spentMinutes;
    }
    public void setName(String name) {
        m_name = name;
    }
    public Long getTaskId() {
        return m_taskId;
    }

    public void setTaskId(Long taskId) {
        m_taskId = taskId;
    }

    public Long getSpentId() {
        return m_spentId;
    }

    public void setSpentId(Long spentId) {
        m_spentId = spentId;
    }

    public Long getCreated() {
        return m_created;
    }

    public void setCreated(Long created) {
        this.m_created = created;
    }

    public Integer getSpentIntervalStart() {
        return m_spentIntervalStart;
    }

    public void setSpentIntervalStart(Integer spentIntervalStart) {
        this.m_spentIntervalStart = spentIntervalStart;
    }

    public Integer getSpentIntervalEnd() {
        return m_spentIntervalEnd;
    }

    public void setSpentIntervalEnd(Integer spentIntervalEnd) {
        this.m_spentIntervalEnd = spentIntervalEnd;
    }
}
