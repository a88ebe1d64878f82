/*
 * Static checks over any ILicenseInfo: whether it has expired, whether it is new enough for this
 * release or for an upgrade, and whether a deployment URL matches the licensed one. When no time
 * source is given, it comes from ApiStack. Dates are compared as millisecond instants, and day
 * strings are parsed with DATETIMEFORMAT in the default time zone.
 */
package com.beldevex.server.srvapi.license;

import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseHelper {

    /**
     * Fetches the ILicenseInfo registered with ApiStack.
     */
    public static ILicenseInfo info() {
        return (ILicenseInfo) ApiStack.getInterface(ILicenseInfo.class);
    }
    /**
     * Any failure, including a null or malformed string, yields 0 instead of an exception.
     */
    public static long strToDate(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(ILicenseInfo.DATETIMEFORMAT);
        try{
            Date date = (Date)sdf.parse(strDate);
            return date.getTime();
        }
        catch(Exception e){
            return 0;
        }
    }

    public static boolean isLimitedExpired(ILicenseInfo lic, ITime itime) {
        // Only limited licenses can count as expired here; an unlimited license gives false at any
        // time.
        return  lic.isLimited() && isExpired(lic, itime) ;
    }

    /**
     * Returns expired
     * @param lic
     * @param itime time source; when null, the one from ApiStack is used
     */
    public static boolean isExpired(ILicenseInfo lic, ITime itime) {
        // Expired means strictly after the expiry instant; an expiry of 0 from a missing entry
        // makes any current time expired.
        if(null == itime)
            itime = (ITime)ApiStack.getInterface(ITime.class);
        Date current = new Date(itime.currentTimeMillis());
        Date expired = new Date(lic.getExpired());
        return current.after(expired);        
    }

    public static boolean isLicenseVersionCompatible(ILicenseInfo lic){
        // Passes only when the expiry is strictly after the fixed cut-off day, so a license
        // expiring exactly at that local midnight fails.
        return
            //not less since the last major release
            lic.getExpired() > strToDate("20130313");
    }

    /**
     * Before the may2012 instant every URL passes. After it, both URLs must be non-null and
     * non-empty, are normalized the same way, and must match on host and path ignoring case, then
     * on port.
     */
    public static boolean validateLicenseURL(long currentDate, String licenseURL, String currentURL){
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(currentDate);
        if (c.before(ILicenseInfo.may2012))
            return true;

        if (licenseURL == null) return false;
        if (currentURL == null) return false;
        if ("".equals(currentURL)) return false;
        if ("".equals(licenseURL)) return false;

        // Cuts only one trailing slash, so a URL ending in two slashes keeps one and must match
        // the other side exactly.
        if (currentURL.endsWith("/")) 
            currentURL = currentURL.substring(0, currentURL.length()  -1);
        if (licenseURL.endsWith("/")) 
            licenseURL = licenseURL.substring(0, licenseURL.length()  -1);

        // Prepending a scheme lets java.net.URL parse a bare host name; without it new URL would
        // throw MalformedURLException.
        if (!currentURL.toLowerCase().startsWith("http://") && !currentURL.toLowerCase().startsWith("https://")) 
            currentURL = "http://" + currentURL;
        if (!licenseURL.toLowerCase().startsWith("http://") && !licenseURL.toLowerCase().startsWith("https://")) 
            licenseURL = "http://" + licenseURL;
        try{

            URL uLicense = new URL(licenseURL);
            URL uCurrent = new URL(currentURL);

            //validate host
            if (!uLicense.getHost().equalsIgnoreCase(uCurrent.getHost()))
                return false;

            //validate path
            if (!uLicense.getPath().equalsIgnoreCase(uCurrent.getPath()))
                return false;

            //validate port
            int nLicensePort = uLicense.getPort();
            // getPort gives -1 when no port is written, so the scheme's default is used: 80 for
            // http, 443 for https.
            if (nLicensePort == -1)
                nLicensePort = uLicense.getDefaultPort();
            int nCurrentPort = uCurrent.getPort();
            if (nCurrentPort == -1)
                nCurrentPort = uCurrent.getDefaultPort();
            // Any pairing of 80 and 443 counts as a match, so https on the default port is
            // accepted for an http license; other ports must be equal, so 8080 against 8080 passes
            // and 8080 against 80 fails.
            if ( 
                    (
                            nLicensePort == 80
                            || nLicensePort == 443
                    )
                    && 
                    (
                            nCurrentPort == 80
                            || nCurrentPort == 443
                    )
            )
                return true;
            if (nLicensePort == nCurrentPort)
                return true;
            else 
                return false;
        }
        catch (MalformedURLException e) {
            // Malformed input, such as a non-numeric port, surfaces as an unchecked
            // RuntimeException rather than false.
            throw new RuntimeException(e);
        }
    }

    public static String calculateUrl(long currentDate, boolean isCommercial, String licenseURL, String currentURL){
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(currentDate);
        // Non-commercial licenses and dates before may2012 use the running URL; only a commercial
        // license at or after that instant uses the licensed URL.
        if (!isCommercial) 
            return currentURL;
        if (ILicenseInfo.may2012.after(c)) 
            return currentURL; 
        return licenseURL;
    }

    /**
     * True only when the expiry is strictly after the parsed lastMajorDate; unlike strToDate, a
     * string the pattern cannot parse throws RuntimeException instead of yielding a value.
     */
    public static boolean isUpgradeAllowed(long licExpiration, String lastMajorDate){
        SimpleDateFormat df = new SimpleDateFormat(ILicenseInfo.DATETIMEFORMAT);

        try {
            GregorianCalendar cExp = new GregorianCalendar();  
            cExp.setTimeInMillis(licExpiration);
            GregorianCalendar cLmd = new GregorianCalendar();  
            cLmd.setTime(df.parse(lastMajorDate));
            return cExp.after(cLmd);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
