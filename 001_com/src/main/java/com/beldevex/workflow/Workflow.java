/*
 * Runs a workflow whose main routine can pause to wait for outside input. execute starts the
 * routine at the root branch "$" through Action.doActionCycle. If the cycle ends with a Return,
 * the status becomes FINISHED. Otherwise the result is kept as the pending input description and
 * the status becomes EXTERNAL_INPUT. externalInput resumes only with one of the actions that
 * description allows, at the activity named by its key. The Script helpers move variables between
 * a BeanShell interpreter and a map, and look up and call script methods.
 */
package com.beldevex.workflow;

import bsh.BshMethod;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.TargetError;

import com.beldevex.utils.ApiAlgs;

import java.io.Serializable;
import java.util.HashMap;

public class Workflow implements Serializable {

	private static final long serialVersionUID = 1L;

	static public enum Status{
		NOT_STARTED,
		RUNNING,
		EXTERNAL_INPUT,
		FINISHED
	};

	protected Interpreter m_intr;
	protected HashMap<String, Object> m_vars = new HashMap<String, Object>();
	protected Status m_status = Status.NOT_STARTED ;

	protected WorkflowResult.ExternalInputDescr m_inputDescr;
	
	
	/**
	 * Status is RUNNING while the cycle runs. Any result other than a Return must be an
	 * ExternalInputDescr, or the cast throws before the status is updated.
	 */
	protected WorkflowResult executeInternal(DoAction doAct){
    	m_status = Status.RUNNING;
    	
		ActivityCtx ctx = new ActivityCtx(this, null);
		WorkflowResult res = Action.doActionCycle(ctx, doAct);
		if(res instanceof WorkflowResult.Return){
			m_status = Status.FINISHED;
		}else{
			m_inputDescr = (WorkflowResult.ExternalInputDescr)res;
			m_status = Status.EXTERNAL_INPUT;
		}
		return res;
	}
	
	public WorkflowResult execute(Activity.Routine main){
		// A workflow starts only once, so a second call fails this assertion.
		ApiAlgs.assertEquals(m_status, Status.NOT_STARTED);
		return executeInternal( new DoAction(main, new Action.IntoBranch("$")) );
	}

	static public class Script{
		/**
		 * Copies every map entry into the interpreter by name, replacing any existing variable of
		 * that name. A failing set is passed to ApiAlgs.rethrowException.
		 */
		static public void setIntrVars(Interpreter intr, HashMap<String, Object> vars){
			for(String s : vars.keySet()){
				try {
					intr.set(s, vars.get(s));
				} catch (Exception e) {
					ApiAlgs.rethrowException(e);
				}
			}
		}
		
		/**
		 * Snapshots the interpreter's namespace variables into a new map, for example to store
		 * them in m_vars.
		 */
		static public HashMap<String, Object> getIntrVars(Interpreter intr){
			HashMap<String, Object> vars = new HashMap<String, Object>();
			try {
				NameSpace ns = intr.getNameSpace();
				for(String s : ns.getVariableNames()){
					Object o = ns.getVariable(s);
					// Keeps BeanShell primitives and objects whose class is outside the bsh
					// package. NULL and VOID are stored as null. Other values are kept only if
					// Serializable, so any other value is dropped.
					if(o instanceof Primitive || !o.getClass().getName().startsWith("bsh.")){
						if(o == Primitive.NULL || o == Primitive.VOID){
							vars.put(s, null);
						}else if(o instanceof Serializable){
							vars.put(s, o);
						}
					}
				}
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			return vars;
		}

		static public Interpreter getStrictInterpreter(){
			Interpreter res = new Interpreter();
			// Strict Java mode makes the interpreter enforce Java rules such as declared variable
			// types.
			res.setStrictJava(true);
			return res;
		}

		static public String METHOD_GET_MAIN = "getMain"; 
		@SuppressWarnings("deprecation")
		static public Activity.Routine getMainFromScript(Interpreter intr){
			try {
				BshMethod mtdGetMain = intr.getNameSpace().getMethod(METHOD_GET_MAIN, new Class[]{});
				if(null == mtdGetMain)
					throw new Err.EScriptMethodNotFound(METHOD_GET_MAIN);
				Object obj_main = mtdGetMain.invoke(new Object[]{}, intr) ;
				return (Activity.Routine) obj_main; 
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		static public IActivityResult invokeTrigger(Interpreter intr, IActivityCtx ctx, String methodName){
			try {
				BshMethod mtd = intr.getNameSpace().getMethod(methodName, new Class[]{IActivityCtx.class});
				if(null == mtd)
					throw new Err.EScriptMethodNotFound(methodName);
				Object obj = mtd.invoke(new Object[]{ctx}, intr);
				if(obj == Primitive.NULL)
					return null;
				
				return (IActivityResult) obj;
			}catch(Exception e){
				// An EUserMessage thrown inside the script arrives wrapped in a TargetError. It is
				// unwrapped so callers see the original message exception.
				if(e instanceof TargetError && ((TargetError)e).getTarget() instanceof EUserMessage)
					throw (EUserMessage)((TargetError)e).getTarget(); //TODO catch it on a higher level
				ApiAlgs.rethrowException(e);
				return null;
			}
		}
	}
	
	public WorkflowResult externalInput(Activity.Routine main, Action act){
		ApiAlgs.assertEquals(m_status, Status.EXTERNAL_INPUT);
		
		Action todo = null;
		// The caller's action is matched by equals, and the stored allowed instance is the one
		// that runs.
		for(Action allowedAct : m_inputDescr.getActions()){
			if(allowedAct.equals(act)){
				todo = allowedAct;
				break;
			}
		}
		if(null == todo)
			throw new Err.EActionIsNotAllowed(main, act);

		// Resumes at the activity whose key was saved when the workflow paused.
		Activity current = main.getActivityByKey( m_inputDescr.getKey() );
		return executeInternal( new DoAction(current, todo) );
	}

	public Status getStatus() {
		return m_status;
	}

	public WorkflowResult.ExternalInputDescr getInputDescr() {
		return m_inputDescr;
	}

	public void setInputDescr(WorkflowResult.ExternalInputDescr inputDescr) {
		m_inputDescr = inputDescr;
	}

	public void setStatus(Status status) {
		m_status = status;
	}

	public Interpreter getIntr() {
		return m_intr;
	}

	public void setIntr(Interpreter intr) {
		m_intr = intr;
	}

	public HashMap<String, Object> getVars() {
		return m_vars;
	}

	public void setVars(HashMap<String, Object> vars) {
		m_vars = vars;
	}
}
