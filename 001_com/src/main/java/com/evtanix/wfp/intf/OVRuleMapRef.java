/*
 * Validation rule that passes only when a field's value is a key of a map held by an ancestor
 * element. The ancestor is found by walking a fixed number of parent links, and the map is read as
 * a named property of it. addToValidator registers the rule, preceded by a must-have-value rule
 * when requested.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRule;
import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;

import java.text.MessageFormat;
import java.util.Map;

import net.sf.sojo.navigation.PathExecuter;

public class OVRuleMapRef extends OVRule {
    private final int m_parentDistance;
    private final String m_collectionName;
    
    public static void addToValidator(OVValidator v, Class cls, String fieldName, boolean mustHaveValue, int parentDistance, String collectionName) {
        if(mustHaveValue) {
            v.addRule(cls, fieldName, new OVRuleMHV());
        }
        v.addRule(cls, fieldName, new OVRuleMapRef(parentDistance, collectionName));
    }

    public OVRuleMapRef(int parentDistance, String collectionName) {
        m_parentDistance = parentDistance;
        m_collectionName = collectionName;
    }

    @Override
    public String getErrorMessage(Object fieldValue) {
        return MessageFormat.format("Map \"{0}\" does not have key \"{1}\"", m_collectionName, fieldValue);
    }

    @Override
    public boolean validate(Object object, Object field) {
        // Null passes, so a missing value is rejected only by the OVRuleMHV rule.
        if(null==field)
            return true;
        WFPBase base = (WFPBase)object;
        WFPBase parent = base;
        // Distance 0 uses the element itself and 2 uses its grandparent; a missing parent along
        // the way throws NullPointerException.
        for(int i=0;i<m_parentDistance;++i)
            parent = parent.ggetParent();
        // If the property is null, containsKey throws NullPointerException.
        Map map = (Map)PathExecuter.getSimpleProperty(parent, m_collectionName);
        return map.containsKey(field);
    }
}
