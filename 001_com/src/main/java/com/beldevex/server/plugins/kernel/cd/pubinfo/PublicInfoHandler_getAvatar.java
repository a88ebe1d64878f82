/*
 * Returns avatar data for the user id given as parent, as one row holding a picture and the file's
 * modified value. Fields are read as the system user. Selector 1 returns the stored avatar bytes,
 * any other value returns the OpenID picture URL, and 0 chooses automatically.
 */
package com.beldevex.server.plugins.kernel.cd.pubinfo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;

public class PublicInfoHandler_getAvatar extends PublicInfoHandler {

	@Override
	public boolean isAllowedForGuest() {
		return true;
	}

	@Override
	public void populateRawResponse2(CollectionViewRequest req, CustomDataset.RawResponse res) {

		Long userId = req.getParentId();

		// Argument 1 defaults to 0, the automatic choice.
		int pictureSelector = (Integer)req.getArg(1, "pictureSelector", Integer.class, 0);
		
		// Paired with popUser in finally, so the caller's identity comes back even if the read
		// throws.
		ICurrentUser.Helper.pushSystem();
		try {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			Object fields[] = gen.getFileFields(userId, TUser.avatar, TFile.modified, FTUser.f_openid_picture_url);
			// With no fields returned, no values are set.
			if (fields.length > 0) {
				List<Object> lres = new ArrayList<Object>();
				// Example: a 3-byte avatar turns 0 into 1; a null or empty avatar turns it into 2,
				// the URL.
				if ( 0 == pictureSelector)
				{
					if ((null != fields[0]) && (((byte[]) ((byte[]) fields[0])).length > 0))
						pictureSelector = 1;
					else
						pictureSelector = 2;
				}
				
				if ( 1 == pictureSelector)
					lres.add(new Object[] { fields[0], fields[1] });
				else
					lres.add(new Object[] { fields[2], fields[1] });
				res.res.setValues(lres);
			}
		}finally {
			ICurrentUser.Helper.popUser();
		}
	
	}

}
