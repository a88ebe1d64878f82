/*
 * Read-only view of a license's contact fields, issue and expiry instants in milliseconds, user
 * and workflow counts and flags, plus the date pattern and default counts shared by the license
 * classes.
 */
package com.beldevex.server.srvapi.license;

import java.util.GregorianCalendar;

public interface ILicenseInfo {
    String getCompany();
    String getContactPerson();
    String getDepartment();
    String getEmail();
    long getExpired();
    long getIssued();
    String getLocation();
    String getPhone();
    int getUsers();
    boolean isLimited();
    boolean isCommercial();
    String getUrl();
    int getWFNumber();
    
    static GregorianCalendar may2012 = new GregorianCalendar(2012,4,2,1,1);
    /**
     * Day-only pattern with no separators, so stored dates keep only the day and parse back as
     * local midnight.
     */
    static String DATETIMEFORMAT = "yyyyMMdd";
    static int DEFAULT_LICENSE_USERS = 4;
    static int DEFAULT_WF_NUMBER = 2;
}
