/*
 * Finds the groups a user belongs to by querying a membership filetype. Its records pair a
 * group-id field with a member-id field, and the constructor takes the filetype class and both
 * field names. getUserMembership runs a view over the records under one parent, selecting the
 * group column where the member column equals the user id. It acts as the system user only while
 * the view runs.
 */
package com.beldevex.server.plugins.kernel.files.inner;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.HashSet;
import java.util.Set;

public class FTMembership extends DBOFiletype implements IUserMembership.IParentUserMembershipGetter {
	private String m_ftName;
	private String m_fGroupId;
	private String m_fMemberId;

	public FTMembership(long parentId, Class ftCls, String fGroupId,
			String fMemberId, long flags, Long id) {
		super(parentId, ftCls, null, null, flags, id);
		m_ftName = ftCls.getName();
		m_fGroupId =  fGroupId;
		m_fMemberId = fMemberId;
	}

	@Override
	public Set<Long> getUserMembership(long parentId, long userId) {
		CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(parentId);
		req.setTarget(m_ftName);
		req.getColumns().add(m_fGroupId);
		
		req.getWhere().put(m_fMemberId, userId);
		// The system identity is pushed so the view runs as the system user, and the finally block
		// pops it even when the view throws.
		SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		
		HashSet<Long> res;
		try {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			LongListResponse resp = gen.view(req);
			
			res = new HashSet<Long>();
			// Each returned value is cast to Long, and a group id that comes back more than once
			// appears only once in the set.
			for(Object v : resp.values()){
				res.add((Long) v);
			}
		} finally {
			SrvApiAlgs.getICurrentUser().getUserStack().popUser();
		}
		
		return res;
	}
}
