package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.RequestWithSessionHandler;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.GoogleTokenScheme;
import com.beldevex.server.soap.OAuthScheme;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.utils.Api;

import java.util.Arrays;

public class Session extends DBOCustomDataset {
	public static final FTF_NVARCHAR f_session = new FTF_NVARCHAR("session", 256);
    public static class Table extends TableDef{};

	static {
		f_session.setIsWriteDenied(true);
	}

	public Session() {
		addColumn(Table.class, f_session).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		
        acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
        
	}
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) {
		res.res.setColNames(Arrays.asList(f_session.getName()));
		long usrId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
		String sessionStr;
		if(SrvApiConsts.ReservedKeys.GUEST.getKey() == usrId){
			sessionStr="";
		}
		else{
			AuthScheme scheme = req.getScheme();
			if(scheme instanceof PlainAuthScheme || scheme instanceof OAuthScheme || scheme instanceof GoogleTokenScheme){
				ISessions sessions = SrvApiAlgs.getISessions();
				sessionStr = sessions.createNewSession(SrvApiAlgs.getICurrentUser().getCurrentUserID());
			}else{

				if(scheme instanceof SessionAuthScheme){
					SessionAuthScheme sessionScheme = (SessionAuthScheme) scheme;
					sessionStr = sessionScheme.getSession();			
				}
				else{
					throw new RequestWithSessionHandler.EUnknownAuthScheme(scheme);
				}
			}
		}
		if((Boolean) req.getNamedParam("destroy", Boolean.class, false)){
			ISessions sessions = SrvApiAlgs.getISessions();
			sessions.destroySession(usrId,sessionStr);			
		}
		res.res.setValues(Arrays.<Object>asList(new Object[]{sessionStr}));
		
	}
}
