/*
 * Typed front end for two optional script hooks, run through a script runner. Each hook has a
 * MethodDescr that asks the runner for the function on first use and keeps the answer, including
 * null when the script does not define it. The public methods invoke the kept handle with typed
 * arguments and cast the result, or return null when the hook is absent. After the first lookup,
 * the runner is not asked again for that hook.
 */
package com.evtanix.wfp.scripts;

import com.evtanix.n10n.N10nMessage;
import com.evtanix.n10n.N10nRowProcessor;
import com.evtanix.n10n.N10nUserInfo;
import com.evtanix.wfp.ExWFPNotification;
import com.evtanix.wfp.intf.WFPBeforeTransitionContext;
import com.evtanix.wfp.intf.WFPBeforeTransitionResponse;

public class  WFPScriptMethods {

    private final IWFPScriptRunner m_sr;

	private final MethodDescr m_beforeTransition;

	private final MethodDescr m_n10n_buildMessage;

    public final static String METHOD_BEFORE_TRANSITION = "pk_beforeTransition";
	public final static String METHOD_N10N_BUILD_MESSAGE = "pk_n10n_buildMessage";


	public WFPScriptMethods(IWFPScriptRunner sr) {
	    m_sr = sr;
		// The class arrays are the parameter signatures used for lookup, so a script function is
		// found only if its declared parameters match these types in this order.
		m_beforeTransition = new MethodDescr(sr, METHOD_BEFORE_TRANSITION, new Class[] { WFPBeforeTransitionContext.class });
		m_n10n_buildMessage = new MethodDescr(sr, METHOD_N10N_BUILD_MESSAGE, new Class[] { Boolean.class, ExWFPNotification.class, N10nRowProcessor.class, N10nUserInfo.class});
	}

    public WFPBeforeTransitionResponse pk_beforeTransition(WFPBeforeTransitionContext tc) {
		IWFPScriptMethod sm = getBeforeTransition().queryMethod();
        if (null != sm) {
            // The script must return a WFPBeforeTransitionResponse or null, or this cast throws
            // ClassCastException.
            return (WFPBeforeTransitionResponse) sm.invoke(tc);
		}
        return null;
    }

	/**
	 * Lets a caller check whether the script defines the message builder before preparing its
	 * arguments.
	 */
	public IWFPScriptMethod query_pk_n10n_buildMessage() {
		return getN10n_buildMessage().queryMethod();
	}

	public N10nMessage pk_n10n_buildMessage(Boolean isActorMessage, ExWFPNotification n, N10nRowProcessor rp, N10nUserInfo ui) {
		IWFPScriptMethod sm = getN10n_buildMessage().queryMethod();
		if (null != sm) {
			return (N10nMessage) sm.invoke(isActorMessage, n, rp, ui);
		}
		return null;
	}

    public WFPScriptMethods.MethodDescr getBeforeTransition() {
		return m_beforeTransition;
	}

	public WFPScriptMethods.MethodDescr getN10n_buildMessage() {
		return m_n10n_buildMessage;
	}

	private static class MethodDescr{
        Class[] m_args;
        String m_name;
		IWFPScriptMethod m_m;
		/**
		 * Marks "already looked up" apart from "looked up and not found", so a missing function
		 * keeps returning null without a new lookup.
		 */
		boolean m_queried;
		private final IWFPScriptRunner m_sr2;

		public MethodDescr(IWFPScriptRunner sr, String name, Class[] args) {
			m_sr2 = sr;
			m_name = name;
			m_args = args;
		}

		IWFPScriptMethod queryMethod() {
			if (m_queried)
				return m_m;
			// The flag is set before the lookup, so if the runner throws here, later calls return
			// null without trying again.
			m_queried = true;
			m_m = m_sr2.queryMethod(m_name, m_args);
			return m_m;
		}
	}
}
