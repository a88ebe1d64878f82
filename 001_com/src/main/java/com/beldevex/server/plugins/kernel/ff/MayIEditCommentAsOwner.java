/*
 * Field function that reports 1 or 0 for whether the current user may edit a comment. initFt
 * checks the parent's UPDATE access on comments once, first for the user and then for the owner
 * id. The user's access yields 1 for every row. Otherwise, when only the owner check passes, a row
 * yields 1 just if its value equals the user's SID.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.plugins.kernel.FTFieldFunction;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.ResourceAccessQuery;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

public class MayIEditCommentAsOwner extends FTFieldFunction{
	
	long userSID;
	boolean userMayEdit;
	boolean ownerMayEdit;

	public void initFt(IFTFieldFunctionCtx ctx)
			throws RuntimeException {
		super.initFt(ctx);
        ICurrentUser cu = (ICurrentUser) ApiStack.getInterface(ICurrentUser.class);
        userSID = cu.getCurrentUserSID();
		IFileApi.IAccessControl ac = (IFileApi.IAccessControl) ApiStack.getInterface(IFileApi.IAccessControl.class);
        IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
                
        ResourceAccessQuery faq = 
        	new ResourceAccessQuery(meta.getFiletypeId(FTComment.class),
                Consts.AccessType.UPDATE);
        // On success the method returns, so ownerMayEdit stays false whenever userMayEdit is true.
        if( ac.hasAccess(ctx.getParentId(), userSID, faq)) {
        	userMayEdit = true;
        	return;
        }
        
        long ownerId = meta.getFiletype(FTFile.class).getField(FTFile.f_owner).getId();
        faq = 
        	new ResourceAccessQuery(meta.getFiletypeId(FTComment.class),
                Consts.AccessType.UPDATE);
        // The second check passes the owner field's id to hasAccess in place of a user SID.
        if( ac.hasAccess(ctx.getParentId(), ownerId, faq)) {
        	ownerMayEdit = true;
        	return;
        }
            
	}

	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx,
			Object databaseValue) {
		// Example: with only ownerMayEdit set and userSID 42, a row holding 42 gives 1 and any
		// other value gives 0.
		if(userMayEdit) return 1;
		if(!ownerMayEdit) return 0;
		if(TFUtils.equals(userSID, databaseValue)) return 1;			
		return 0;
	}
	
}
