/*
 * Builds activity commands from Java properties text. loadFromString parses the text into
 * Properties, then loadFromProperties picks the command class from the cmd property and lets that
 * class read its own settings.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.utils.ApiAlgs;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class Cmd
{
    
    public static final String ACTIVITY_COMMAND = "cmd";
    public static final String NOT_SPECIFIED = "(not specified)";
    
    public void loadFromProps(
            Properties params) 
    {
        
    }

    public static Cmd loadFromProperties(
            Properties activityProps)
                    throws Err.EUnknownActivityCommand
    {
        String cmdName = activityProps.getProperty(Cmd.ACTIVITY_COMMAND);
        // Only CmdChangeActivity is recognised, and the cmd value must equal its fully qualified
        // class name. Any other value, including a missing cmd property, raises
        // EUnknownActivityCommand.
        if(CmdChangeActivity.class.getName().equals(cmdName))
        {
            CmdChangeActivity cmd = new CmdChangeActivity();
            cmd.loadFromProps(activityProps);
            return cmd;
        }
        throw new Err.EUnknownActivityCommand(cmdName);
    }

    public static Cmd loadFromString(
            String cmd)
                    throws Err.EUnknownActivityCommand
    {
        Properties props = new Properties();
        ByteArrayInputStream in = new ByteArrayInputStream(cmd.getBytes());
        try
        {
            props.load(in);
        }
        catch(Exception e)
        {
            ApiAlgs.rethrowException(e);
        }
        return loadFromProperties(props);
    }

}
