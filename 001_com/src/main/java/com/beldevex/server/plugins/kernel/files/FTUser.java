/*
 * Defines the user file type. The constructor binds user, user-statistics and contact fields to
 * their tables, sets per-column and type-level access rules, and registers row and field triggers.
 * Static initializers configure the shared field objects (defaults, required values, read/write
 * denial) that the constructor and the nested triggers use. Nested classes cover the lookup of
 * user login records, salted password hashing, guards on the admin record, e-mail validation for
 * registration requests, locale defaults, and ending sessions after a password change, disable or
 * deactivation. Static helpers check the licensed user count and validate names, and the type
 * reports owner membership for its own files.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QSelect.JoinType;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.cd.SystemStringInfo;
import com.beldevex.server.plugins.kernel.files.FTFile.ActiveFiles;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot.FTRegistrationRequest;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Trigger;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_BINARYINTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.plugins.kernel.tables.TUser.BeforeInsertTrigger;
import com.beldevex.server.plugins.kernel.tables.TUserStat;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.IUserMembership.IUserMembershipGetter;
import com.beldevex.server.srvapi.auth.CrackedUserKey;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth.EUserDisabled;
import com.beldevex.server.srvapi.auth.EAuth.EUserNotFound;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.auth.IMsgDigests;
import com.beldevex.server.srvapi.auth.IMsgDigests.IMsgDigest;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.server.srvapi.filesystem.EFiles.EEmailIsNotValid;
import com.beldevex.server.srvapi.filesystem.EFiles.ESystemRecordModificationProhibited;
import com.beldevex.server.srvapi.filesystem.EFiles.ESystemRecordModificationProhibited.SystemRecord;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.FTFilterByTypes;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFTFilter;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFileTrigger;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.Loc;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.license.LicenseHelper;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class FTUser extends DBOFiletype implements IUserMembershipGetter {
	public FTUser() {
		// Registers the type under the GROUND reserved key as a non-extending type; the remaining
		// arguments go to DBOFiletype unchanged.
		super(ReservedKeys.GROUND.getKey(), FTUser.class, null, ExtensionMode.NOT_EXTENDER, 73728L);

		// Each addColumn binds a field to the table class that stores it, and the chained
		// addAccess calls grant rights to the file's owner (through TFile.owner) or to a group,
		// closed by end(); columns added without a chain (enabled, salt, last_visit_time) get no
		// column grants here.
		addColumn(TUser.class, f_authenticator).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).end();
		// The avatar is the one column readable by the everyone group; only the owner may change
		// it.
		addColumn(TUser.class, f_avatar).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.UPDATE).addAccess("item1", ReservedKeys.GRP_EVERYONE.getKey(),
				AccessType.READ).end();
		addColumn(TUser.class, f_country).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUser.class, f_email).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).end();
		addColumn(TUser.class, f_enabled);
		addColumn(TUser.class, f_language).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();		
		// The owner may set the password but gets no READ grant, which matches the read denial set
		// on f_password below.
		addColumn(TUser.class, f_password).addAccess("item0", FTFile.class, TFile.owner, AccessType.UPDATE).end();
		addColumn(TUser.class, f_salt);
		
		addColumn(TUser.class, f_signature).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUser.class, f_soap_enabled).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).end();
		addColumn(TUser.class, f_variant).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUser.class, f_want_site_news).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.UPDATE).addAccess("item1", FTFile.class, TFile.owner, AccessType.READ)
				.end();
		addColumn(TUserStat.class, f_last_visit_time);
		// Type-level ACL: item0 (read for registered users) is dropped again before end(), so the
		// rules that remain grant the owner UPDATE, SET_ND and READ.
		acl()
				.addAccess("item0", ReservedKeys.GRP_REGISTERED_USERS.getKey(), AccessType.READ)
				.addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE).addAccess(
						"item2", FTFile.class, TFile.owner, AccessType.SET_ND).drop("item0")
				.addAccess("item3", FTFile.class, TFile.owner, AccessType.READ).end();
		// TUser's password trigger is handed this type's password and salt fields so it works on
		// FTUser rows.
		addTrigger(new TUser.SetPWDTrigger(FTUser.class, f_password, f_salt));
		addTrigger(new SysRecRestrictor());
		addTrigger(new BeforeInsertTrigger());
		addTrigger(new AfterInsertTrigger());

		// Registered so that any change to the password field ends the user's open sessions.
		addTrigger(new PasswordUpdatedTrigger());
		
		// Contact fields are stored under the TUserContacts table key rather than TUser; the owner
		// may read and update each of them, except the OpenID ones.
		addColumn(TUserContacts.class, f_skype).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUserContacts.class, f_icq).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUserContacts.class, f_phone).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUserContacts.class, f_local_phone).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUserContacts.class, f_mobile).addAccess("item0", FTFile.class, TFile.owner,
				AccessType.READ).addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
				.end();
		addColumn(TUserContacts.class, f_office_number).addAccess("item0", FTFile.class,
				TFile.owner, AccessType.READ).addAccess("item1", FTFile.class, TFile.owner,
				AccessType.UPDATE).end();
		addColumn(TUserContacts.class, f_openid_picture_url).addAccess("item0", FTFile.class, TFile.owner, AccessType.READ).end();
		addColumn(TUserContacts.class, f_openid_provider_name).addAccess("item0", FTFile.class, TFile.owner, AccessType.READ).end();
		addColumn(TUserContacts.class, f_openid_email).addAccess("item0", FTFile.class, TFile.owner, AccessType.READ).end();

	}

	/**
	 * Has no members; it serves only as the table class passed to addColumn for contact columns.
	 */
	public static class TUserContacts {
	}

	/**
	 * References an authenticator file; it defaults to the internal authenticator and must always
	 * hold a value.
	 */
	public static final FTF_FILETYPEREF f_authenticator = new FTF_FILETYPEREF("authenticator",
			FTAuthenticator.class.getName());

	static {
		f_authenticator.setDefaultValue(ReservedKeys.INTERNAL_AUTHENTICATOR.getKey());
		f_authenticator.setMustHaveValue(true);
	}

	public static final FTF_NVARCHAR f_email = new FTF_NVARCHAR("email", 64);

	public static final FTF_SMALLINT f_enabled = new FTF_SMALLINT("enabled", 1);
	static {
		f_enabled.setDefaultValue(1);
		f_enabled.setMustHaveValue(true);
	}

	/**
	 * Read denial keeps the stored password value out of field reads, while the required flag
	 * rejects users without one.
	 */
	public static final FTF_NVARCHAR f_password = new FTF_NVARCHAR("password", 64);
	static {
		f_password.setIsReadDenied(true);

		f_password.setMustHaveValue(true);
	}
	/**
	 * Salt is both read- and write-denied, so it cannot be read or set through field access, yet
	 * it is still required.
	 */
	public static final FTF_NVARCHAR f_salt = new FTF_NVARCHAR("salt", 64);

	static {
		f_salt.setIsWriteDenied(true);
		f_salt.setIsReadDenied(true);

		f_salt.setMustHaveValue(true);
	}

	/**
	 * Kept in the TUserStat table, not TUser.
	 */
	@Deprecated
	public static final FTF_SYSTEMDATETIME f_last_visit_time = new FTF_SYSTEMDATETIME(
			"last_visit_time");

	public static final FTF_SMALLINT f_want_site_news = new FTF_SMALLINT("want_site_news", 1);

	static {
		f_want_site_news.setDefaultValue(1);
		f_want_site_news.setMustHaveValue(true);
	}

	public static final FTF_NVARCHAR f_language = new FTF_NVARCHAR("language", 10);

	public static final FTF_NVARCHAR f_country = new FTF_NVARCHAR("country", 10);
	public static final FTF_NVARCHAR f_variant = new FTF_NVARCHAR("variant", 20);
	public static final FTF_NVARCHAR f_signature = new FTF_NVARCHAR("signature", 64);
	public static final FTF_BINARYINTERNALBLOB f_avatar = new FTF_BINARYINTERNALBLOB("avatar");

	public static final FTF_INT f_soap_enabled = new FTF_INT("soap_enabled");

	public static final FTF_NVARCHAR f_skype = new FTF_NVARCHAR("skype");
	public static final FTF_NVARCHAR f_icq = new FTF_NVARCHAR("icq");
	public static final FTF_NVARCHAR f_phone = new FTF_NVARCHAR("phone");
	public static final FTF_NVARCHAR f_local_phone = new FTF_NVARCHAR("local_phone");
	public static final FTF_NVARCHAR f_mobile = new FTF_NVARCHAR("mobile");
	public static final FTF_NVARCHAR f_office_number = new FTF_NVARCHAR("office_number");

	public static final FTF_NVARCHAR f_openid_picture_url = new FTF_NVARCHAR("openid_picture_url", 1000);
	public static final FTF_NVARCHAR f_openid_provider_name = new FTF_NVARCHAR("openid_provider_name");
	public static final FTF_NVARCHAR f_openid_email = new FTF_NVARCHAR("openid_email");
	
	static {
		f_openid_email.setIsWriteDenied(true);
		f_openid_picture_url.setIsWriteDenied(true);
		f_openid_provider_name.setIsWriteDenied(true);
	}
	
	/**
	 * Returns true when the license has expired or allows fewer users than counted. With increment
	 * set, the count includes one more user: with a limit of 10 and 10 users, false gives 10 < 10
	 * (not failed) and true gives 10 < 11 (failed).
	 */
	public static boolean areUsersFailed(IFileApi.IGeneral gen, boolean increment) {

		// The count is read as the system user, and the finally block pops that identity even when
		// the view or license call throws.
		ICurrentUser.Helper.pushSystem();
		try {
			CollectionViewRequest req = new CollectionViewRequest();
			req.setTarget(SystemStringInfo.class.getName());
			req.getColumns().add(SystemStringInfo.f_info.getName());
			req.getArgs().add("numberOfUsers");
			int numOfUsers = (Integer) gen.view(req).values().get(0);

			if(increment){
				numOfUsers++;
			}

			return LicenseHelper.isLimitedExpired(LicenseHelper.info(), null)
					|| LicenseHelper.info().getUsers() < numOfUsers;
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

	public static class DbUser implements IDbUser {

		public static class PQSelectDbRecNoWhere extends PrepSql {

			/**
			 * Selects columns in the order id, name, email, enabled, authenticator, password,
			 * salt, which RS2DbRec reads by position 1 to 7. The LEFT OUTER join keeps file rows
			 * that have no user row, with empty user columns.
			 */
			public QSelect buildSelect(boolean isOnlyActiveFiles) {
				QSelect res = new QSelect();

				if (isOnlyActiveFiles)
					res.joinLast(new ActiveFiles("f"));
				else
					res.joinLast(new SrvTable(TFile.class, "f"));

				res.getTable("f").addCol(TFile.id).addCol(TFile.name);

				res.joinByPrefix(JoinType.LEFT_OUTER, "f", TFile.id.getName(), TBase.id.getName(),
						new SrvTable(TUser.class, "usr").addCol(TUser.email).addCol(TUser.enabled).addCol(
								TUser.authenticator).addCol(TUser.password).addCol(
								TUser.salt));

				return res;
			}

			public QSelect buildSelect() {
				return buildSelect(true);
			}

			public QStatement buildSql() {
				return buildSelect();
			}

		}

		/**
		 * Adds a single "f.id = ?" condition; exec fills it with the given id and keeps the
		 * active-files default of buildSelect().
		 */
		public static class PQSelectDbRecById extends PQSelectDbRecNoWhere {

			static public ResSet exec(IStmtContainer sc, long id) {

				return sc.executeQuery(PQSelectDbRecById.class, id);
			}

			@Override
			public QStatement buildSql() {
				return super.buildSelect().where(
						new WhereClause().andCompare("f", TFile.id.getName(), "="));
			}

		}

		/**
		 * Reads only the first row and returns null when there is none; a nonzero enabled value
		 * maps to true. Any exception is passed to ApiAlgs.rethrowException instead of being
		 * declared.
		 */
		public static DbUserRec RS2DbRec(ResSet rs) {
			DbUserRec res = new DbUserRec();
			try {
				if (false == rs.next())
					return null;
				res.setId(rs.getLong(1));
				res.setName(rs.getString(2));
				res.setEmail(rs.getString(3));
				res.setEnabled(rs.getInt(4) != 0);
				res.setAuthenticator(rs.getInt(5));
				res.setHash(rs.getString(6));
				res.setSalt(rs.getString(7));

			} catch (Exception e) {

				ApiAlgs.rethrowException(e);
			}

			return res;
		}

		@Override
		public DbUserRec getUserRec(long id) {
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				ResSet rs = PQSelectDbRecById.exec(sc, id);
				DbUserRec res = RS2DbRec(rs);

				return res;
			} finally {
				sc.close();
			}
		}

		public void checkEnabled(long id) throws EUserNotFound, EUserDisabled {
			throw new EUserDisabled();
		}

		@Override
		public DbUserRec queryUserRecByKeyOrMail(String name) {
			CrackedUserKey cuk = new CrackedUserKey(name);
			if (cuk.getDomainPart().length() > 0) {
				DbUserRec res = TUser.PQGetDbUserByEmail.exec(name);
				if (null != res)
					return res;
			}
			return TUser.PQGetDbUser2.exec(name);
		}

	}

	/**
	 * A null knownHash selects the current digest (a new password); otherwise the digest is chosen
	 * from the stored hash, so checking uses the algorithm that produced it. Salt is prepended:
	 * salt "s1" and password "p" hash "s1p", and a null part joins as the text "null".
	 */
	static public String getHash(String salt, String pwd, String knownHash) {
		IMsgDigests dd = (IMsgDigests) ApiStack.getApi().getIntfImplementor(IMsgDigests.class);

		IMsgDigest md;
		if (null == knownHash)
			md = dd.getCurrentDigest();
		else
			md = dd.getDigest(knownHash);

		String res = md.getHashAsString(salt + pwd);
		return res;
	}

	public static class SetPWDTrigger extends TUser.SetPWDTrigger {

		public SetPWDTrigger() {
			super(FTUser.class, f_password, f_salt);
		}

	}

	/**
	 * Before updates to the ADMIN record, throws if enabled, authenticator or is_active is among
	 * the changed fields; other fields of that record, and all fields of other users, pass
	 * unchecked.
	 */
	public static class SysRecRestrictor extends FileRowTrigger {

		public SysRecRestrictor() {
			super(FTUser.class, EnumSet.of(RowTriggerEventType.BEFORE_UPDATE));
		}

		final static String[] RESTRICTED_FIELDS = { TUser.enabled.getName(), TUser.authenticator.getName(),
				TFile.is_active.getName() };

		@Override
		public void execute(IFileData data, RowTriggerEventType ev) {
			if (((Long) data.getFieldData(TFile.id)).equals(ReservedKeys.ADMIN.getKey())) {
				Set<String> changes = data.getChangedFields();
				for (String restrictedField : RESTRICTED_FIELDS) {
					if (changes.contains(restrictedField))
						throw new ESystemRecordModificationProhibited(SystemRecord.Admin);
				}
			}
		}

	}

	/**
	 * Checks the registration request's e-mail field. The field name is configurable and travels
	 * through VObject under PROP_FIELD, and fromVObject sets it before the base class reads its
	 * own properties.
	 */
	public static class EmailChecker extends FileFieldTrigger {

		final static String PROP_FIELD = "propField";

		public EmailChecker() {
			super(FTRegistrationRequest.class, FTRegistrationRequest.f_rremail);
		}

		@Override
		public void fromVObject(VObject vObj) {
			m_fieldName = (String) vObj.getProp(PROP_FIELD);
			super.fromVObject(vObj);
		}

		@Override
		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_FIELD, m_fieldName);
			return res;
		}

		String m_fieldName = FTRegistrationRequest.f_rremail.getName();

		private Pattern m_pattern;

		{
			m_pattern = Pattern.compile(".+@.+\\.[a-z]+");
		}

		@Override
		public void execute(IFileData data, IField field) {
			String value = (String) field.getDbValue(data);
			if (!m_pattern.matcher(value).matches())
				throw new EEmailIsNotValid(value);
		}

		@Override
		public String getFieldName() {
			return m_fieldName;
		}

	}

	public static class TrgDefaults implements IFileTrigger {

		/**
		 * Acts only on filetypes that define both language and want_site_news, and only when
		 * language is null. The three locale fields are then filled from the Locale on ApiStack;
		 * when there is none, language, country and variant are all set to null.
		 */
		public void fire(Loc loc, IFileData data, boolean isInsert) {
			if (null == data.getFiletype().queryField(f_language.getName()))
				return;
			if (null == data.getFiletype().queryField(f_want_site_news.getName()))
				return;

			String vCountry = null, vVar = null;
			String vLang = (String) data.getFieldData(f_language);
			if (null == vLang) {
				Locale l = (Locale) ApiStack.queryInterface(Locale.class);
				if (null != l) {
					vLang = l.getLanguage();
					vCountry = l.getCountry();
					vVar = l.getVariant();
				}
				data.setFieldData(f_language, vLang);
				data.setFieldData(f_country, vCountry);
				data.setFieldData(f_variant, vVar);
			}
		}

		@Override
		public Loc getLoc() {
			// Pre-processing placement lets the defaults be set before the record is stored.
			return Loc.PRE_PROCESSING;
		}

		@Override
		public IFTFilter getFilter() {
			return new FTFilterByTypes(FTUser.class);
		}

	}

	public static class AfterInsertTrigger extends Trigger.RowTrigger {

		@Override
		public void execute(IFileData data, RowTriggerEventType ev) {
		}

		@Override
		public Set<RowTriggerEventType> getEvents() {
			return EnumSet.of(RowTriggerEventType.AFTER_INSERT, RowTriggerEventType.AFTER_UPDATE);
		}

	}

	public static class PasswordUpdatedTrigger extends FileFieldTrigger {

		public PasswordUpdatedTrigger() {
			super(FTUser.class, f_password);
		}

		@Override
		public void execute(IFileData data, IField field) {
			Long usrId = (Long) data.getId();
			ISessions sessions = (ISessions) ApiStack.getInterface(ISessions.class);
			synchronized (sessions) {
				List<String> sIds = sessions.getUserSessions(usrId);
				for (String sessionId : sIds) {
					sessions.destroySession(usrId, sessionId);
				}
			}
		}

		@Override
		public String getFieldName() {
			return TUser.password.getName();
		}
	}

	/**
	 * After a user is disabled or deleted (made inactive), ends all of that user's sessions, so
	 * the user is signed out at once.
	 */
	public static class TrgUserTrigger implements IFileTrigger {

		@Override
		public void fire(Loc loc, IFileData data, boolean isInsert) {
			// Only updates are examined.
			if (isInsert)
				return;
			// Counts as disabled only when this write changed enabled and the new value is 0; for
			// example 1 to 0 qualifies, while an unchanged 0 does not. Comparing with
			// Integer.valueOf(0).equals gives false when the value converts to null.
			boolean disabled = data.wasChanged(f_enabled)
					&& Integer.valueOf(0).equals(TFUtils.asInteger(data.getFieldData(f_enabled)));
			boolean deleted = data.wasChanged(FTFile.f_is_active)
					&& Integer.valueOf(0).equals(TFUtils.asInteger(data.getFieldData(FTFile.f_is_active)));
			if (!disabled && !deleted)
				return;
			Long usrId = data.getId();
			ISessions sessions = ApiStack.getInterface(ISessions.class);
			synchronized (sessions) {
				for (String sessionId : sessions.getUserSessions(usrId)) {
					sessions.destroySession(usrId, sessionId);
				}
			}
		}

		@Override
		public Loc getLoc() {
			// Runs after the change is flushed, so sessions end only for changes that were
			// written.
			return Loc.POST_FLUSH;
		}

		@Override
		public IFTFilter getFilter() {
			return new FTFilterByTypes(FTUser.class);
		}
	}

	/**
	 * A user is a member of the Users group only for their own user file: fileId 42 with userId 42
	 * gives that group, and any other pair gives an empty immutable set.
	 */
	public Set<Long> getUserMembership(long fileId, long userId) {
		Set<Long> res;
		if (fileId == userId) {
			res = new HashSet<Long>(1);
			res.add(SrvApiConsts.Groups.Users.id);
		} else {
			res = Collections.emptySet();
		}
		return res;
	}

	/**
	 * Besides letters, digits and whitespace, these are the only characters allowed in names.
	 */
	static final HashSet<Character> VALID_SYMBOLS = new HashSet<Character>(Arrays.asList('_', '@', '-', '.'));

	/**
	 * The name must be non-null and non-empty and start with a letter; every character must then
	 * be a letter, digit, whitespace or one of VALID_SYMBOLS. "john.doe@x" and "a b" pass, "1abc"
	 * and "a#b" fail, and Unicode letters count as letters.
	 */
	public static boolean isValidName(String reqName) {
		if (null == reqName)
			return false;
		if (reqName.length() < 1)
			return false;

		if (!Character.isLetter(reqName.charAt(0)))
			return false;

		for (char ch : reqName.toCharArray()) {
			if (!Character.isLetterOrDigit(ch) && !Character.isWhitespace(ch)
					&& !VALID_SYMBOLS.contains(ch))
				return false;
		}
		return true;
	}

	@Override
	public IDBObject[] synthDBObjects() {
		// Drops the object keyed by TUser's class name from the base list and keeps all others in
		// their original order.
		HashSet<String> excludes = new HashSet<String>(Arrays.asList(TUser.class.getName()));
		ArrayList<IDBObject> res = new ArrayList<IDBObject>();
		for (IDBObject idbo : super.synthDBObjects()) {
			if (excludes.contains(idbo.getKey()))
				continue;
			res.add(idbo);
		}
		return res.toArray(new IDBObject[res.size()]);
	}

}
