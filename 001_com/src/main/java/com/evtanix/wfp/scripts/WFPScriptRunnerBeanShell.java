/*
 * Runs workflow scripts in one BeanShell interpreter. The first call to compile or queryMethod
 * turns on strict-Java mode, then evaluates the standard script (when enabled) and the user
 * script. Later calls reuse the interpreter without evaluating again. Found methods are wrapped so
 * callers get plain Java values and the script's own exceptions.
 */
package com.evtanix.wfp.scripts;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.TargetError;

import com.beldevex.server.plugins.kernel.files.FTScriptRunner;
import com.beldevex.utils.ApiAlgs;

public class WFPScriptRunnerBeanShell implements IWFPScriptRunner {

	final Interpreter intr = new Interpreter();
	boolean isCompiled = false;
	private final String m_script;
	private final boolean m_useStdScript;
	
	public WFPScriptRunnerBeanShell(String script) {
		// A null script is stored as an empty one, and this constructor always includes the
		// standard script.
		m_script=null==script?"":script;
		m_useStdScript=true;
	}

    public WFPScriptRunnerBeanShell(String script, boolean useStdScript) {
        m_useStdScript = useStdScript;
        m_script = null == script ? "" : script;
    }

	/**
	 * Synchronized, so concurrent first calls evaluate the scripts only once.
	 */
	protected synchronized Interpreter ggetCompiledInterpreter()
	{
		if (!isCompiled)
		{
			try {
				intr.setStrictJava(true);
                if(m_useStdScript)
                    intr.eval(FTScriptRunner.stdScript);
				intr.eval(m_script);
			}
			catch (EvalError e) 
			{
				String errText;
				// A TargetError wraps an exception thrown by script code, so the message adds the
				// line number, the error text and the thrown exception.
				if (e instanceof TargetError)
				{
					errText = "line " + e.getErrorLineNumber()
						+": " +e.getErrorText();
					TargetError te = (TargetError)e;
					errText += "\n"+te.getTarget();
				}
				else
					errText = e.toString();
				// isCompiled stays false here, so the next call evaluates the scripts again in the
				// same interpreter.
				throw new EWfpScriptSyntaxError(errText);
			}
			isCompiled = true;
		}
		return intr;
	}

	@Override
	public void compile() throws EWfpScriptSyntaxError {
		ggetCompiledInterpreter();
	}

	@Override
	public IWFPScriptMethod queryMethod(String name, Class[] argsC) {
		ggetCompiledInterpreter();
		try{
			// Looks up a method by name and exact parameter classes in the interpreter's
			// namespace; returns null when there is no match.
			final BshMethod bm = intr.getNameSpace().getMethod(name, argsC);
			if (null == bm)
				return null;
			return new IWFPScriptMethod() {
				public Object invoke(Object... args) {
					try 
					{
						Object res = bm.invoke(args, intr);
						// BeanShell wraps primitive results and void in Primitive: VOID becomes
						// null and any other Primitive becomes its boxed value.
						if (! (res instanceof Primitive))
							return res;
						Primitive p = (Primitive) res;
						if (p.equals(Primitive.VOID))
							return null;
						return p.getValue();
					}
					catch (Exception e)
					{
						// For an exception thrown inside the script, that inner exception is
						// logged at info level and rethrown in place of the BeanShell wrapper.
						if (e instanceof TargetError)
						{
							ApiAlgs.getLog(this).info(e);
							ApiAlgs.rethrowException(((TargetError)e).getTarget());
						}
						else
							ApiAlgs.rethrowException(e);
					}
					return null;
				}
			};
		}
		catch (Exception e)
		{
			// Lookup failures are logged only at trace level and reported as "not found".
			ApiAlgs.getLog(this).trace("Error getting method "+name+": "+name);
			return null;
		}
	}


}
