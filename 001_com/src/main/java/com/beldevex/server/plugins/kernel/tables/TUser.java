/*
 * Defines the user table's extra columns and the SQL that creates user rows and loads login
 * records, and keeps passwords salted and hashed. Lookups join a collection of the reserved user
 * file type to its active child files, the user row and the file key. RS2DbRec or an inline reader
 * then turns the first row into a DbUserRec. Passwords reach storage through getHash with a fresh
 * UUID salt, either directly in PQSetAttr.exec or through SetPWDTrigger when a file's password
 * field is written. BeforeInsertTrigger makes each new user file its own owner.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef.EDBObjectException;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QSelect.JoinType;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile.ActiveFiles;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.soap.PwdSalt;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.IMsgDigests;
import com.beldevex.server.srvapi.auth.IMsgDigests.IMsgDigest;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.EnumSet;
import java.util.UUID;

public class TUser extends TBase{
	/**
	 * password holds the digest string produced by getHash, not the plain text. salt holds the
	 * 36-character UUID text from generateSalt, which fits the 64-character column.
	 */
	public static final FieldDef password = FieldDef.createStringField("password",ColumnType.NVARCHAR,64,false,null);
	public static final FieldDef email = FieldDef.createStringField("email",ColumnType.NVARCHAR,64,false,null);
	public static final FieldDef enabled = FieldDef.createScalarField("enabled",ColumnType.SMALLINT,false,null);
	public static final FieldDef authenticator = TFile.createRefField("authenticator");
	public static final FieldDef salt = FieldDef.createStringField("salt",ColumnType.NVARCHAR,64,false,null);

	public static final FieldDef want_site_news = FieldDef.createScalarField("want_site_news",ColumnType.SMALLINT,false,null);
	public static final FieldDef language = FieldDef.createStringField("language",ColumnType.NVARCHAR,10,false,null);
	public static final FieldDef country = FieldDef.createStringField("country",ColumnType.NVARCHAR,10,false,null);
	public static final FieldDef variant = FieldDef.createStringField("variant",ColumnType.NVARCHAR,20,false,null);

	public static final FieldDef signature = FieldDef.createStringField("signature",ColumnType.NVARCHAR,64,false,null);
	
	public static final FieldDef avatar = FieldDef.createScalarField("avatar", ColumnType.LONG, false);
	
	public static final FieldDef soap_enabled = FieldDef.createScalarField("soap_enabled", ColumnType.INT, false,
			null);
	
	/**
	 * Inserts one user row. The column order here fixes the bind positions used in exec: 1 id, 2
	 * parent_id, 3 authenticator, 4 email, 5 enabled, 6 password, 7 salt.
	 */
	public static class PQSetAttr extends PrepSql{
		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TUser.class)
					.addCol(id)
					.addCol(parent_id)
					.addCol(authenticator)
					.addCol(email)
					.addCol(enabled)
					.addCol(password)
					.addCol(salt)
					);
		}

		public static void exec(long vid, long vparentId, String vemail, long vauthenticator, String vpwd, boolean bEnabled){
			// A new salt is drawn on every call, so saving the same password twice stores
			// different hashes. A null knownHash selects the digest currently configured.
			String vsalt = SetPWDTrigger.generateSalt();
			String vhash = getHash(vsalt, vpwd, null);

			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQSetAttr.class);
				ps.setLong(1, vid);
				ps.setLong(2, vparentId);
				ps.setLong(3, vauthenticator);
				ps.setNullable(4, email, vemail);
				// enabled is stored as SMALLINT 1 or 0, and readers treat any nonzero value as
				// enabled.
				ps.setObject(5, bEnabled ? 1 : 0);
				ps.setObject(6, vhash);
				ps.setObject(7, vsalt);
				ps.execute();
			} finally {
				// The container is closed in finally, so it is released whether or not execute
				// throws.
				sc.close();
			}
		}
	}

	/**
	 * Finds a user by file key. C is a collection, F its active child files, U the user row
	 * sharing F's id, and FK the key rows of F. Parameter 1 is the collection type id and
	 * parameter 2 the key; the six U columns come back in the order RS2DbRec reads them.
	 */
	public static class PQGetDbUser2 extends PrepSql{
		@Override
		public QStatement buildSql() {
			return new QSelect()
				.joinLast(new SrvTable(TCollection.class, "C"))
				.joinByPrefix(JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(),
						new ActiveFiles("F"))
				.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), TUser.id.getName(),
						new SrvTable(TUser.class, "U")
							.addCol(id)
							.addCol(authenticator)
							.addCol(email)
							.addCol(enabled)
							.addCol(password)
							.addCol(salt)
								)
				.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), TFileKey.id.getName(),
						new SrvTable(TFileKey.class, "FK"))
				.where(new WhereClause()
						.andCompare("C", TCollection.type_id.getName(), "=")
						.andCompare("FK", TFileKey.key.getName(), "=")
						)
				;
		}

		public static DbUserRec exec(String key){
			DbUserRec res = null;
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGetDbUser2.class);
				// Requiring the reserved user file type on the collection keeps keys of other file
				// kinds from matching.
				ps.setLong(1, SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
				ps.setObject(2, key);
				// Only the first matching row is used, and the record's name is the key passed in.
				res = RS2DbRec(ps.executeQuery(), key);
			} finally {
				sc.close();
			}
			return res;
		}

		/**
		 * Runs on a caller-supplied JDBC connection instead of the statement container. Only the
		 * statement it prepares is closed here; the connection stays open.
		 */
		public static DbUserRec exec(String name, Long authId, Connection con){
			DbUserRec res = null;
			try {
				String sql;
				if(null == authId){
					sql = new QSelect()
						.joinLast(new SrvTable(TCollection.class, "C"))
						.joinByPrefix(JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(),
								new ActiveFiles("F"))
						.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), TUser.id.getName(),
								new SrvTable(TUser.class, "U")
									.addCol(id)
									.addCol(authenticator)
									.addCol(email)
									.addCol(enabled)
									.addCol(password)
									.addCol(salt)
										)
						.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), TFileKey.id.getName(),
								new SrvTable(TFileKey.class, "FK"))
						.where(new WhereClause()
								.andCompare("C", TCollection.type_id.getName(), "=")
								.andCompare("FK", TFileKey.key.getName(), "=")
								).toString();
				}else{
					sql = new PQGetDbUser2().toString();
				}
				PreparedStatement ps = con.prepareStatement(sql);
				try{
					ps.setLong(1, SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
					ps.setObject(2, name);
					if(null != authId){
						ps.setObject(3, authId);
					}
					res = RS2DbRec(new ResSet(ps.executeQuery()), name);
				} finally {
					ps.close();
				}
			} catch (Exception e) {
				// Checked exceptions are caught so the method needs no throws clause; they are
				// handed to ApiAlgs.rethrowException.
				ApiAlgs.rethrowException(e);
			}
			return res;
			
		}
	}

	/**
	 * Uses the same join as PQGetDbUser2 but filters on the user's email. It also returns FK.key
	 * as column 7, which becomes the record's name.
	 */
	public static class PQGetDbUserByEmail extends PrepSql{
		@Override
		public QStatement buildSql() {
			return new QSelect()
				.joinLast(new SrvTable(TCollection.class, "C"))
				.joinByPrefix(JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(),
						new ActiveFiles("F"))
				.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), TUser.id.getName(),
						new SrvTable(TUser.class, "U")
							.addCol(id)
							.addCol(authenticator)
							.addCol(email)
							.addCol(enabled)
							.addCol(password)
							.addCol(salt)
								)
				.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), TFileKey.id.getName(),
						new SrvTable(TFileKey.class, "FK")
						.addCol(TFileKey.key)
								)
				.where(new WhereClause()
						.andCompare("C", TCollection.type_id.getName(), "=")
						.andCompare("U", email.getName(), "=")
						)
				;
		}

		public static DbUserRec exec(String email){
			DbUserRec res = null;
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGetDbUserByEmail.class);
				ps.setLong(1, SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
				ps.setObject(2, email);
				ResSet rs = ps.executeQuery();
				// If several users share the email, only the first row returned is used. If none
				// match, null is returned.
				if(rs.next()){
					res = new DbUserRec ();
					res.setName(rs.getString(7));
					res.setId(rs.getLong(1));
					res.setAuthenticator(rs.getInt(2));
					res.setEmail(rs.getString(3));
					res.setEnabled(0 != rs.getInt(4));
					res.setHash(rs.getString(5));
					res.setSalt(rs.getString(6));
				}
			} finally {
				sc.close();
			}
			return res;
		}
	}

	/**
	 * Maps the first row of a user query to a DbUserRec, expecting columns 1 to 6 as id,
	 * authenticator, email, enabled, password hash and salt. It returns null when there is no row
	 * and leaves further rows unread. The name is not read from the row but taken from the
	 * argument.
	 */
	public static DbUserRec RS2DbRec(ResSet rs, String name){
		DbUserRec res = null;
		if(rs.next()){
			res = new DbUserRec ();
			res.setName(name);
			res.setId(rs.getLong(1));
			res.setAuthenticator(rs.getInt(2));
			res.setEmail(rs.getString(3));
			res.setEnabled(0 != rs.getInt(4));
			res.setHash(rs.getString(5));
			res.setSalt(rs.getString(6));
		}
		return res;
	}
	
	/**
	 * Field trigger that replaces a plain password written to a file field with its salted hash
	 * and stores the salt in the field named m_saltFName. Both field names are persisted through
	 * toVObject and fromVObject under the PROP_ keys.
	 */
	public static class SetPWDTrigger extends FileFieldTrigger{
		public static final String PROP_SALT_FNAME = "saltFieldName";
		public static final String PROP_PWD_FNAME = "pwdFieldName";
		String m_pwdFName;
		String m_saltFName;
		/**
		 * Used when restoring from a VObject: both field names stay null until fromVObject sets
		 * them.
		 */
		public SetPWDTrigger() {
			super(0L, null);
		}
		public SetPWDTrigger(Class ft, IField pwdField, IField saltField) {
			super(ft, pwdField);
			m_pwdFName = pwdField.getName();
			m_saltFName = saltField.getName();
		}
		@Override
		public void execute(IFileData data, IField field) {
			Object pwdObj = data.getFieldData(field);
			String vhash;
			String vsalt;
			
			// A PwdSalt already carries a hash and its salt, so both are stored as given without
			// rehashing. Any other value is cast to String and treated as the plain password.
			if(pwdObj instanceof PwdSalt){
				vhash = ((PwdSalt)pwdObj).getPwd();
				vsalt = ((PwdSalt)pwdObj).getSalt();
			}else{
				vsalt = generateSalt();
				vhash = getHash(vsalt, (String) pwdObj, null);
			}
			
			// The salt is written by name, and the hash then replaces the plain value in the
			// triggering field, so the plain password does not stay in data.
			data.setFieldData(m_saltFName, vsalt);
			data.setFieldData(field, vhash);
		}
		
		@Override
		public String getFieldName() {
			return m_pwdFName;
		}
		
		@Override
		public void fromVObject(final VObject vObj) {
			// Reads the same two keys that toVObject writes, so a round trip keeps both field
			// names.
			m_saltFName = (String) vObj.getProp(PROP_SALT_FNAME);
			m_pwdFName = (String) vObj.getProp(PROP_PWD_FNAME);
			super.fromVObject(vObj);
		}
		@Override
		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_SALT_FNAME, m_saltFName);
			res.setProp(PROP_PWD_FNAME, m_pwdFName);
			return res;
		}
		
		/**
		 * Returns a random UUID in its 36-character text form.
		 */
		static public String generateSalt() {
			UUID uuid = UUID.randomUUID();
			return uuid.toString();
		}

	}
	
	/**
	 * Before a user file is inserted, this sets the file's owner to the file's own id, so each
	 * user owns their own record.
	 */
	public static class BeforeInsertTrigger extends FileRowTrigger{

		public BeforeInsertTrigger() {
			super(FTUser.class, EnumSet.of(RowTriggerEventType.BEFORE_INSERT));
		}

		@Override
		public void execute(IFileData data, RowTriggerEventType ev) {
			data.setFieldData(TFile.owner, data.getFieldData(TFile.id));
		}
		
	}

	/**
	 * Each field is registered under the next number after the base table's version. For example,
	 * if getVersion returns 10, email gets 11 and soap_enabled 22. Inserting a field anywhere but
	 * the end would renumber every field after it.
	 */
	public TUser() throws EDBObjectException {
		int v = getVersion();
		addField(++v, email);
		addField(++v, password);
		addField(++v, enabled);
		addField(++v, authenticator);
		addField(++v, salt);
		
		addField(++v, want_site_news);
		addField(++v, language);
		addField(++v, country);
		addField(++v, variant);
		addField(++v, signature);
		
		addField(++v, avatar);
		
		addField(++v, soap_enabled);
	}
	
	/**
	 * Hashes salt concatenated with pwd; for example, salt "s1" and pwd "pw" are hashed as "s1pw".
	 * With no knownHash, the current digest from IMsgDigests is used, as when storing a new
	 * password. Passing a stored hash asks IMsgDigests for the digest matching it, so the result
	 * can be compared with that hash.
	 */
	public static String getHash(String salt, String pwd, String knownHash) {
		IMsgDigests dd = (IMsgDigests) ApiStack.getApi().getIntfImplementor(IMsgDigests.class);
		IMsgDigest md;
		if (null == knownHash) {
			md = dd.getCurrentDigest();
		} else {
			md = dd.getDigest(knownHash);
		}
		return md.getHashAsString(salt + pwd);
	}

	/**
	 * Computes an unsalted MD5 over the UTF-8 bytes and Base64-encodes it, so the 16-byte digest
	 * becomes a 24-character string. Both checked exceptions are wrapped in RuntimeException; MD5
	 * and UTF-8 are required on every Java platform.
	 */
	public static String getHash(String pwd){
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(pwd.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return Base64.encodeBytes(md.digest());
	}

}
