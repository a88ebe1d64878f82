/*
 * WorkflowResult types hold the outcome of a workflow cycle. Return marks that the run has
 * finished. ExternalInputDescr names, by key, the activity that is waiting, along with the actions
 * it will accept. Workflow uses it to check and resume external input.
 */
package com.beldevex.workflow;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkflowResult implements IActivityResult {
	static public class ExternalInputDescr extends WorkflowResult implements Serializable{

		private static final long serialVersionUID = 1L;
		
		ArrayList<Action> m_actions = new ArrayList<Action>();
		protected String m_key;
		
		public ExternalInputDescr() {
		}
		
		public ExternalInputDescr(Activity act) {
			m_key = act.getKey();
		}

		/**
		 * Returns this so that several actions can be added in one chained expression.
		 */
		ExternalInputDescr addAction(Action act){
			m_actions.add(act);
			return this;
		}

		public ArrayList<Action> getActions() {
			return m_actions;
		}

		public void setActions(ArrayList<Action> actions) {
			m_actions = actions;
		}

		public String getKey() {
			return m_key;
		}

		public void setKey(String key) {
			this.m_key = key;
		}
	}

	static public class Return extends WorkflowResult{}
}
