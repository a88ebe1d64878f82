/*
 * Keeps application settings in one Properties object, loaded lazily from
 * WEB-INF/conf/app.properties under the web app root and cached as a servlet context attribute, so
 * all callers share it. getSetting and setSetting read and change that cached copy, and nothing
 * reaches disk until a save method writes the whole object back over the file. Each successful
 * save then drops the cached attribute, so the next read reloads from the file. The typed load and
 * save methods convert between settings objects and string keys, storing booleans as "1" or "0"
 * and filling defaults for absent numbers.
 */
package com.beldevex.cfg;

import com.beldevex.cfg.client.GoogleServicesSettings;
import com.beldevex.cfg.client.EvtaNixSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;

public class AppSettings {
	
	/**
	 * Relative to the web application root returned by getRealPath("/").
	 */
	public static final String SETTINGS_FOLDER = "WEB-INF/conf";
	private static final String SETTINGS_FILE = SETTINGS_FOLDER+ "/app.properties";
	/**
	 * Servlet context attribute name under which the shared cached Properties object is kept.
	 */
	private static final String SETTINGS_CONTEXT_KEY = "com.beldevex.services.util.AppSettings";
	
	/**
	 * Keys in app.properties; the typed load and save methods below use these names in both
	 * directions.
	 */
	public static String SMTPSERVER = "smtpServer";
	public static String SMTPPORT = "smtpPort";
	public static String SMTPTLS = "smtpUseTls";
	public static String SMTPUSER = "smtpUser";
	public static String SMTPPASSWORD = "smtpPassword";
	public static String ADMINEMAIL = "adminEmail";
	public static String APPDATAFOLDER = "appDataPath";
	public static String BACKUPFOLDER = "backupFolder";
	public static String SERVERURL = "serverURL";
	public static String SERVERNAME = "serverName";
	
	public static String ALLOW_SIGNUP = "allowSignup";
	public static String LICENSENAME = "licenseName";
	
	public static String MAX_ATTACHMENT_SIZE = "maxAttachmentSize";
	public static String SHORT_ADD_TEAM_MEMBER_DLG = "shortAddTeamMemberDlg";
	
	public static String GOOGLE_SERV_ACC_EMAIL = "googleServicesAccEmail";
	public static String GOOGLE_SERV_ACC_KEY_FILE = "googleServicesAccPrivateKeyFilename";
	public static String GOOGLE_CLIENT_ID = "googleClientId";

	public static String BLOCKED_ATTACHMENTS = "blockedAttachments";
	public static String COPY_FILES_LIMIT = "copyFilesLimit";
	
	
	/**
	 * NOTE All application settings stored in Properties class
	 */
	private synchronized static Properties getSettings(Log logger, ServletContext ctx) {
		// Synchronized on the class, so concurrent first requests create and load only one
		// Properties object; later calls return the cached one.
		Properties props = (Properties) ctx
				.getAttribute(SETTINGS_CONTEXT_KEY);
		if(props == null){
			props = new Properties();
			// The attribute is stored before loading, so an empty or partly loaded object stays
			// cached if the file is missing or unreadable, until a save removes it.
			ctx.setAttribute(SETTINGS_CONTEXT_KEY, props);
			
			try {
				// A missing file is treated as having no settings: every getSetting returns null
				// and the typed loaders fall back to their defaults.
				FileInputStream fs = new FileInputStream(new File(ctx
						.getRealPath("/"), SETTINGS_FILE));
				try{
					props.load(fs);
					logger.debug("AppSettings.getSettings: settings loaded");
				}finally{
					fs.close();
				}
			}catch (FileNotFoundException e) {
				//do nothing
			}catch(IOException e){
				// Read errors are only logged; callers still get whatever was loaded before the
				// failure.
				logger.error("AppSettings.getSettings", e);
			} 
		}
		return props;
	}

	/**
	 * @return null if setting not found;
	 */
	public static String getSetting(Log logger, ServletContext ctx, String settingName) {
		Properties props = getSettings(logger, ctx);
		// Null only when the key is absent; keys saved as "" come back as "", not null.
		return props.getProperty(settingName, null);
	}
	
