/*
 * Builds, for each tree node, a map from user id to access level taken from the FTUserToProject
 * rows stored under that node, and caches it as a tree node item. getLocal reads those rows.
 * getGroundInstance builds the map from those rows alone, while getIncInstance starts from a copy
 * of the parent node's map and merges the rows in, so levels accumulate down the tree. In
 * getIncInstance a node without rows reuses its parent's item.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper.IncrementalTCFactory2;
import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper.TCItem;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ITreeCache.ITreeNode;
import com.beldevex.server.srvapi.ITreeCache.ITreeNodeItem;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActualUserAccessLevelFactory extends IncrementalTCFactory2<IActualUserAccessLevel, LongListResponse>
{

    static class ActualUserAccessLevel implements IActualUserAccessLevel {

        private Map<Long, Integer> m_users;

        public ActualUserAccessLevel(Map<Long, Integer> users) {
            this.m_users = users;
        }

        public int getValue(long userID) {
            Integer res;
    		// Reserved accounts bypass the map: ADMIN always gets 400 and SYSTEM 800, and any
    		// other user missing from the map gets 0.
    		if (userID == ReservedKeys.ADMIN.getKey())
    			res = 400;
    		else if (userID == ReservedKeys.SYSTEM.getKey())
    			res = 800;
    		else
    		{
    			res = m_users.get(userID);
    			if (null == res)
    				res = 0;
    		}
            return res;
        }
        
    }



    @Override
    protected ITreeNodeItem getGroundInstance(ITreeNode node, Class cls,
            Object key, LongListResponse loc) {
        
        Map<Long, Integer> map;
        if(loc.values().isEmpty()){
            // With no rows an immutable empty map is used, so every user except the reserved ones
            // reads 0.
            map = Collections.emptyMap();
        }else{
            map = new HashMap<Long, Integer>();
            addLocals(map, loc.values());
        }
        return new TCItem(new ActualUserAccessLevel(map), 0, false);
    }

    // vals holds (userId, accessLevel) pairs; the highest level per user wins
    private void addLocals(Map<Long, Integer> map, List<Object> vals) {
        // Each loop step consumes two entries, matching the userId, accessLevel column order
        // requested in getLocal.
        Iterator iv = vals.iterator();
        while(iv.hasNext()){
            Long usrId = (Long)iv.next();
            Integer value = (Integer)Utils.asInteger(iv.next());
            
            Integer oldValue = map.put(usrId, value);
            // put has already stored the new value, so a lower one is undone: an inherited 20 and
            // a row of 10 for the same user leave 20.
            if(null!=oldValue && oldValue>value){
                map.put(usrId, oldValue);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ITreeNodeItem getIncInstance(ITreeNode node, Class cls,
            Object key, ITreeNodeItem parent, LongListResponse loc) {
        ITreeNodeItem res;
        if(loc.values().isEmpty()){
            res = parent;
        }else{
        	HashMap<Long, Integer> map;
            if(null==node.getParentNode()){
                map = new HashMap<Long, Integer>();
            }else{
                // The parent's map is read through the parent node's own item rather than the
                // parent argument, and the cast assumes that item is an ActualUserAccessLevel. The
                // map is copied so that merging never changes the parent's map.
                Object i = node.getParentNode()
                        .getNodeItem(IActualUserAccessLevel.class, 0)
                        .getInterface();
                ActualUserAccessLevel parentItem = (ActualUserAccessLevel)i;
                map = new HashMap<Long, Integer>(parentItem.m_users);
            }
            addLocals(map, loc.values());
            // The item's size estimate is 8 per map entry.
            res = new TCItem(new ActualUserAccessLevel(map), map.size()*8, false);
        }
        return res;
    }

    @Override
    protected LongListResponse getLocal(ITreeNode node) {
        ICurrentUser.IUserStack usrStk = SrvApiAlgs.getICurrentUser().getUserStack();
        // The query runs as SYSTEM, and the finally block pops that identity so the caller's user
        // is restored even when view throws.
        usrStk.pushSid(ReservedKeys.SYSTEM.getKey());
        try {
            IGeneral gen = (IGeneral)ApiStack.getInterface(IGeneral.class);
            CollectionViewRequest req = new CollectionViewRequest();
            req.setParentId(node.getNodeId());
            req.setTarget(FTUserToProject.class.getName());
            req.setColumns(Arrays.asList(new String[]{
                    FTUserToProject.userId.getName(),
                    FTUserToProject.accessLevel.getName()}));
            return gen.view(req);
        } finally{
            usrStk.popUser();
        }
    }

}
