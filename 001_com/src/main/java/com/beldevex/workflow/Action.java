/*
 * Drives a workflow as a chain of steps. Each Action runs against one Activity and returns either
 * a DoAction naming the next activity and action, or a WorkflowResult that stops the chain;
 * doActionCycle loops until it gets the latter. Execute and ExternalInput run an activity's hooks,
 * IntoBranch and ExecuteNext move into or along a branch, and FinishBranch hands control back to
 * the activity that owns a finished branch. Example with a Block holding A then B:
 * IntoBranch("$"), Execute(A), ExecuteNext(A), Execute(B), ExecuteNext(B), FinishBranch("$") on
 * the Block, then ExecuteNext(Block), which returns WorkflowResult.Return when the Block has no
 * parent.
 */
package com.beldevex.workflow;

import java.io.Serializable;
import java.util.Properties;

public class Action implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Override
	public String toString(){
		return getClass().getSimpleName();
	}

	/**
	 * Returns the first WorkflowResult produced; a result that is neither a WorkflowResult nor a
	 * DoAction, null included, throws from the cast or from the next getAction call.
	 */
	static public WorkflowResult doActionCycle(IActivityCtx ctx, DoAction doAct) {
		IActivityResult res = null;
		while (true) {
			res = doAct.getAction().execute(ctx, doAct.getActivity());
			if (res instanceof WorkflowResult)
				break;
			DoAction next = (DoAction) res;
			doAct = next;
		}

		return (WorkflowResult) res;
	}
	
	public static class Execute extends Action {
		
		private static final long serialVersionUID = 1L;

		@Override
		public IActivityResult execute(IActivityCtx ctx, Activity activity) {
			// A non-null result from the before-hook, such as a registered trigger's result,
			// replaces doExecute entirely.
			IActivityResult res = activity.doBeforeExecute(ctx);
			if (null==res)
				res = activity.doExecute(ctx);
			return res;
		}
	}
	
	public static class ExternalInput extends Action {
		
		private static final long serialVersionUID = 1L;

		@Override
		public IActivityResult execute(IActivityCtx ctx, Activity activity) {
			// As in Execute, a non-null before-hook result skips doExternalInput.
			IActivityResult res = activity.doBeforeExternalInput(ctx);
			if (null==res)
				res = activity.doExternalInput(ctx);
			
			return res;
		}
	}
	
	public static class ExecuteNext extends Action {
		
		private static final long serialVersionUID = 1L;

		@Override
		public IActivityResult execute(IActivityCtx ctx, Activity activity) {
			// With no parent branch the activity is the root, so the workflow ends with Return;
			// after a branch's last activity, control passes to the branch's owning activity as
			// FinishBranch with that branch's key.
			Branch br = activity.getParent();
			if (null == br)
				return new WorkflowResult.Return();
			
			Activity nextActivity = br.getNextActivity(activity);
			if (null==nextActivity)
				return new DoAction(br.getParent(), new Action.FinishBranch(br.getKey()));

			return new DoAction(nextActivity,new Action.Execute());
		}
	}
	
	
	public static class FinishBranch extends Action {
		
		private static final long serialVersionUID = 1L;

		@Override
		public IActivityResult execute(IActivityCtx ctx, Activity act) {
			// The before-hook may take over; otherwise doFinishBranch decides, by default moving
			// on after the owning activity. getBranch throws EBranchNotFound for an unknown name.
			IActivityResult res = act.doBeforeFinishBranch(ctx, act.getBranch(getName()));
			if (null!=res)
				return res;
			return act.doFinishBranch(ctx, act.getBranch(getName()));
		}
		
		@Override
		public String toString(){
			return "FinishBranch: " + getName();
		}
		
		protected String m_name;

		public FinishBranch(String name) {
			super();
			m_name = name;
		}

		public String getName() {
			return m_name;
		}

		public void setName(String name) {
			m_name = name;
		}

		@Override
		public int hashCode() {
			final int PRIME = 31;
			// Mixes the base version hash with the name, consistent with equals, which needs both
			// version and name to match.
			int result = super.hashCode();
			result = PRIME * result + ((m_name == null) ? 0 : m_name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			FinishBranch other = (FinishBranch) obj;
			if (m_name == null) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
			return true;
		}

		
		
	}
	
	public static class IntoBranch extends Action {
		
		private static final long serialVersionUID = 1L;

		@Override
		public IActivityResult execute(IActivityCtx ctx, Activity act) {
			Branch br = act.getBranch(getName());
			Activity next = br.getFirstActivity();
			// An empty branch finishes at once, giving the owning activity its FinishBranch
			// without running anything.
			if (null==next)
				return new DoAction(act, new Action.FinishBranch(getName()));
			
			return new DoAction(next, new Action.Execute());
		}
		
		public IntoBranch() {
			super();
		}

		@Override
		public String toString(){
			return "IntoBranch: " + getName();
		}
		
		public IntoBranch(String name) {
			super();
			setName(name);
		}

		protected String m_name;

		public String getName() {
			return m_name;
		}

		public void setName(String name) {
			m_name = name;
		}

		@Override
		public void loadFromProps(Properties props)
				throws Err.EUnsupportedPropVersion {
			// The version is checked first, then the branch name property is required; a missing
			// name throws EUndefiedBranchName.
			super.loadFromProps(props);
			String name = props.getProperty(PROP_BRANCH_NAME);
			if (null==name)
				throw new Err.EUndefiedBranchName();
			setName(name);
		}

		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = super.hashCode();
			result = PRIME * result + ((m_name == null) ? 0 : m_name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			IntoBranch other = (IntoBranch) obj;
			if (m_name == null) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
			return true;
		}
	}
	
	
	/**
	 * The base class has no behaviour, so doActionCycle throws if it meets a plain Action; only
	 * the subclasses can run.
	 */
	public IActivityResult execute(IActivityCtx ctx, Activity act) {
		throw new RuntimeException("Not supported");
	}
	
	public static final String VER_NUM = "1";
	/**
	 * Version tag checked by loadFromProps and included in equals and hashCode.
	 */
	public String m_ver = VER_NUM;
	public static final String PROP_VER = "ver";
	public static final String PROP_BRANCH_NAME = "branchName";

	public void loadFromProps(Properties props) throws Err.EUnsupportedPropVersion{
		// A missing ver property defaults to VER_NUM and is accepted; any other value throws
		// EUnsupportedPropVersion.
		String ver = props.getProperty(PROP_VER, VER_NUM);
		if (!ver.equals(VER_NUM))
			throw new Err.EUnsupportedPropVersion(ver);
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((m_ver == null) ? 0 : m_ver.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison keeps different action kinds unequal even though they all share
		// the same version field.
		if (getClass() != obj.getClass())
			return false;
		Action other = (Action) obj;
		if (m_ver == null) {
			if (other.m_ver != null)
				return false;
		} else if (!m_ver.equals(other.m_ver))
			return false;
		return true;
	}
}
