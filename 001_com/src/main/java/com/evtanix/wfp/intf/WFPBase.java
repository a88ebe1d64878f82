/*
 * Base for workflow definition elements arranged as a tree. Each element has a name, key,
 * description, deprecation flag and database id, and child elements sit in named collections of
 * key-to-element maps. After deserialization the tree is linked: each child takes its key from its
 * map key and also gets its collection name and parent, which calcQualifiedKey needs to build
 * paths such as "wf.statuses.s1". Before serialization every element gets a database id derived
 * from that path.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IPropSerializabe;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFPBase implements StringSerializer.IAfterDeserialization, IPropSerializabe {
    private String m_name = null;
    private String m_key = null;
    private String m_wikiDescription;
    private boolean m_deprecated;
    private Long m_id;    // db id for this element
    public final static String KEY_NAME = "name";
    public final static String KEY_KEY = "key";
    
    public static void addRules(OVValidator v) {
    	v.addRule(WFPBase.class, KEY_KEY, new OVRuleMHV());
    	v.addRule(WFPBase.class, KEY_NAME, new OVRuleMHV());
    }
    
    /**
     * The same map is returned by every element whose ggetCollections is not overridden, so an
     * entry put here shows up under all of them.
     */
    static public Map<String, Map> m_emptyCollections = new HashMap<String, Map>();
    public String toString() {
        return getKey();
    }
    
    public Map<String, Map> ggetCollections() {
        return m_emptyCollections;
    }
    
    private String m_collectionName;
    public void ssetCollectionName(String collectionName) {
        m_collectionName = collectionName;
    }
    public String ggetCollectionName() {
        return m_collectionName;
    }
    
    private WFPBase m_parent;
    public WFPBase ggetParent() {
        return m_parent;
    }
    public void ssetParent(WFPBase base) {
        m_parent = base;
    }

    public void setName(String name) {
        this.m_name = name;
    }
    public String getName() {
        return this.m_name;
    }
    public void setKey(String key) {
        this.m_key = key;
    }
    public String getKey() {
        return this.m_key;
    }
    
    public void setId(Long id) {
        m_id = id;
    }
    public Long getId() {
        return m_id;
    }
    
    /**
     * Each child's key is overwritten with its map key and its collection name is set before
     * recursing. The parent link is set after the child's own subtree is done. The root, called
     * with null, keeps whatever parent it already had.
     */
    private void processStructure(WFPBase parent, WFPBase child) {
        for(Map.Entry<String,Map> collection : child.ggetCollections().entrySet()) {
            Map<String, Object> childs =  collection.getValue();
            for(Map.Entry<String, Object> newChild : childs.entrySet()) {
                ((WFPBase)newChild.getValue()).ssetCollectionName(collection.getKey());
                ((WFPBase)newChild.getValue()).setKey(newChild.getKey());
                processStructure(child, (WFPBase)newChild.getValue());
            }
        }
        if(null != parent)
            child.ssetParent(parent);
    }
    
    @Override
    public void afterDeserialization() {
        processStructure(null, this);
    }
    
    /**
     * Works post-order, so children get ids before their parent. Each id comes from INamedDbId via
     * ApiStack, keyed by the qualified key, which depends on the parent links being set first.
     */
    private void processIds(WFPBase base) {
        for(Map childs : base.ggetCollections().values()) {
            for(Object newChild : childs.values()) {
                processIds((WFPBase)newChild);
            }
        }

        INamedDbId dbId = (INamedDbId)ApiStack.getInterface(INamedDbId.class);
        base.setId(dbId.createId(base.calcQualifiedKey()));
    }
    
    /**
     * Copies only id, name and key; description, deprecation flag, parent and collection name stay
     * as they were.
     */
    public void copyFrom(WFPBase src) {
        setId(src.getId());
        setName(src.getName());
        setKey(src.getKey());
    }

    /**
     * Example: root "wf" with child "s1" in collection "statuses" gives "wf" + ".statuses." + "s1"
     * = "wf.statuses.s1". A parentless element returns just its key.
     */
    public String calcQualifiedKey() {
        if(null!=ggetParent()) {
            return ggetParent().calcQualifiedKey()+"."+ggetCollectionName()+"."+getKey();
        }
        return getKey();
    }

    public void beforeSerialization() {
        processIds(this);
    }
    
    /**
     * The base implementation throws for every name; the message is the qualified key plus the
     * field name.
     */
    public Object ggetField(String name) {
        throw new IllegalArgumentException(calcQualifiedKey()+"."+name);
    }

    /**
     * Always returns a plain WFPBase holding only id, name and key, whatever the runtime type of
     * src.
     */
    public static WFPBase createFrom(WFPBase src) {
        WFPBase res = new WFPBase();
        res.setId(src.getId());
        res.setName(src.getName());
        res.setKey(src.getKey());
        return res;
    }
    
    /**
     * Linear scan that returns the first element with a matching key, or null if none matches. Any
     * element that is not a WFPBase throws ClassCastException.
     */
    public static WFPBase findByKey(List bases, String key) {
        for(WFPBase base : (List<WFPBase>) bases) {
            if(TFUtils.equals(key, base.getKey())) {
                return base;
            }
        }
        return null;
    }
    
    /**
     * Looks up "<qualified key>.name" in the "qualified" package, the same key format
     * WFPLocalizationHelper writes, and passes the plain name as the last argument.
     */
    public String getLocalizedName(){
        IServerBundleCache sbc = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);
        return sbc.getString("qualified", calcQualifiedKey()+".name", getName());        
    }

    public void setWikiDescription(String wikiDescription) {
        m_wikiDescription = wikiDescription;
    }

    /**
     * A null description reads as "", so callers can test its length directly.
     */
    public String getWikiDescription() {
        return m_wikiDescription==null ? "" :m_wikiDescription;
    }

    public void setDeprecated(boolean deprecated) {
        m_deprecated = deprecated;
    }

    public boolean isDeprecated() {
        return m_deprecated;
    }
}