	/**
	 * NOTE Method does not save settings
	 */
	public static void setSetting(Log logger, ServletContext ctx, String settingName, String value) {
		Properties props = getSettings(logger, ctx);
		// Only the in-memory copy changes, and other readers see the new value at once; call
		// saveSettings(logger, ctx) to persist it.
		props.setProperty(settingName, value);
	}

	private static void saveSettings(Log logger, ServletContext ctx, Properties props) {
		try {
			File file = new File(ctx.getRealPath("/"), SETTINGS_FILE);

			// The false flag truncates the file, which is rewritten with only the keys held in
			// memory, so any comments in it are lost.
			FileOutputStream fs = new FileOutputStream(file.getAbsolutePath(),
					false);
			try{
				props.store(fs, null);

				// Dropping the cache makes the next getSettings reread the file just written. If
				// store fails, this line is skipped and the unsaved in-memory values stay cached.
				ctx.removeAttribute(SETTINGS_CONTEXT_KEY);
				logger.debug("AppSettings.saveSettings: settings saved");
			}finally{
				fs.close();
			}
		} catch (IOException e) {
			logger.error("AppSettings.saveSettings", e);
		}
	}

	public static void saveSettings(Log logger, ServletContext ctx) {
		try {
			
			// Persists whatever setSetting calls have changed in the shared cached copy.
			Properties settings = getSettings(logger, ctx);
			
			File file = new File(ctx.getRealPath("/"), SETTINGS_FILE);

			FileOutputStream fs = new FileOutputStream(file.getAbsolutePath(),
					false);
			try{
				settings.store(fs, null);
			
				ctx.removeAttribute(SETTINGS_CONTEXT_KEY);
				logger.debug("AppSettings.saveSettings: settings saved");
			}finally{
				fs.close();
			}
		} catch (IOException e) {
			logger.error("AppSettings.saveSettings", e);
		}
	}
	
	public static void saveNotificationSettings(Log logger, ServletContext ctx, EvtaNixSettings settings){
	    Properties props = getSettings(logger, ctx);
	    // Null strings become "" because Properties rejects null values; after a save, such keys
	    // read back as "" rather than null.
	    props.put(SMTPSERVER, settings.getSmtpServer() == null ? "" : settings.getSmtpServer());	    
	    // Numbers are stored as decimal text, e.g. port 587 becomes "587".
	    props.put(SMTPPORT, String.valueOf(settings.getSmtpPort()));
	    props.put(SMTPTLS, settings.isSmtpTls() ? "1": "0");
	    props.put(ADMINEMAIL, settings.getAdminEmail() == null ? "" : settings.getAdminEmail());
	    props.put(SMTPUSER, settings.getSmtpUser() == null ? "" : settings.getSmtpUser());
	    props.put(SMTPPASSWORD, settings.getSmtpPassword() == null ? "" : settings.getSmtpPassword());
	    props.put(SERVERURL, settings.getServerURL() == null ? "" : settings.getServerURL());
	    props.put(SERVERNAME, settings.getServerName() == null ? "" : settings.getServerName());
	    props.put(MAX_ATTACHMENT_SIZE, String.valueOf(settings.getMaxAttachmentSize()));
	    props.put(BLOCKED_ATTACHMENTS, String.valueOf(settings.getBlockedAttachments()));
	    props.put(COPY_FILES_LIMIT, String.valueOf(settings.getCopyFilesLimit()));	    
	    
	    props.put(ALLOW_SIGNUP, settings.isAllowSignup() ? "1": "0");
	    
	    // When off, the key is removed rather than set to "0"; the loader treats an absent key as
	    // false, so both forms mean the same.
	    if(settings.isShortAddTeamMemberDlg()){
		    props.put(SHORT_ADD_TEAM_MEMBER_DLG, "1");	    	
	    } else {
		    props.remove(SHORT_ADD_TEAM_MEMBER_DLG);
	    }
	    
	    saveSettings(logger, ctx, props);
	}
	
