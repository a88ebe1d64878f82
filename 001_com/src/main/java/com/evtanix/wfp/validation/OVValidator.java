/*
 * Checks an object graph against field rules registered per class. validate walks the whole graph
 * with a sojo ObjectGraphWalker and records the path to each node. It then resolves each path back
 * to its node and applies the rules for the node's class, moving up through the superclasses. It
 * collects every failure in an OVProto instead of stopping at the first, and validateWithError
 * turns a non-empty protocol into an exception.
 */
package com.evtanix.wfp.validation;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.sojo.common.ObjectGraphWalker;
import net.sf.sojo.common.PathRecordWalkerInterceptor;
import net.sf.sojo.navigation.PathExecuter;
import net.sf.sojo.navigation.PathParseException;

public class OVValidator {
    /**
     * Pairs a field name with a rule; equals and hashCode use both, so addRule treats the same
     * field with an equal rule as a duplicate.
     */
    static public class FieldRule{

        private String m_fieldName;
        private OVRule m_rule;

        public FieldRule(String fieldName, OVRule rule) {
            setFieldName(fieldName);
            setRule(rule);
        }

        public void setFieldName(String fieldName) {
            m_fieldName = fieldName;
        }

        public String getFieldName() {
            return m_fieldName;
        }

        public void setRule(OVRule rule) {
            m_rule = rule;
        }

        public OVRule getRule() {
            return m_rule;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((m_fieldName == null) ? 0 : m_fieldName.hashCode());
            result = prime * result + ((m_rule == null) ? 0 : m_rule.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FieldRule other = (FieldRule) obj;
            if (m_fieldName == null) {
                if (other.m_fieldName != null)
                    return false;
            } else if (!m_fieldName.equals(other.m_fieldName))
                return false;
            if (m_rule == null) {
                if (other.m_rule != null)
                    return false;
            } else if (!m_rule.equals(other.m_rule))
                return false;
            return true;
        }
        
    }
    /**
     * Rules are keyed by exact class, and each list keeps registration order, which is also the
     * order checks run and failures are recorded.
     */
    Map<Class,List<FieldRule> > m_classesRules = new HashMap<Class,List<FieldRule> >(); 

    public void addRule(Class cls, String fieldName, OVRule rule) {
        List<FieldRule> classRules = m_classesRules.get(cls);
        if (null == classRules){
            classRules = new ArrayList<FieldRule>();
            m_classesRules.put(cls, classRules);
        }
        FieldRule fr = new FieldRule(fieldName, rule);
        // A second field/rule pair equal to one already held for this class fails the assertion;
        // the same rule on a different field is allowed.
        TFUtils.assertTrue(!classRules.contains(fr), "Duplicate rule " + rule.getClass().getSimpleName() + " for " +fr.getFieldName());
        classRules.add(fr);
    }
    /**
     * Returns null, not an empty list, for a class with no rules, and never includes rules
     * registered for its superclasses.
     */
    public List<FieldRule> getRules(Class cls){
        return m_classesRules.get(cls);
    }
    /**
     * Rules are applied up the superclass chain only while each class on it has rules; the first
     * class without any ends the check. For example, with rules only on Base and a node of class
     * Sub extends Base, no rule is checked.
     */
    void validateNode(String nodePath, Object node, Class cls, OVProto proto) {
        if (null == cls){
            return;
        }
        List<FieldRule> classRules = m_classesRules.get(cls);
        if (null == classRules){
            return;
        }
        for (FieldRule fieldRule:classRules) {
            // Reads the named property straight from the node, so the field name must be a
            // property of this class.
            Object field = PathExecuter.getSimpleProperty(node, fieldRule.getFieldName());
            OVRule rule = fieldRule.getRule();
            // The rule gets both the owning node and the field value, so it can look at other
            // properties of the node.
            if (! rule.validate(node, field)){
                proto.add( new OVProtoItem(nodePath, fieldRule.getFieldName(),rule, field));
            }
        }
        // Recursion ends when getSuperclass returns null, which happens after Object.
        validateNode(nodePath, node, cls.getSuperclass(), proto );
        
    }

    public OVProto validate(Object obj)
    {
        OVProto proto = new OVProto();
        ObjectGraphWalker walker = new ObjectGraphWalker();
        PathRecordWalkerInterceptor interceptor = new PathRecordWalkerInterceptor();
        walker.addInterceptor(interceptor);
        walker.walk(obj);
        
        // Each key is a path from the root object to a node found by the walk.
        Map<String, Object> pathes = interceptor.getAllRecordedPaths();
        for(String key : pathes.keySet())
        {
            if (key.endsWith("~unique-id~"))
                continue;
            Object node = null;
            
            try
            {
                // Each path is resolved again from the root object to get the node to check.
                node = OVPathExecuter.getNestedProperty(obj, key);
            } 
            catch (PathParseException e)
            {
                // A path that cannot be parsed is logged and rethrown, which aborts validation and
                // discards the violations collected so far.
                ApiAlgs.getLog(this).error("Error getting property: "+ obj.getClass()+", key:"+key, e);
                throw e;
            }
            // A null node has no class, so no rule runs for it; a missing value can only be caught
            // by a rule on its parent's field.
            validateNode(key, node, null == node ? null : node.getClass(), proto);
        }
        return proto;
    }

    /**
     * Throws only when at least one violation was recorded; otherwise it returns normally.
     */
    public void validateWithError(Object obj) throws EValidationError
    {
        OVProto proto = validate(obj);
        if (proto.size() > 0)
            throw new EValidationError(proto);
        
    }

    
}
