/*
 * Defines the forum filetype with two small-integer setting columns, public_comments and
 * public_topics, plus an ACL in which project readers read and managers hold the write rights. Two
 * insert resolvers decide whether a non-guest user may add a topic under a forum, or a comment
 * under a topic that sits in a forum. Each one first runs commonAccessCheck and then checks the
 * parent chain's collection types through the file API. It then requires one of allowedGroups
 * through groupCheck, and last reads the forum's settings row to see whether the insert is public.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IInsertAccessResolver;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.Collections;
import java.util.Set;

public class FTForum extends DBOFiletype 
	implements IUserMembership.IUserMembershipGetter
{

	/**
	 * Returns the same empty set for every file and user, so forums supply no memberships of their
	 * own through this getter.
	 */
	@Override
	public Set<Long> getUserMembership(long fileId, long userId) {
		return Collections.EMPTY_SET;
	}

	/**
	 * Empty table class whose class name is passed to queryTableFields to select the forum's
	 * settings row.
	 */
	public static class TForum extends TableDef {
		
	}
	

	public static final FTF_SMALLINT f_public_comments = new FTF_SMALLINT("public_comments");
	public static final FTF_SMALLINT f_public_topics = new FTF_SMALLINT("public_topics");
	
	/**
	 * IName views of the two columns; the resolvers take the queried field names from these, in
	 * this order: topics first, comments second.
	 */
	public static final IName publicTopics = f_public_topics;
	public static final IName publicComments = f_public_comments;

	
	
	public FTForum() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTForum.class, null, null, 0x2000L);
		
		// In both column ACLs only the manager group is granted READ and UPDATE.
		addColumn(TForum.class, f_public_comments)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
		.end();
		
		addColumn(TForum.class, f_public_topics)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
		.end();
				
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
			 .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.INSERT)
			 .addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
			 .addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.REDO_TREE)
			 .addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ND)
			 .addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ORDNO)
		     .end();
	}

	/**
	 * Allows a topic insert only when the filetype is FTTopic and the user is not the guest. The
	 * parent must also have the forum collection type, the user must pass groupCheck on that
	 * forum, and the forum's public_topics must be nonzero.
	 */
	public static class TopicInsertResolver implements IInsertAccessResolver
	{
		@Override
		public boolean canBeInserted(long parentId, IFiletype ft, long userSID, Operation op) {
			
			if(!commonAccessCheck(parentId, ft, userSID, op,FTTopic.class)){
				return false;
			}

			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			
			// check message's parent filetype
			IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
			// A null parents record means the parent cannot be resolved, so the insert is refused.
			IFileApi.ParentsInfo pi = gen.queryParentsInfo(parentId);
			if(null == pi){
				return false;
			}
			if(pi.getCollectionType() != meta.getFiletype(FTForum.class).getId()){
				return false;
			}

			if(!groupCheck(parentId, userSID)){
				return false;
			}
			
			// check forum settings
			Object[] fields = gen.queryTableFields(parentId,
					TForum.class.getName(),
					publicTopics.getName(),
					publicComments.getName());
			
			if(null == fields)
				return false;
			
			// Index 0 is public_topics because the names were passed to queryTableFields in that
			// order.
			Number pubT = (Number) fields[0];

			// A null or zero setting refuses the insert; any nonzero value, for example 1, allows
			// it.
			if(null!=pubT && 0 !=pubT.intValue()){
				return true;
			}
			
			return false;
		
		}
	}
	
	/**
	 * The group ids that groupCheck accepts; membership in either one is enough.
	 */
	public static Long[] allowedGroups = new Long[]{SrvApiConsts.Groups.ProjectReaders.id, SrvApiConsts.Groups.ConnectedUsers.id};
	/**
	 * Asks the access-control API for the user's expanded membership within the given forum, and
	 * returns true at the first allowed group found in that set.
	 */
	static boolean groupCheck(Long forumId, Long sid)
	{
		IFileApi.IAccessControl ac = ApiStack.getInterface(IFileApi.IAccessControl.class);
		Set<Long> ms= ac.getExpandedUserMembership(forumId, sid);
		for (Long grp: allowedGroups) {
			if(ms.contains(grp))
				return true;
		}
		return false;
	}
	
	/**
	 * Allows a comment insert only when the filetype is FTComment and the user is not the guest.
	 * The parent must have the topic collection type, and that topic's parent must have the forum
	 * type. The user must also pass groupCheck on the forum, and the forum must enable public
	 * comments or public topics.
	 */
	public static class CommentInsertResolver implements IInsertAccessResolver
	{
		@Override
		public boolean canBeInserted(long parentId, IFiletype ft, long userSID, Operation op) {
			
			if(!commonAccessCheck(parentId, ft, userSID, op,FTComment.class)){
				return false;
			}
			
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			
			// check message's parent filetype
			IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
			IFileApi.ParentsInfo pi = gen.queryParentsInfo(parentId);
			if(null == pi){
				return false;
			}
			if(pi.getCollectionType() != meta.getFiletype(FTTopic.class).getId()){
				return false;
			}
			// check that the topic lies in a forum
			IFileApi.ParentsInfo ppi = gen.queryParentsInfo(pi.getParentFileId());
			if(null == ppi){
				return false;
			}
			if(ppi.getCollectionType() != meta.getFiletype(FTForum.class).getId()){
				return false;
			}

			if(!groupCheck(pi.getParentFileId(), userSID)){
				return false;
			}
			
			// check forum settings
			Object[] fields = gen.queryTableFields(pi.getParentFileId(),
					TForum.class.getName(),
					publicTopics.getName(),
					publicComments.getName());
			
			if(null == fields)
				return false;
			
			Number pubT = (Number) fields[0];
			Number pubC = (Number) fields[1];
			
			
			// Either setting is enough. With public_comments 0 and public_topics 1, the second
			// check still allows the comment; only when both are null or zero is it refused.
			if(null!=pubC && 0 !=pubC.intValue()){
				return true;
			}
			
			if(null!=pubT && 0 !=pubT.intValue()){
				return true;
			}
			
			return false;
			
		}
	}

	/**
	 * The first gate for both resolvers. It compares the allowed class name with the filetype's
	 * name, so any other type is rejected, and then rejects the reserved guest id by value.
	 */
	static boolean commonAccessCheck(long parentId, IFiletype ft, long userSID, Operation op,Class allowedFiletype) {
		
		if(!allowedFiletype.getName().equals(ft.getName())){
			return false;
		}
		
		if(TFUtils.equals(Long.valueOf(userSID), Long.valueOf(SrvApiConsts.ReservedKeys.GUEST.getKey()))){
			return false;
		}
		

		return true;
	}
	
}
