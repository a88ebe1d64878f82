/*
 * Groups the workflow's unchecked error types. Each one builds its message by looking up a pattern
 * in the Messages bundle and filling it with MessageFormat, so the placeholder order in the bundle
 * must match the argument order passed here. Several constructors also read the context's workflow
 * state, so they need a context whose workflow state is set, or building the exception throws
 * NullPointerException.
 */
package com.beldevex.server.srvapi.workflow;

import java.text.MessageFormat;

public class Err
{

    public static class EActivityKeyNotFound extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Message arguments are, in order, the activity key, the error text and the next activity
         * key stored in the workflow state.
         */
        public EActivityKeyNotFound(String activityKey, IWorkflowCtx ctx, String errDescr)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.3"),
                    activityKey,
                    errDescr,
                    ctx.getWorkflowState().getNextActivityKey()
            ));
        }
    }

    public static class EWrongActivityDescriptionMethodName extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public EWrongActivityDescriptionMethodName(String usedMtdName, String expectedMthdName)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.5"),
                    usedMtdName,
                    expectedMthdName
            ));
        }
    }

    public static class ENoStartMethod extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public ENoStartMethod(String fileName)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.4"),
                    fileName
            ));
        }
    }

    public static class ENoGetWorkflowDescriptionMethod extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public ENoGetWorkflowDescriptionMethod(String workflowFileName)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.2"),
                    workflowFileName
            ));
        }
    }

    public static class EMethodNotFound extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Puts the state's next activity key first and the method name second, the reverse of the
         * constructor's parameter order.
         */
        public EMethodNotFound(String mtdName, IWorkflowCtx ctx)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.1"),
                    ctx.getWorkflowState().getNextActivityKey(),
                    mtdName
            ));
        }
        
    }

    public static class ENextActivityKeyNotDefined extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Fills the pattern with the given activity key followed by the next activity key from the
         * workflow state.
         */
        public ENextActivityKeyNotDefined(String activityKey, IWorkflowCtx ctx)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.0"),
                    activityKey,
                    ctx.getWorkflowState().getNextActivityKey()
            ));
        }
    }

    public static class EUnknownActivityCommand extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * commandName is null when the cmd property was absent, and MessageFormat then renders it
         * as the text null.
         */
        public EUnknownActivityCommand(String commandName)
        {
            super(MessageFormat.format(
                    Messages.getString("Err.6"),
                    commandName
            ));
        }
    }


}
