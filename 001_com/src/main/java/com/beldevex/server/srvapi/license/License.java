/*
 * Keeps every license field as a string in one sorted properties map, and signs or verifies that
 * map as a whole. Setters write text entries, and the date getters parse DATETIMEFORMAT text back
 * to milliseconds in the default time zone. The signing store puts a fresh signature from
 * LicenseSignature into the map before writing it. load reads a stream, picks the public key by
 * the stored version, and falls back to built-in default values when the signature is missing or
 * fails or reading throws. Both load overloads and the signing store are synchronized; the getters
 * and setters are not.
 */
package com.beldevex.server.srvapi.license;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ITime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class License implements ILicenseInfo{

    public static final String PROPS_COMMENTS = "Project Kaiser License";
    /**
     * Single store for every field, version and signature included; getProps hands this same
     * object to subclasses.
     */
    private SortedProperties m_props = new SortedProperties();

    private static String COMPANY_KEY = "company";
    private static String LIMITED = "limited";
    private static String VERSION_KEY = "version";
    private static String DEPARTMENT_KEY = "department";
    private static String CONTACTPERSON_KEY = "person";
    private static String EMAIL_KEY = "email";
    private static String LOCATION_KEY = "location";
    private static String PHONE_KEY = "phone";
    private static String ISSUED_KEY = "issued";
    private static String EXPIRED_KEY = "expired";
    private static String USERS_KEY = "users";
    public static String SIGNATURE_KEY = "signature";
    public static String URL_KEY = "url";
    public static String WF_NUMBER_KEY = "wf_number";
    /**
     * Written by the constructor and by the default license; load treats every version other than
     * 1 as needing the second public key.
     */
    public static int CURRENT_LICENSE_VERSION = 2; 

    protected static final String DEFAULT_LICENSE_NAME  = "Project Kaiser Free License";
    protected static final String DEFAULT_LICENSE_EMAIL = "sales@vendor.example";
    protected static final String DEFAULT_LICENSE_PHONE = "";
    protected static final String DEFAULT_LICENSE_CONTACTPERSON = "";
    protected static final String DEFAULT_LICENSE_LOCATION = "";
    protected static final String DEFAULT_LICENSE_DEPARTMENT = "";
    protected static final int    DEFAULT_EF_NUMBER = 2;
    protected static final boolean DEFAULT_LICENSE_LIMITED = false;
    /**
     * Takes the calendar of the current moment and overwrites the date and time fields, clearing
     * seconds and milliseconds so the value is exact; Calendar months are zero-based.
     */
    protected static final long DEFAULT_LICENSE_EXPIRED()
    {
        Calendar cExpired = Calendar.getInstance();
        cExpired.set(3001,1,1,0,0,0); //expiration time
        cExpired.set(Calendar.MILLISECOND, 0);
        return cExpired.getTimeInMillis();
    }

    protected static final long DEFAULT_LICENSE_ISSUED()
    {
        Calendar cExpired = Calendar.getInstance();
        cExpired.set(2008,1,1);
        cExpired.set(3001,1,1,0,0,0); //expiration time
        cExpired.set(Calendar.MILLISECOND, 0);
        return cExpired.getTimeInMillis();
    }

    /**
     * Only the version entry is set, so the other getters return null, 0 or their defaults until
     * setters or load fill the map.
     */
    public License() {
        m_props.setProperty(VERSION_KEY, String.valueOf(CURRENT_LICENSE_VERSION));
    }

    @Override
    public String getCompany() {
        return m_props.getProperty(COMPANY_KEY);
    }

    public String getSignature() {
        return m_props.getProperty(SIGNATURE_KEY);
    }

    public void setCompany(String company) {
        m_props.setProperty(COMPANY_KEY, company);
    }
    @Override
    public String getContactPerson() {
        return m_props.getProperty(CONTACTPERSON_KEY);
    }

    public void setContactPerson(String contactPerson) {
        m_props.setProperty(CONTACTPERSON_KEY, contactPerson);
    }
    @Override
    public String getDepartment() {
        return m_props.getProperty(DEPARTMENT_KEY);
    }

    public void setDepartment(String department) {
        m_props.setProperty(DEPARTMENT_KEY, department);
    }
    @Override
    public String getEmail() {
        return m_props.getProperty(EMAIL_KEY);
    }

    public void setEmail(String email) {
        m_props.setProperty(EMAIL_KEY, email);
    }
    @Override
    public long getExpired() {
        SimpleDateFormat sdf = new SimpleDateFormat(ILicenseInfo.DATETIMEFORMAT);
        try{
            if (!m_props.containsKey(EXPIRED_KEY))
                return 0;
            // A missing entry or text the pattern cannot parse gives 0 rather than an exception.
            Date date = (Date)sdf.parse(m_props.getProperty(EXPIRED_KEY));
            return date.getTime();
        }
        catch(ParseException e){
            return 0;
        }
    }

    /**
     * Formats to day precision, dropping the time of day, so getExpired later returns local
     * midnight of the same day.
     */
    public void setExpired(long expired) {
        SimpleDateFormat sdf = new SimpleDateFormat(ILicenseInfo.DATETIMEFORMAT);
        m_props.setProperty(EXPIRED_KEY, sdf.format(new Date(expired)));
    }
    @Override
    public long getIssued() {
        // Same rules as getExpired: a missing or unparsable entry gives 0.
        SimpleDateFormat sdf = new SimpleDateFormat(ILicenseInfo.DATETIMEFORMAT);
        try{
            if (!m_props.containsKey(ISSUED_KEY))
                return 0;
            Date date = (Date)sdf.parse(m_props.getProperty(ISSUED_KEY));
            return date.getTime();
        }
        catch(ParseException e){
            return 0;
        }
    }

    public void setIssued(long issued) {
        SimpleDateFormat sdf = new SimpleDateFormat(ILicenseInfo.DATETIMEFORMAT);
        m_props.setProperty(ISSUED_KEY, sdf.format(new Date(issued)));
    }
    @Override
    public String getLocation() {
        return m_props.getProperty(LOCATION_KEY);
    }

    public void setLocation(String location) {
        m_props.setProperty(LOCATION_KEY, location);
    }
    @Override
    public String getPhone() {
        return m_props.getProperty(PHONE_KEY);
    }

    public void setPhone(String phone) {
        m_props.setProperty(PHONE_KEY, phone);
    }
    @Override
    public int getUsers() {
        // A missing entry gives 0; non-numeric text makes Integer.parseInt throw
        // NumberFormatException to the caller.
        if (m_props.containsKey(USERS_KEY)) {
            return Integer.parseInt(m_props.getProperty(USERS_KEY));
        }
        return 0;
    }

    protected void setVersion(int version) {
        m_props.setProperty(VERSION_KEY, String.valueOf(version));
    }

    public int getVersion() {
        // A missing entry gives 0, which load treats like any non-1 version.
        if (m_props.containsKey(VERSION_KEY)) {
            return Integer.parseInt(m_props.getProperty(VERSION_KEY));
        }
        return 0;
    }

    public void setUsers(int users) {
        m_props.setProperty(USERS_KEY, String.valueOf(users));
    }

    /**
     * Signs the current fields with the publisher's private key and stores the signature in the
     * map before writing, so the written stream carries it and the in-memory license keeps it too.
     */
    public synchronized void store(byte[] publisherPrivateKey, OutputStream out, String comments) throws IOException, GeneralSecurityException {
        m_props.setProperty(SIGNATURE_KEY, LicenseSignature.getSignature(this, publisherPrivateKey));
        m_props.store(out, PROPS_COMMENTS);
    }

    @Deprecated
    public boolean isExpired(ITime timeGetter) {
        // True only when now is strictly after the expiry; with no expiry entry getExpired gives
        // 0, so any current time counts as expired.
        Date current = new Date(timeGetter.currentTimeMillis());
        Date expired = new Date(getExpired());
        return current.after(expired);        
    }

    /**
     * Clears everything, signature included, then sets fixed values; no limited, url or workflow
     * entry is written, so isLimited is false and getWFNumber returns DEFAULT_WF_NUMBER.
     */
    private void loadDefaultLicense() {
        m_props.clear();
        m_props.setProperty(VERSION_KEY, String.valueOf(CURRENT_LICENSE_VERSION));
        setCompany(DEFAULT_LICENSE_NAME);
        setUsers (DEFAULT_LICENSE_USERS);
        setEmail(DEFAULT_LICENSE_EMAIL);
        setContactPerson(DEFAULT_LICENSE_CONTACTPERSON);
        setDepartment(DEFAULT_LICENSE_DEPARTMENT);
        setLocation(DEFAULT_LICENSE_LOCATION);
        setPhone(DEFAULT_LICENSE_PHONE);
        setExpired(DEFAULT_LICENSE_EXPIRED());
        setIssued(DEFAULT_LICENSE_ISSUED());
    }
    
    public synchronized void load(InputStream inStream) {
        // Verifies with the two public keys built into LicenseConst.
        load(LicenseConst.OPEN_KEY_BYTES_V1(), LicenseConst.OPEN_KEY_BYTES_V2(), inStream);
    }

    public synchronized void load(byte[] openKeyBytesV1, byte[] openKeyBytesV2, InputStream inStream) {
        // Starting empty keeps entries from an earlier load from surviving into this one.
        m_props.clear();
        try {
            m_props.load(inStream);
            byte[] openKeyBytes;
            // Only version 1 uses the old key; version 2, any other number, or a missing version
            // (0) uses the second. A non-numeric version throws NumberFormatException, which is
            // not caught here.
            if (getVersion() == 1) {
                openKeyBytes = openKeyBytesV1;
            }
            else {
                openKeyBytes = openKeyBytesV2;
            }
            // A missing signature is rejected before verification runs; on rejection the fields
            // just read are replaced by the default license instead of being kept.
            if (getSignature() == null || !LicenseSignature.verifySignature(this, openKeyBytes)) {
                ApiAlgs.getLog(this).warn("Unable to read license - Incorrect Signature");
                loadDefaultLicense();
            }
        } catch (IOException e) {
            // Read and crypto errors also fall back to the default license, so load does not pass
            // these exceptions to the caller.
            ApiAlgs.getLog(this).warn("Unable to read license - IOException: " + e.getMessage());
            loadDefaultLicense();
        } catch (GeneralSecurityException e) {
            ApiAlgs.getLog(this).warn("Unable to read license - GeneralSecurityException: " + e.getMessage());
            loadDefaultLicense();
        }
    }

    /**
     * Writes the map as it is, without re-signing, unlike the public store.
     */
    protected void store(OutputStream out, String comments) throws IOException {
        m_props.store(out, comments);
    }

    protected boolean containsKey(Object key) {
        return m_props.containsKey(key);
    }
    
    protected void remove(Object key) {
        m_props.remove(key);
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect every getter and any
     * later signature.
     */
    protected Properties getProps()
    {
        return m_props;
    }

    @Override
    public boolean isLimited() {
        // Only the exact text "1" counts as limited; a missing entry or any other value gives
        // false.
        if (m_props.containsKey(LIMITED)) {
            if ("1".equals(m_props.get(LIMITED)))
                return true;
            else
                return false;
        }
        else
            return false;
    }

    public void setLimited(boolean value) {
        if (value)
            m_props.setProperty(LIMITED, "1");
        else
            m_props.setProperty(LIMITED, "0");
    }

    @Override
    public boolean isCommercial() {
        // A license is commercial only with more than DEFAULT_LICENSE_USERS users: with the
        // default 4, a 5-user license is commercial and a 4-user one is not; a missing users entry
        // gives 0 and so false.
        return getUsers() > ILicenseInfo.DEFAULT_LICENSE_USERS;
    }

    @Override
    public String getUrl() {
        // Null when no url entry is present.
        return (String) m_props.get(URL_KEY);
    }

    public void setUrl(String value) {
        m_props.put(URL_KEY, value);
    }

    @Override
    public int getWFNumber() {
        // Unlike getUsers, a missing entry gives DEFAULT_WF_NUMBER rather than 0.
        if (m_props.containsKey(WF_NUMBER_KEY)) {
            return Integer.parseInt(m_props.getProperty(WF_NUMBER_KEY));
        }
        return ILicenseInfo.DEFAULT_WF_NUMBER;
    }

    public void setWFNumber(int value) {
         m_props.setProperty(WF_NUMBER_KEY, String.valueOf(value));
    }
}
