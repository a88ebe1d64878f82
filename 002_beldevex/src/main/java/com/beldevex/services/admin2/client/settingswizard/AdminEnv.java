/*
 * Holds the wizard's shared flag telling whether the database was restored from a backup file.
 */
package com.beldevex.services.admin2.client.settingswizard;

public class AdminEnv {
    private boolean m_restored;

    public boolean isRestored() {
        return m_restored;
    }

    public void setRestored(boolean restored) {
        m_restored = restored;
    }
}
