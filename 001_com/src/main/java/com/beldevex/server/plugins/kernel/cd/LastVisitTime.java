/*
 * Reports one value, last_visit_time, for the current user: the visit time stored before this
 * call, which reading it may advance.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset.RawResponse;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.props.PrpLastVisitTime;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;

import java.util.Arrays;

/**
 * Custom dataset for LastVisitTime
 */
public class LastVisitTime extends DBOCustomDataset {
	
	public static class Table extends TableDef{}
	
	public static final FTF_LONG f_last_visit_time = new FTF_LONG("last_visit_time");
	
	static {
		f_last_visit_time.setIsWriteDenied( true );
	}
	
	public LastVisitTime(){
		
		addColumn(Table.class, f_last_visit_time)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		acl().addAccess("item0", ReservedKeys.GRP_REGISTERED_USERS.getKey(), AccessType.READ)
			.end();
	}
	
	@Override
	public void populateRawResponse( Api ctx, CollectionViewRequest req, RawResponse res )
	{
		
		res.res.setColNames(Arrays.asList(f_last_visit_time.getName()));
		
		long usrId  = SrvApiAlgs.getICurrentUser().getCurrentUserID();
		long lvt;
		// Guests get the current time, and nothing is stored for them.
		if(ReservedKeys.GUEST.getKey() == usrId)
		{
			lvt = ApiAlgs.getITime().currentTimeMillis();
			
		}
		else
		{
			lvt = updateUserVisitTime(usrId);			
		}
		
		res.res.setValues(Arrays.asList((Object)lvt));
		
	}

	/**
	 * Synchronized so the read and the write of the stored time cannot interleave between
	 * requests. Returns the stored time, or now on a first visit, and moves the stored time only
	 * after more than 10 s. With 1000 stored, a call at 12001 stores 12001 and returns 1000, while
	 * a call at 5000 stores nothing and still returns 1000.
	 */
	private static synchronized long updateUserVisitTime(long usrId) {
		long time = ApiAlgs.getITime().currentTimeMillis();
		Long res = PrpLastVisitTime.get(usrId);
		if(null==res)
		{
			res = time;
			PrpLastVisitTime.set(usrId, res);
		}
		else {
			if((time - res)>10*1000)
			{
				PrpLastVisitTime.set(usrId, time);
			}
		}
		return res;
	}
}