	public static GoogleServicesSettings loadGoogleServicesSettings(Log logger, ServletContext ctx){
		GoogleServicesSettings settings = new GoogleServicesSettings();
		// Either field is null when its key is absent from the file.
		settings.setEmail(getSetting(logger, ctx,GOOGLE_SERV_ACC_EMAIL ));
		settings.setPrivateKeyName(getSetting(logger, ctx,GOOGLE_SERV_ACC_KEY_FILE ));
		return settings;
	}
	
	public static void saveGoogleServicesSettings(Log logger, ServletContext ctx, GoogleServicesSettings settings){
		Properties props = getSettings(logger, ctx);

		props.put(GOOGLE_SERV_ACC_EMAIL,settings.getEmail() == null ? "" : settings.getEmail());
		props.put(GOOGLE_SERV_ACC_KEY_FILE,settings.getPrivateKeyName() == null ? "" : settings.getPrivateKeyName());
		
		saveSettings(logger, ctx, props);
	}
	
	public static EvtaNixSettings loadEvtaNixSettings(Log logger, ServletContext ctx){
	    EvtaNixSettings settings = new EvtaNixSettings();
	    settings.setAdminEmail(getSetting(logger, ctx, ADMINEMAIL));
	    settings.setSmtpServer(getSetting(logger, ctx, SMTPSERVER));
	    settings.setSmtpUser(getSetting(logger, ctx, SMTPUSER));
	    settings.setSmtpPassword(getSetting(logger, ctx, SMTPPASSWORD));
	    settings.setServerURL(getSetting(logger, ctx, SERVERURL));
	    settings.setServerName(getSetting(logger, ctx, SERVERNAME));
	    
	    // A missing value gives 2000000, but a present non-numeric value makes parseLong throw
	    // NumberFormatException, unlike the port handling below.
	    String maxAttSize = getSetting(logger, ctx, MAX_ATTACHMENT_SIZE);
	    if(maxAttSize == null){
	    	settings.setMaxAttachmentSize(2000000);//2Mb default
	    }else{
	    	settings.setMaxAttachmentSize(Long.parseLong(maxAttSize));
	    }

	    settings.setBlockedAttachments(getSetting(logger, ctx, BLOCKED_ATTACHMENTS));
	    
	    // A missing value gives 20; a non-numeric value throws NumberFormatException from
	    // parseInt.
	    String copyFilesLimit = getSetting(logger, ctx, COPY_FILES_LIMIT);
	    if(copyFilesLimit == null){
	    	settings.setCopyFilesLimit(20);//20 as default
	    }else{
	    	settings.setCopyFilesLimit(Integer.parseInt(copyFilesLimit));
	    }

	    
	    // Only the exact string "1" turns this flag on; "0", "true" or any other text reads as
	    // false. The same rule applies to allowSignup and smtpUseTls.
	    String shortDlg = getSetting(logger, ctx, SHORT_ADD_TEAM_MEMBER_DLG);
	    if(shortDlg == null){
	    	settings.setShortAddTeamMemberDlg(false);
	    }else{
	    	settings.setShortAddTeamMemberDlg("1".equals(shortDlg));
	    }	    
	    
	    String sAllowSignup = getSetting(logger, ctx, ALLOW_SIGNUP);
	    if (sAllowSignup == null){
	    	settings.setAllowSignup(false);
	    }else{
	    	settings.setAllowSignup("1".equals(sAllowSignup));
	    }
	    
	    String sTLS = getSetting(logger, ctx, SMTPTLS);
	    if(sTLS == null){
	    	settings.setSmtpTls(false);
	    }else{
	    	settings.setSmtpTls("1".equals(sTLS));
	    }
	    
	    String sSmtpPort = getSetting(logger, ctx, SMTPPORT);
	    if (sSmtpPort == null){
	    	settings.setSmtpPort(25);//default port is 25
	    }else{
	    	int port;
	    	// A malformed port, e.g. "abc", falls back to 25 instead of failing the whole load.
	    	try	{port = Integer.parseInt(sSmtpPort);}
	    	catch (NumberFormatException e)	{port = 25;}
	    	
	    	
	    	settings.setSmtpPort(port);
	    }
	    
	    return settings;
	}

}
