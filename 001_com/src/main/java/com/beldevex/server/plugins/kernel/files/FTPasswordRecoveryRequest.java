/*
 * Handles the first step of password recovery. Inserting a request row whose name holds an email
 * first looks up the user with that email. It then checks that no earlier request for that email
 * was created within the last 24 hours. If both checks pass, it generates a new password and a
 * salt, queues a mail with them to that address, and writes both into the row's password and salt
 * columns. The user lookup and the generators sit behind two small interfaces, so the second
 * trigger constructor can take other implementations.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.MFiles;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;
import java.util.UUID;

public class FTPasswordRecoveryRequest extends DBOFiletype{
	
	public static class TPasswordRecoveryRequest extends TableDef {

	}
	
	/**
	 * Both columns hold up to 64 characters; the UUID string used as salt has 36.
	 */
	public static final FTF_NVARCHAR f_password = new FTF_NVARCHAR("password", 64);
	public static final FTF_NVARCHAR f_salt = new FTF_NVARCHAR("salt", 64);
	
	public static IName password = f_password;
	public static IName salt = f_salt;
	
	interface IUserGetter{
		Object[] requestUserFieldsByEmail(String email, String[] reqFields);
	}
	
	interface IPasswordGenerator{
		String generatePassword();
		String generateSalt();
	}
	
	public static class OnInsertTrigger extends FileRowTrigger {

		private IUserGetter m_usr;
		private IPasswordGenerator m_passGen;

		static class UserGetter implements IUserGetter{
			@Override
			public Object[] requestUserFieldsByEmail(String email, String[] reqFields) {
				
				// 0. Required parameters initialization
				IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
				
				// 1. request for user
				
				CollectionViewRequest req = new CollectionViewRequest();
				req.setParentId(null);
				req.setTarget(FTUser.class.getName());
				req.getColumns().addAll( Arrays.asList(reqFields) );
				req.getWhere().put(TUser.email.getName(), email);
				
				LongListResponse resp = gen.view(req);
				
				// A null return means either no user has this email or a request was made too
				// recently; the trigger treats both cases alike and sends nothing.
				if(resp.values().isEmpty())
					return null; 
				Object[] userFields = resp.values().toArray();
				
				// 2. reject if a recovery request for this email was made within the last day
				 
				req = new CollectionViewRequest();
				req.setParentId(null);
				req.setTarget(FTPasswordRecoveryRequest.class.getName());
				req.getColumns().add(TFile.created.getName());
				req.getWhere().put(TFile.name.getName(), email);
				// The newest request is expected first under this ordering on the creation time,
				// because only cell (0,0) is checked below.
				CollectionViewRequest.DescField dfCreated = new CollectionViewRequest.DescField();
				dfCreated.setField(TFile.created.getName());
				req.getOrderBy().add(dfCreated );
				
				resp = gen.view(req);
				if(!resp.values().isEmpty()){
					Long lastCreated = (Long)resp.getCell(0, 0);
					long currentTime = ApiAlgs.getITime().currentTimeMillis();
					// The window is 24*60*60*1000 = 86,400,000 ms; for example, a request created
					// 3,600,000 ms ago gives a difference below that, so null is returned and no
					// mail goes out.
					if (currentTime - lastCreated < 24*60*60*1000)
						return null;
				}
				
				// All checks passed successfully!
				return userFields;
			}
		}

		public OnInsertTrigger() {
			this(new UserGetter(), new IPasswordGenerator() {
				
				@Override
				public String generatePassword() {
					return getRandomString(8);
				}

				@Override
				public String generateSalt() {
					return UUID.randomUUID().toString();
				}
				
				// Each of the len characters is drawn independently from the 37-symbol string with
				// a SecureRandom, so an 8-character password has 37^8 possible values.
				String getRandomString(int len) {
					String symbols = "abdefhiknrstyzABDEFGHKNQRSTYZ23456789";
					char[] res = new char[len];
					Random rnd = new SecureRandom();
					for(int i=0; i<len; i++) {
						res[i] = symbols.charAt(rnd.nextInt(symbols.length()));
					}
					return new String(res);
				}
			});
		}

		public OnInsertTrigger(IUserGetter usr, IPasswordGenerator passGen) {
			// Running before insert lets the password and salt set at the end of execute become
			// part of the row being inserted.
			super(FTPasswordRecoveryRequest.class, EnumSet.of(IFiletype.RowTriggerEventType.BEFORE_INSERT));
			m_usr = usr;
			m_passGen = passGen;
		}

		@Override
		public void execute(IFileData data,
				IFiletype.RowTriggerEventType ev) {
			
			String email = (String) data.getFieldData(TFile.name.getName());
			// The user's name and key are requested; execute reads them back as usrFields[0] and
			// usrFields[1] and puts them into the mail body.
			Object[] usrFields = m_usr.requestUserFieldsByEmail(email, new String[]{TFile.name.getName(), TFileKey.key.getName()});
			// When the lookup returns null, no mail is queued and neither password nor salt is set
			// by this trigger.
			if(null != usrFields){
				IDbQueueFactory queueFactory = (IDbQueueFactory)ApiStack.getInterface(IDbQueueFactory.class);
				IDbQueue mailerQueue = 
					queueFactory.getDbQueue(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey());
				Mailer.UTF8SimpleMessage msg = new Mailer.UTF8SimpleMessage();
				
				IServerParameters params = (IServerParameters)ApiStack.getInterface(IServerParameters.class);

				msg.to = new String[] {email};
				msg.from = params.getServerEmailAddress(); 
				msg.subject = MFiles.getPasswordRecoveryConfirmationTitle();

				//generating password
				String vPass = m_passGen.generatePassword();	
				//generating salt
				String vSalt = m_passGen.generateSalt();
	
				// The same salt is mailed here and stored below; a later confirmation whose name
				// equals it finds this row.
				msg.text = MFiles.getPasswordRecoveryConfirmationBody((String)usrFields[0], (String)usrFields[1], vSalt, vPass);
				
				// The message only goes onto the mailer queue here; sending happens wherever that
				// queue is consumed.
				mailerQueue.put(msg);
				
				data.setFieldData(FTPasswordRecoveryRequest.password, vPass);
				data.setFieldData(FTPasswordRecoveryRequest.salt, vSalt);
			}
		}
		
	}
	
	
	public FTPasswordRecoveryRequest() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTPasswordRecoveryRequest.class, FTRoot.class, IFiletype.ExtensionMode.INNER_TYPE, 0);
		// Password and salt are registered as extra columns under the request's own table
		// definition.
		addColumn(TPasswordRecoveryRequest.class, f_password);
		addColumn(TPasswordRecoveryRequest.class, f_salt);
		// The everyone group may insert and set ND, which lets any caller file a recovery request.
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.INSERT)
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.SET_ND)	
			.end();
		addTrigger(new OnInsertTrigger());
	}
}
