/*
 * Completes a password recovery: when a confirmation row is inserted, its name is taken as a salt,
 * the recovery request holding that salt supplies the new password and the email it was filed
 * under, and the user with that email gets that password. The trigger runs after insert, so the
 * confirmation row already exists when the lookup and the update happen.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.EnumSet;

public class FTPasswordRecoveryConfirmation extends DBOFiletype{
	
	public static class OnInsertTrigger extends FileRowTrigger {

		public OnInsertTrigger() {
			super(FTPasswordRecoveryConfirmation.class, EnumSet.of(IFiletype.RowTriggerEventType.AFTER_INSERT));
		}

		@Override
		public void execute(IFileData data,
				IFiletype.RowTriggerEventType ev) {
			// The confirmation's name carries the salt that the request trigger generated and
			// mailed out; it is the only value linking this row to its request.
			Object vSalt = data.getFieldData(TFile.name); //salt
			
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			CollectionViewRequest req = new CollectionViewRequest();
			req.setTarget(FTPasswordRecoveryRequest.class.getName());
			req.getColumns().add(FTPasswordRecoveryRequest.password.getName());
			req.getColumns().add(TFile.name.getName());
			req.getWhere().put(FTPasswordRecoveryRequest.salt.getName(), vSalt);
			
			// Columns come back in the order they were added above: cell 0 is the stored password,
			// and cell 1 is the request's name, which holds the email. Only the first matching row
			// is used; with no match, nothing happens.
			LongListResponse resp = gen.view(req);
			if(!resp.values().isEmpty()){
				String vPass = (String) resp.getCell(0, 0); //new password
				String userEmail = (String)  resp.getCell(0, 1); //user email
				
				//obtaining user id by email
				
				// 1. Obtaining
				CollectionViewRequest userReq = new CollectionViewRequest();
				userReq.setParentId(SrvApiConsts.ReservedKeys.ROOT.getKey());
				userReq.setTarget(FTUser.class.getName());
				userReq.getColumns().add(TFile.id.getName());
				userReq.getWhere().put(TUser.email.getName(), userEmail);
				LongListResponse userResp = gen.view(userReq);
				// If no user under the root has that email, the password is left unchanged.
				if(userResp.values().isEmpty()) return;
				Long userId = (Long) userResp.getCell(0, 0);
				
				// 2. Updating
				gen.updateFile(userId,TUser.password, vPass);
			}
		}
		
	}

	public FTPasswordRecoveryConfirmation() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTPasswordRecoveryConfirmation.class, FTRoot.class, IFiletype.ExtensionMode.INNER_TYPE, 0);
		// The everyone group may insert and set ND, so a confirmation can be filed by any caller
		// holding the mailed salt.
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.INSERT)
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.SET_ND)	
			.end();
		addTrigger(new OnInsertTrigger());
	}
	
}
