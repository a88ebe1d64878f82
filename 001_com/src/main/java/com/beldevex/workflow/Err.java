/*
 * Holds the workflow package's unchecked exceptions as static nested classes, each building its
 * message once with MessageFormat in its constructor. Subclasses of ETreePath take a branch,
 * activity or routine and append that node's tree path after the message. For example, key x on a
 * branch at path p gives: Invalid activity key "x" ("p"). The other classes carry only the
 * formatted key, version or method name.
 */
package com.beldevex.workflow;

import com.beldevex.utils.INamedTreeNode;

import java.text.MessageFormat;

public class Err {
	public static class EInvalidActivityKey extends ETreePath{

		private static final long serialVersionUID = 1L;

		public EInvalidActivityKey(Branch branch, String key) {
			super(MessageFormat.format("Invalid activity key \"{0}\"", key), branch);
		}
	}

	public static class EActivityNotInBranch extends ETreePath{

		private static final long serialVersionUID = 1L;

		public EActivityNotInBranch(Activity activity, Branch branch) {
			// The activity's own tree path goes inside the message, while ETreePath appends the
			// branch's path after it, so both locations appear.
			super(MessageFormat.format("Activity \"{0}\" not in branch", activity.getTreePath()), branch);
		}
	}

	public static class EBranchNotFound extends ETreePath{
		private static final long serialVersionUID = 1L;

		public EBranchNotFound(Activity activity, String branchKey) {
			super(MessageFormat.format("Branch \"{0}\" not found", branchKey), activity);
			
		}
	}
	
	public static class EUnsupportedPropVersion extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EUnsupportedPropVersion(String ver) {
			super(MessageFormat.format("Unsupported version of properties file: \"{0}\"", ver));
		} 
	}
	
	public static class EUndefiedBranchName extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EUndefiedBranchName() {
			super("Branch name is not defined in properties file");
		}
	}

	public static class EKeyNotFound extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EKeyNotFound(String key) {
			super(MessageFormat.format("Activity key not found: \"{0}\"", key));
		}
	}
	
	public static class EKeyExists extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EKeyExists(String key) {
			super(MessageFormat.format("Activity key already exists: \"{0}\"", key));
		}
	}
	
	/**
	 * The node's tree path is read while the super arguments are built, so a null node throws
	 * NullPointerException instead of this exception.
	 */
	private static class ETreePath extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public ETreePath(String msg, INamedTreeNode node) {
			super(MessageFormat.format("{0} (\"{1}\")", msg,
					node.getTreePath()));
		}
	}

	public static class EActionIsNotAllowed extends ETreePath{

		private static final long serialVersionUID = 1L;
		
		protected static String s = "-";

		public EActionIsNotAllowed(Activity.Routine base, Action action) {
			// MessageFormat inserts the action's string form, or a locale-formatted number if the
			// action is a Number.
			super(MessageFormat.format("Action \"{0}\" is not allowed", action),
					base);
		}
	}

	public static class EScriptMethodNotFound extends RuntimeException{
		private static final long serialVersionUID = 1L;
		/**
		 * Keeps the raw method name so callers can read it without parsing the formatted message.
		 */
		String m_methodName;

		public EScriptMethodNotFound(String methodName) {
			super(MessageFormat.format("Script method \"{0}\" not found", methodName));
			// Set after super, because the superclass constructor must run first.
			setMethodName(methodName);
		};

		public String getMethodName() {
			return m_methodName;
		}

		public void setMethodName(String methodName) {
			m_methodName = methodName;
		}
	}
}
