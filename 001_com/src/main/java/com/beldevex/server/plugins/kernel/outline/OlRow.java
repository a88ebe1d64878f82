/*
 * Holds one outline row: its id, its parent and super-task links, a secret level and an array of
 * field values. Rows compare and hash by id alone, so two rows with the same id but different
 * fields count as equal in sets and maps.
 */
package com.beldevex.server.plugins.kernel.outline;

public class OlRow {
    public OlRow(long id, long parentId, long superTaskId, int secretLevel, Object[] fields) {
        super();
        m_id = id;
        m_parentId = parentId;
        m_superTaskId = superTaskId;
        m_secretLevel = secretLevel;

        m_fields = fields;
    }

    public Long getId() {
        return m_id;
    }

    public long getParentId() {
        return m_parentId;
    }

    public long getSuperTaskId() {
        return m_superTaskId;
    }

    /**
     * Boxed from the constructor's long argument, so it is never null for rows built here.
     */
    final Long m_id;
    final long m_parentId;
    final long m_superTaskId;
    final int m_secretLevel;
    final Object[] m_fields;


    public int getSecretLevel() {
        return m_secretLevel;
    }

    public Object[] getFields() {
        return m_fields;
    }




    /**
     * A nonzero super-task id takes priority over the parent. For example, superTaskId 0 with
     * parentId 7 gives 7, and superTaskId 3 gives 3.
     */
    public long getSuperParent() {
        if ( 0L != m_superTaskId )
            return m_superTaskId;
        return m_parentId;
    }


    @Override
    public String toString() {
        return Long.toString(m_id);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_id == null) ? 0 : m_id.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OlRow other = (OlRow) obj;
        if (m_id == null) {
            if (other.m_id != null)
                return false;
        } else if (!m_id.equals(other.m_id))
            return false;
        return true;
    }


}
