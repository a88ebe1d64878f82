/*
 * Describes a move between two statuses of a workflow, named by source and target status keys,
 * with the groups allowed to take it, a comment requirement, conditions, an ordering number and
 * selectors for the assignee and the responsible actor. addRules registers its validation rules on
 * an OVValidator, and WFPValidator calls it once from its static initializer. Status keys are
 * checked against a collection named "statuses", the same name WFPWorkflow.ggetCollections uses
 * for its status map.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRuleIn;
import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;
import com.beldevex.utils.IPropSerializabe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WFPTransition extends WFPBase implements IPropSerializabe{
	
	String m_sourceStatusKey;
	String m_targetStatusKey;
	Set<String> m_allowedGroupKeys = new HashSet<String>();
	/**
	 * Comment policy code, limited by addRules to 0, 1 or 2; within this class only 2 has an
	 * effect, making ggetMustHaveComment true.
	 */
	private int m_commentRequired = 0;
	private List<WFPCondition> m_conditions = new ArrayList<WFPCondition>();
	private String m_iconKey;
	private int m_ord = 0;
	private String m_newAssigneeGroupKey;
	private WFPActorSelector m_assigneeSelector;
	private WFPActorSelector m_responsibleSelector;
	
	/**
	 * Unlike the keys in WFPStatus and WFPWorkflow these are not final, so reassigning one would
	 * change the key that later addRules calls register under.
	 */
	public static String KEY_sourceStatusKey = "sourceStatusKey";
	public static String KEY_targetStatusKey = "targetStatusKey";
	public static String KEY_allowedGroupKeys = "allowedGroupKeys";
	public static String KEY_conditions = "conditions";
	public static String KEY_iconKey = "iconKey";
	public static String KEY_newAssigneeGroupKey = "newAssigneeGroupKey";
	public static String KEY_commentRequired = "commentRequired";
	
	public static void addRules(OVValidator ov){
		ov.addRule(WFPTransition.class, KEY_sourceStatusKey, new OVRuleMHV());
		ov.addRule(WFPTransition.class, KEY_targetStatusKey, new OVRuleMHV());
		ov.addRule(WFPTransition.class, KEY_allowedGroupKeys, new OVRuleMHV());
		ov.addRule(WFPTransition.class, KEY_conditions, new OVRuleMHV());
		ov.addRule(WFPTransition.class, KEY_iconKey, new OVRuleMapRef(2, "icons"));
		// Source and target keys each carry two rules: the OVRuleMHV above and a reference into
		// the "statuses" map, whose name equals WFPWorkflow.KEY_STATUSES.
		ov.addRule(WFPTransition.class, KEY_sourceStatusKey, new OVRuleMapRef(1, "statuses"));
		ov.addRule(WFPTransition.class, KEY_targetStatusKey, new OVRuleMapRef(1, "statuses"));
		ov.addRule(WFPTransition.class, KEY_commentRequired, new OVRuleIn(new Object[]{0, 1, 2}));
	}
	
	public String getSourceStatusKey() {
		return m_sourceStatusKey;
	}
	
	public void setSourceStatusKey(String sourceStatusKey) {
		this.m_sourceStatusKey = sourceStatusKey;
	}
	
	public String getTargetStatusKey() {
		return m_targetStatusKey;
	}
	
	public void setTargetStatusKey(String targetStatusKey) {
		this.m_targetStatusKey = targetStatusKey;
	}

	public Set<String> getAllowedGroupKeys() {
		return m_allowedGroupKeys;
	}

	public void setAllowedGroupKeys(Set<String> allowedGroupKeys) {
		this.m_allowedGroupKeys = allowedGroupKeys;
	}

	/**
	 * Example: commentRequired 2 gives true, while 0 or 1 give false. No setter pairs with this
	 * name; setCommentRequired holds the raw value.
	 */
	public boolean ggetMustHaveComment() {
		return m_commentRequired == 2;
	}

	public void setIconKey(String iconKey) {
		this.m_iconKey = iconKey;
	}

	public String getIconKey() {
		return m_iconKey;
	}
	
	public void setConditions(List<WFPCondition> conditions) {
		this.m_conditions = conditions;
	}

	public List<WFPCondition> getConditions() {
		return m_conditions;
	}

	public void setOrd(int ord) {
		m_ord = ord;
	}

	public int getOrd() {
		return m_ord;
	}

	public void setNewAssigneeGroupKey(String newAssigneeGroupKey) {
		this.m_newAssigneeGroupKey = newAssigneeGroupKey;
	}

	public String getNewAssigneeGroupKey() {
		return m_newAssigneeGroupKey;
	}

	public void setCommentRequired(int commentRequired) {
		this.m_commentRequired = commentRequired;
	}

	public int getCommentRequired() {
		return m_commentRequired;
	}

	public void setAssigneeSelector(WFPActorSelector assigneeSelector) {
		this.m_assigneeSelector = assigneeSelector;
	}

	public WFPActorSelector getAssigneeSelector() {
		return m_assigneeSelector;
	}

	public void setResponsibleSelector(WFPActorSelector responsibleSelector) {
		this.m_responsibleSelector = responsibleSelector;
	}

	public WFPActorSelector getResponsibleSelector() {
		return m_responsibleSelector;
	}

}
