/*
 * Serializable snapshot of a workflow run, made of the key of the next activity, which starts as
 * start, and a map of script variables. Static helpers copy variables between the map and a
 * BeanShell interpreter. The state round-trips through Java serialization wrapped in Base64 text,
 * so it can be stored as a string. getVars(Interpreter) filters the interpreter's namespace so
 * that only null markers and Serializable values end up in the map.
 */
package com.beldevex.server.srvapi.workflow;

import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class WorkflowState implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected String m_nextActivityKey = "start";
    protected HashMap<String, Object> m_vars;
    
    public static void setVars(Interpreter beanshell, HashMap<String, Object> vars)
    {
        for(String k: vars.keySet())
        {
            try
            {
                // Each map entry becomes an interpreter variable of the same name, and any failure
                // is handed to ApiAlgs.rethrowException.
                beanshell.set(k, vars.get(k));
            }
            catch(Exception e)
            {
                ApiAlgs.rethrowException(e);
            }
        }
        
    }

    public static HashMap<String, Object> getVars(Interpreter beanshell)
    {
        HashMap<String, Object> vars = new HashMap<String, Object>();
        
        try
        {
            NameSpace ns = beanshell.getNameSpace();
            for(String k: ns.getVariableNames())
            {
                Object val = ns.getVariable(k);
                // Keeps BeanShell Primitive wrappers and any object whose class name lies outside
                // the bsh packages; other bsh objects are skipped.
                if(val instanceof Primitive || !val.getClass().getName().startsWith("bsh."))
                {
                    // The NULL and VOID markers are stored as null. Other values are kept only
                    // when they are Serializable, and the rest are left out without notice.
                    if(val == Primitive.NULL || val == Primitive.VOID)
                    {
                        vars.put(k, null);
                    }
                    else if(val instanceof Serializable)
                    {
                        vars.put(k, val);
                    }
                }
                
            }

        }
        catch(Exception e)
        {
            ApiAlgs.rethrowException(e);
        }
        return vars;
    }

    public String getNextActivityKey()
    {
        return m_nextActivityKey;
    }

    public void setNextActivityKey(
            String nextActivityKey)
    {
        m_nextActivityKey = nextActivityKey;
    }

    public static WorkflowState fromBase64String(
            String workflowState)
    {
        WorkflowState res = null;
        try
        {
            // Decodes the Base64 text through the decoding stream into ObjectInputStream. The
            // object read must be a WorkflowState, or the cast fails.
            ByteArrayInputStream bis = new ByteArrayInputStream(workflowState.getBytes());
            Base64.InputStream b64is = new Base64.InputStream(bis);
            ObjectInputStream ois = new ObjectInputStream(b64is);
            res = (WorkflowState) ois.readObject();
            ois.close();
        }
        catch(Exception e)
        {
            ApiAlgs.rethrowException(e);
        }
        return res;
    }

    public static String serializeToBase64String(
            WorkflowState workflowState)
    {
        String res = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Base64.OutputStream b64os = new Base64.OutputStream(bos);
            ObjectOutputStream oos = new ObjectOutputStream(b64os);
            oos.writeObject(workflowState);
            oos.close();
            // Closing the object stream first flushes the Base64 encoder into bos, so the text is
            // read only after close.
            res = bos.toString();
        }
        catch(Exception e){
            ApiAlgs.rethrowException(e);
        }
        return res;
    }

    public HashMap<String, Object> getVars()
    {
        return m_vars;
    }

    
    public void setVars(
            HashMap<String, Object> vars)
    {
        m_vars = vars;
    }

}
