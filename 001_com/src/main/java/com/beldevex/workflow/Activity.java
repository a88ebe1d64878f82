/*
 * Models workflow nodes as a tree. An Activity owns named Branches, each an ordered list of child
 * Activities, and the root activity keeps a registry of unique activity keys. Action subclasses
 * call the do* hooks, which return the next DoAction or a WorkflowResult; the defaults move on to
 * the next activity, and subclasses override them to enter branches (Block, Until) or to pause for
 * external input (Until, UserInput). Triggers registered per TriggerType run through
 * Workflow.Script before execution or external input, and a non-null trigger result replaces the
 * regular hook.
 */
package com.beldevex.workflow;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.INamedTreeNode;

import java.util.HashMap;

public class Activity extends INamedTreeNode.NamedTreeNode {
	
	/**
	 * Branches by name: getOrCreateBranch adds to this map, queryBranch returns null for an
	 * unknown name and getBranch throws.
	 */
	HashMap<String, Branch> m_branches = new HashMap<String, Branch>();

	protected String m_descr;
	protected String m_hint;

	public enum TriggerType {
		BEFORE_EXECUTE,
		BEFORE_EXTERNAL_INPUT
	}
	public static class TriggerDescr {
		public TriggerDescr(TriggerType type, String name) {
			super();
			m_type = type;
			m_name = name;
		}
		public TriggerType m_type;
		public String m_name;
	}
	/**
	 * Holds at most one trigger per type; adding another of the same type replaces the first.
	 */
	protected HashMap<TriggerType, TriggerDescr> m_triggers = new HashMap<TriggerType, TriggerDescr>();
	
	public Activity addTrigger(TriggerType type, String name){
		m_triggers.put(type, new TriggerDescr(type, name));
		return this;
	}

	/**
	 * Returns null when no trigger is registered, so the caller falls through to the regular hook.
	 */
	protected IActivityResult invokeRegisteredTrigger(IActivityCtx ctx, TriggerType ttype){
			TriggerDescr descr = m_triggers.get(ttype);
			if (null==descr)
				return null;
			return Workflow.Script.invokeTrigger(ctx.getWorkflow().getIntr(), ctx, descr.m_name);
	}

	public Branch endActivity() {
		return getParent();
	}

	/**
	 * Key registry that is only filled on the root activity, because checkKey forwards to the
	 * parent branch whenever one exists.
	 */
	protected HashMap<String, Activity> m_keys = new HashMap<String, Activity>();
	
	protected String m_key;

	public Activity() {
		super();
	}
	
	protected Activity(String key) {
		super();
		setKey(key);
	}

	public Activity(String key, String hint, String descr) {
		super();
		setKey(key);
		ApiAlgs.assertNotNull(hint, "hint");
		ApiAlgs.assertNotNull(descr, "descr");
		m_hint = hint;
		m_descr = descr;
	}

	@Override
	public Branch getParent() {
		return (Branch) super.getParent();
	}

	public Activity getNextActivity() {
		if (null==getParent())
			return null;
		return getParent().getNextActivity(this);
	}
	
	/**
	 * Climbs through Branch.checkKey to the topmost activity and registers the key there, so keys
	 * are unique across the whole tree; a repeated key throws EKeyExists and leaves the registry
	 * unchanged.
	 */
	protected void checkKey(String key, Activity activity) throws Err.EKeyExists {
		if (null!=getParent()){
			getParent().checkKey(key, activity);
			return;
		}
		
		
		if (m_keys.containsKey(key))
			throw new Err.EKeyExists(key);
		m_keys.put(key, activity);
	}

	public String getDescr() {
		return m_descr;
	}

	/**
	 * Reads only this activity's registry, so it finds keys only when called on the root.
	 */
	public Activity getActivityByKey(String key) throws Err.EKeyNotFound {
		Activity res = m_keys.get(key);
		if (null==res)
			throw new Err.EKeyNotFound(key);
		return res;
	}

	public String getHint() {
		return m_hint;
	}

	public Branch queryBranch(String branchName) {
		return m_branches.get(branchName);
	}
	
	public Branch getBranch(String branchName){
		Branch res = queryBranch(branchName);
		if (null==res)
			throw new Err.EBranchNotFound(this, branchName);
		return res;
	}

	/**
	 * Creates the branch on first use, named and parented to this activity; later calls return the
	 * same instance, which is why the repeated getBranch_Yes and getBranch_No calls in Until add
	 * nothing.
	 */
	protected Branch getOrCreateBranch(String name) {
		Branch res = queryBranch(name);
		if (null==res){
			res = new Branch();
			res.setKey(name);
			res.setParent(this);
			m_branches.put(name, res);
			return res;
		}
		return res;
	}

	public void setDescr(String descr) {
		m_descr = descr;
	}

	public void setHint(String hint) {
		m_hint = hint;
	}

	/**
	 * 
	 * @param ctx
	 * @return non-null result if doExecute must not be called
	 */
	protected IActivityResult doBeforeExecute(IActivityCtx ctx) {
		return invokeRegisteredTrigger(ctx, TriggerType.BEFORE_EXECUTE);
	}

	protected IActivityResult doExecute(IActivityCtx ctx) {
		return new DoAction(this, new Action.ExecuteNext());
	}
	
