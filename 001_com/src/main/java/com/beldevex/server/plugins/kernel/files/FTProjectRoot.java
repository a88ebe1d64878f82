/*
 * Defines the project-root filetype and, nested in it, a registration-request filetype under
 * FTRoot whose rows hold a sign-up's name, email, password, salt, locale and news choice. After a
 * request is inserted, AfterInsertTrigger rejects it if sign-up is off, if the name is invalid, or
 * if the name or email is already used by an internally authenticated user or by another pending
 * request. Once user_created is set to 1, OnUserCreated copies the stored values into a
 * ModificationRequest that creates an FTUser. The static field objects are shared by the column
 * setup and the triggers, and their constraints are set when the class is first initialised,
 * before any constructor registers them.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.PwdSalt;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FTProjectRoot extends DBOFiletype {
	
	/**
	 * Row trigger bound only to the BEFORE_INSERT event.
	 */
	public static class BeforeInserUpdateTrigger extends Filetype.Trigger.RowTrigger {
		@Override
		public void execute(IFileData data, IFiletype.RowTriggerEventType ev) {
			
		}

		@Override
		public Set<IFiletype.RowTriggerEventType> getEvents() {
			return EnumSet.of(IFiletype.RowTriggerEventType.BEFORE_INSERT);
		}
		
	}
	
	public static class FTRegistrationRequest extends DBOFiletype {
    	
		final static public FTF_NVARCHAR f_rrname = new FTF_NVARCHAR("rrname", 255);
		final static public FTF_NVARCHAR f_rremail = new FTF_NVARCHAR("rremail", 64);
		/**
		 * Readers are denied the password, but a value is required.
		 */
		final static public FTF_NVARCHAR f_rrpassword = new FTF_NVARCHAR("rrpassword", 64);
		/**
		 * The salt is denied for both reads and writes yet must have a value; the constructor
		 * gives both this field and the password field to TUser.SetPWDTrigger.
		 */
		final static public FTF_NVARCHAR f_rrsalt = new FTF_NVARCHAR("rrsalt", 64);
		final static public FTF_SMALLINT f_user_created = new FTF_SMALLINT("user_created");
		final static public FTF_NVARCHAR f_loc_language = new FTF_NVARCHAR("loc_language", 10);
		final static public FTF_NVARCHAR f_loc_country = new FTF_NVARCHAR("loc_country", 10);
		/**
		 * One-digit flag that defaults to 1, so a request that omits it is stored as opting in to
		 * site news.
		 */
		final static public FTF_SMALLINT f_want_site_news = new FTF_SMALLINT("want_site_news", 1);
        final static public FTF_NVARCHAR f_loc_variant = new FTF_NVARCHAR("loc_variant", 20);

		static{
			f_rrname.setMustHaveValue(true); 
			f_rremail.setMustHaveValue(true);
			f_rrpassword.setIsReadDenied(true);
			f_rrpassword.setMustHaveValue(true);
			f_rrsalt.setIsWriteDenied(true);
			f_rrsalt.setIsReadDenied(true);
			f_rrsalt.setMustHaveValue(true);
			f_want_site_news.setDefaultValue(1);
			f_want_site_news.setMustHaveValue(true);	
		}

		/**
		 * Binds the inherited password trigger to this type's password and salt fields.
		 */
		public static class SetPWDTrigger extends TUser.SetPWDTrigger{
			public SetPWDTrigger(){
				super(FTRegistrationRequest.class, f_rrpassword, f_rrsalt);
			}
		}

		public static class TRegistrationRequest extends TBase{
			public TRegistrationRequest(){
				throw new RuntimeException("not implemented");
			}
		};
		/**
		 * IName views of the field definitions, used by the triggers for data lookups and column
		 * names.
		 */
		public static IName rrname = f_rrname;
    	public static IName rremail = f_rremail;
		public static IName rrpassword = f_rrpassword;
		public static IName rrsalt = f_rrsalt;
		public static IName userCreated = f_user_created;
		public static IName locLanguage = f_loc_language;
		public static IName locCountry = f_loc_country;
		public static IName locVariant = f_loc_variant;
		public static IName wantSiteNews = f_want_site_news;

		/**
		 * Fires on changes to user_created and creates the user account that the request
		 * describes.
		 */
		static public class OnUserCreated extends FileFieldTrigger{
			public OnUserCreated(){
				super(FTRegistrationRequest.class, f_user_created);
			}
			
			@Override
			public void execute(IFileData data, IField field) {
				              
				// Integer.valueOf(1).equals handles null as well, so a null or any value other
				// than 1 creates nothing.
				Integer vUsrCreated = (Integer)field.getDbValue(data);
				if (Integer.valueOf(1).equals(vUsrCreated)){
					ModificationRequest req = new ModificationRequest();
					req.setParentId(SrvApiConsts.ReservedKeys.ROOT.getKey());
					Operation op = new Operation();
					ClientId id = new ClientId();
					id.setClientId("new:1");
					op.setId(id);
					op.setTarget(FTUser.class.getName());
					// The requested name becomes both the file name and the key of the new user.
					Object uName = data.getFieldData(rrname);
					op.getProps().put(TFile.name.getName(), uName);
					op.getProps().put(TFileKey.key.getName(), uName);
					op.getProps().put(TUser.email.getName(), data.getFieldData(rremail));
					op.getProps().put(TUser.want_site_news.getName(), data.getFieldData(wantSiteNews));
					// The stored password and salt travel together as one PwdSalt value under the
					// user's password property.
					PwdSalt pwd = new PwdSalt();
					pwd.setPwd((String) data.getFieldData(rrpassword));
					pwd.setSalt((String) data.getFieldData(rrsalt));
					op.getProps().put(TUser.password.getName(), pwd);
					// The user is created enabled and with the internal authenticator, the same
					// authenticator that the duplicate checks in AfterInsertTrigger filter on.
					op.getProps().put(TUser.enabled.getName(), 1);
					op.getProps().put(TUser.authenticator.getName(), SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey());

                    String vLang = (String) data.getFieldData(locLanguage);
                    String vCountry;
                    String vVar;
                    // With no stored language, all three locale parts come from the Locale on the
                    // ApiStack and any stored country or variant is ignored; for example, language
                    // null and country "DE" yields the session locale's country.
                    if (null == vLang){
                        Locale loc = ApiStack.getInterface(Locale.class);
                        vLang = loc.getLanguage();
                        vCountry = loc.getCountry();
                        vVar = loc.getVariant();
                    }
                    else{
                        vCountry = (String) data.getFieldData(locCountry);
                        vVar = (String) data.getFieldData(locVariant);
                    }
                    op.getProps().put(TUser.language.getName(), vLang);
                    op.getProps().put(TUser.country.getName(), vCountry);
                    op.getProps().put(TUser.variant.getName(), vVar);

					req.getOps().add(op);
					// The single-operation request runs inside the current session.
					ModificationRequestHandler h = new ModificationRequestHandler();
					h.executeWithinSession(req);
				}
			}

			/**
			 * Returns the same field name that the constructor passed to the super call.
			 */
			@Override
			public String getFieldName() {
				return  userCreated.getName();
			}
		}
		
		/**
		 * Validates a request right after insert: first the sign-up setting, then the name format,
		 * then email, name and key uniqueness, each failure throwing its own EFiles exception.
		 */
		static public class AfterInsertTrigger extends FileRowTrigger {
			public AfterInsertTrigger() {
				super(FTRegistrationRequest.class, EnumSet.of(IFiletype.RowTriggerEventType.AFTER_INSERT));
			}
			
			@Override
			public void execute(IFileData data, IFiletype.RowTriggerEventType ev) {
				IServerParameters isp = ApiStack.getInterface(IServerParameters.class);
				if(!isp.isSignupAllowed()){
					throw new EFiles.ESignupIsNotAllowed();
				}
				
				IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
				String reqMail = (String) data.getFieldData(f_rremail);
				String reqName = (String) data.getFieldData(f_rrname);
				if(!FTUser.isValidName(reqName)){
					throw new EFiles.EInvalidUserName(reqName);
				}
				
				if (isRegFieldEntry(gen, reqMail, TUser.email, f_rremail)) 
					throw new EFiles.EUserEmailExists(reqMail);
				
				if (isRegFieldEntry(gen, reqName, TFile.name, f_rrname)) 
					throw new EFiles.EUserNameExists(reqName);

				// The key is checked only against users, since requests have no key column;
				// passing null skips the pending-request lookup.
				if (isRegFieldEntry(gen, reqName, TFileKey.key, null)) 
					throw new EFiles.EUserKeyExists(reqName);
				

			}

			private boolean isRegFieldEntry(IFileApi.IGeneral gen, String reqValue, TableDef.FieldDef tUsrCol, IName tRRCol) {
				reqValue = reqValue.toUpperCase();
				CollectionViewRequest req = new CollectionViewRequest();
				req.setParentId(null);
				req.setTarget(FTUser.class.getName());

				req.getColumns().add(tUsrCol.getName());
				
				req.getWhere().put(TUser.authenticator.getName(), SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey());
				LongListResponse res = gen.view(req);
				boolean bEmailExists = false;
				bEmailExists |= isContain(res.values(), reqValue, 1);

				if (null != tRRCol && !bEmailExists) {
					req = new CollectionViewRequest();
					req.setTarget(FTRegistrationRequest.class.getName());

					req.getColumns().add(tRRCol.getName());

					// A null user_created limits the lookup to requests that have not produced a
					// user yet.
					req.getWhere().put(userCreated.getName(), null);

					// the just inserted request is among the pending ones, so a duplicate gives two matches
					bEmailExists |= isContain(gen
							.view(req).values(), reqValue, 2);
				}
				return bEmailExists;
			}

			/**
			 * Counts upper-cased matches of email, which must already be upper case, skips null
			 * entries and stops once count reaches zero; a count of zero or less is met at once.
			 * With count 2 and values ["B", "A", null, "A"] and email "A", the loop stops at the
			 * second "A" and returns true.
			 */
			private boolean isContain(List<Object> values, String email, int count) {
				if(count <=0)
					return true;
				
				for (Object obj : values) {
					if(null == obj)
						continue;
					String v = ((String) obj).toUpperCase();
					if (email.equals(v)) {
						if (--count == 0)
							break;
					}
				}
				return 0 == count;
			}
		}
		
		/**
		 * Registers this type as an inner type of FTRoot. Everyone may insert rows and update the
		 * fields a client supplies, but salt and user_created get no access entries. The triggers
		 * are registered in the constructor in the order shown.
		 */
		public FTRegistrationRequest() {
			super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTRegistrationRequest.class, FTRoot.class, IFiletype.ExtensionMode.INNER_TYPE, 0);
			addColumn(TRegistrationRequest.class, f_rrname).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
			addColumn(TRegistrationRequest.class, f_rremail).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
			addColumn(TRegistrationRequest.class, f_rrpassword).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
			addColumn(TRegistrationRequest.class, f_rrsalt);
			addColumn(TRegistrationRequest.class, f_user_created);

			addColumn(TRegistrationRequest.class, f_loc_language).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
			addColumn(TRegistrationRequest.class, f_loc_country).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
			addColumn(TRegistrationRequest.class, f_want_site_news).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
            addColumn(TRegistrationRequest.class, f_loc_variant).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.UPDATE).end();
            
			acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.INSERT).end();
			addTrigger(new OnUserCreated());
			addTrigger(new AfterInsertTrigger());
			addTrigger(new TUser.SetPWDTrigger(FTRegistrationRequest.class, f_rrpassword, f_rrsalt));
			addTrigger(new FTUser.EmailChecker());
			addTrigger(new TUser.BeforeInsertTrigger());
		}
		
	}
	
	/**
	 * Root type with no parent, keyed by the reserved FILETYPE_PROJECT_ROOT key; bit 32 is cleared
	 * after the base constructor applies mask 5152.
	 */
	public FTProjectRoot() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTProjectRoot.class, null, null, 5152L, SrvApiConsts.ReservedKeys.FILETYPE_PROJECT_ROOT.getKey());
		removeFlags(32L);
	}
	
}
