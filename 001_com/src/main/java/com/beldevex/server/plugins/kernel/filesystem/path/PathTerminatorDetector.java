/*
 * Decides whether a node ends an upward path walk. A node is a terminator if its id is in the id
 * list (reserved public section, project root, root and ground keys, the current user's id, plus
 * any added ids) or its collection type id is in the type list (the project type by default, plus
 * any added types). Type names are resolved to type ids through the metadata API when they are
 * added. Both lists are created in initFromLongs, which the constructors run before the add
 * methods can be used.
 */
package com.beldevex.server.plugins.kernel.filesystem.path;

import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;

public class PathTerminatorDetector {
    private Collection<Long> m_idTerminators;

    private Collection<Long> m_typeTerminators;

    private IFileApi.IGeneral m_gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
    
    void initFromLongs(Collection<Long> typeTerminators) {
        m_typeTerminators = typeTerminators;
        m_idTerminators = new ArrayList<Long>();
        m_idTerminators.add(SrvApiConsts.ReservedKeys.PUBLIC_SECTION.getKey());
        m_idTerminators.add(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey());
        m_idTerminators.add(SrvApiConsts.ReservedKeys.ROOT.getKey());
        m_idTerminators.add(SrvApiConsts.ReservedKeys.GROUND.getKey());
        // Read once during initialization, so the detector keeps the user who was current at that
        // moment.
        m_idTerminators.add(SrvApiAlgs.getICurrentUser().getCurrentUserID());

    }
    
    public void addIdTerminatorIfNotNull(Long id){
        if (null == id)
            return;
        m_idTerminators.add(id);
    }

    public void addTypeTerminatorIfNotNull(String name){
        if (null == name)
            return;
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
        // The name is converted to a type id right away, since only ids are compared later.
        m_typeTerminators.add(meta.getFiletypeId(name));
    }
    
    void initFromStrings(Collection<String> typeTerminators) {
        IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);      
        Collection<Long> l_typeTerminators = new ArrayList<Long>();
        // A null collection yields an empty type list rather than failing.
        if (null != typeTerminators){
            for (String c : typeTerminators) {
                l_typeTerminators.add(meta.getFiletypeId(c));
            }
        }
        initFromLongs(l_typeTerminators);
    }

    public PathTerminatorDetector(){
        this(Arrays.asList(new String[] { FTProject.class.getName() }));
    }
    public PathTerminatorDetector(Collection<String> typeTerminators) {
        initFromStrings(typeTerminators);
        
    }
    
    Deque<Long> m_checkedIds = new ArrayDeque<Long>(); 
    /**
     * A null typeId is taken from the node's parents info, and a node with no parents info is
     * reported as its own terminator. The method returns the id when it is a terminator; otherwise
     * it records the id in m_checkedIds and returns null.
     */
    public Long detectTerminatorId(long id, Long typeId){
        // An id already recorded makes this call remove and return the most recently recorded id;
        // callers that test for null read any non-null result as a terminator.
        if(m_checkedIds.contains(id))
            return m_checkedIds.removeLast();
        if (null == typeId){
            IFileApi.ParentsInfo pi = m_gen.queryParentsInfo(id);
            if (null==pi)
                return id;
            typeId = pi.getCollectionType();
        }
        if (checkTerminatorByIdType(id, typeId))
            return id;
        m_checkedIds.add(id);
        return null;
    }
    
    /**
     * Either an id match or a type match alone is enough.
     */
    public boolean checkTerminatorByIdType(long id, long typeId){
        if ( m_idTerminators.contains(id) )
            return true;
        if ( m_typeTerminators.contains(typeId)){
            return true;
        }
        return false;
    }
    
}