	protected IActivityResult doBeforeExternalInput(IActivityCtx ctx) {
		return invokeRegisteredTrigger(ctx, TriggerType.BEFORE_EXTERNAL_INPUT);
	}

	protected IActivityResult doExternalInput(IActivityCtx ctx) {
		return new DoAction(this, new Action.ExecuteNext());
	}

	protected IActivityResult doBeforeFinishBranch(IActivityCtx ctx, Branch branch) {
		return null;
	}

	protected IActivityResult doFinishBranch(IActivityCtx ctx, Branch branch) {
		return new DoAction(this, new Action.ExecuteNext());
	}

	protected IActivityResult doBeforeBranch(IActivityCtx ctx, Branch branch){
		return null;
	}

	protected IActivityResult doBranch(IActivityCtx ctx, Branch branch) {
		return new DoAction(this, new Action.ExecuteNext());
	}

	public String getKey() {
		return m_key;
	}

	/**
	 * Also sets the tree node name, so key and displayed name match unless a subclass overrides
	 * getLocalTreeNodeName, as Routine does.
	 */
	public void setKey(String key) {
		m_key = key;
		setLocalTreeNodeName(key);
	}
	
	/**
	 * Its work is done by the script method registered as its BEFORE_EXECUTE trigger; the
	 * one-argument form uses the key as the method name. If the script returns null, the default
	 * doExecute moves on to the next activity.
	 */
	public static class InvokeScript extends Activity {
		public InvokeScript (String key) {
			this(key, key);
		}
		public InvokeScript (String key, String scriptMethodName) {
			super(key, "", "");
			addTrigger(TriggerType.BEFORE_EXECUTE, scriptMethodName);
		}
	}
	
	public static class Block extends Activity {
		/**
		 * Name of the single branch that Block creates in its constructor and enters when
		 * executed.
		 */
		public static final String BRANCH_TRUNCK = "$";
		
		public Block(String key, String hint, String descr) {
			super(key, hint, descr);
			getBranch_Block();
		}
		
		public Branch getBranch_Block(){
			return getOrCreateBranch(BRANCH_TRUNCK);
		}

		/**
		 * Entering "$" runs its activities in order; when the last one finishes, FinishBranch
		 * returns here and the inherited doFinishBranch continues after this Block.
		 */
		@Override
		protected DoAction doExecute(IActivityCtx ctx) {
			Action.IntoBranch res = new Action.IntoBranch();
			res.setName(BRANCH_TRUNCK);
			return new DoAction(this, res);
		}
	}
	
	public static class Routine extends Block {

		public Routine(String key, String hint, String descr) {
			super(key, hint, descr);
		}

		@Override
		public String getLocalTreeNodeName(){
			if (null == getDescr())
				return getKey();
			if (getDescr().length() > 0)
				return getDescr();
			return getKey();
		}
	}

	public static class TrueFalse extends Activity {
		public static final String BRANCH_YES = "$true";
		public static final String BRANCH_NO = "$false";

		/**
		 * Creates both the "$true" and "$false" branches; being package-private, this constructor
		 * limits direct creation to this package and to subclasses.
		 */
		TrueFalse(String key, String hint, String descr) {
			super(key, hint, descr);
			getBranch_Yes();
			getBranch_No();
		}
		
		protected Branch getBranch_Yes() {
			return getOrCreateBranch(BRANCH_YES);
		}
		
		protected Branch getBranch_No() {
			return getOrCreateBranch(BRANCH_NO);
		}
	}
	
	public static class Until extends TrueFalse {
		public Until(String key, String hint, String descr) {
			super(key, hint, descr);
			getBranch_Yes();
			getBranch_No();
		}

		/**
		 * Runs "$false" first; finishing it pauses with a choice between entering "$true" or
		 * "$false" again, so "$false" repeats until the outside picks "$true", whose end continues
		 * after this activity.
		 */
		@Override
		protected IActivityResult doExecute(IActivityCtx ctx) {
			return new DoAction(this, new Action.IntoBranch(BRANCH_NO));
		}
		
		@Override
		protected IActivityResult doFinishBranch(IActivityCtx ctx, Branch branch) {
			if (branch.getKey().equals(BRANCH_YES))
				return super.doFinishBranch(ctx, branch);
			WorkflowResult.ExternalInputDescr res = new WorkflowResult.ExternalInputDescr(this);
			res.addAction(new Action.IntoBranch(BRANCH_YES));
			res.addAction(new Action.IntoBranch(BRANCH_NO));
			return res;
		}
		
		@Override
		public Branch getBranch_No(){
			return super.getBranch_No();
		}
	}
	
	public static class UserInput extends Activity {
		public UserInput(String key, String hint, String descr) {
			super(key, hint, descr);
		}
		
		@Override
		protected IActivityResult doExecute(IActivityCtx ctx) {
			// Pauses the workflow and offers only ExternalInput, which later runs
			// doBeforeExternalInput and doExternalInput on this activity.
			WorkflowResult.ExternalInputDescr res = new WorkflowResult.ExternalInputDescr(this);
			res.addAction(new Action.ExternalInput());
			return res;
		}
	}

	public HashMap<TriggerType, TriggerDescr> getTriggers() {
		return m_triggers;
	}


}
