/*
 * Builds an exception message from a pattern stored in the server bundle cache under the
 * exceptions package, keyed by the concrete class's canonical name, and fills it with the
 * constructor arguments through MessageFormat. The constructor formats the message twice: once
 * under an English locale for getMessage and once under the Locale currently on ApiStack for
 * getLocalizedMessage. Each pass pushes its Locale on ApiStack only for the lookup and pops it in
 * a finally block.
 */
package com.beldevex.server.srvapi.i18n;

import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ESafeException;

import java.text.MessageFormat;
import java.util.Locale;

public class ETranslatedException extends ESafeException{
	private static final long serialVersionUID = 1L;
	
	String m_locMessage;
	String m_enMessage;
	
	public ETranslatedException(Object... args) {
		localizeException(args);
	}

	protected String getPattern() {
		IServerBundleCache sbc = (IServerBundleCache) ApiStack.getInterface(IServerBundleCache.class);
		// The canonical name is passed both as the key and as the default value, so subclasses
		// need no key of their own.
		return sbc.getString(IL10nFile.PACKAGE_EXCEPTIONS, getClass().getCanonicalName(), getClass().getCanonicalName());
	}
	
	@Override
	public String getMessage() {
		return m_enMessage;
	}

	public String localizeException(Locale loc, Object... args) {
		// A null locale falls back to the JVM default, which also covers an ApiStack with no
		// Locale registered.
		if(null==loc) {
			loc = Locale.getDefault();
		}
		
		ApiStack.pushInterface(Locale.class,loc);
		try {
			return MessageFormat.format(getPattern(), args);
		}finally {
			// Popping in finally keeps ApiStack balanced even when the pattern lookup or
			// MessageFormat throws.
			ApiStack.popInterface(1);
		}
	}

	public void localizeException(Object... args) {
		m_enMessage = localizeException(new Locale("en"), args);
		// queryInterface may yield null here, and the overload above then uses
		// Locale.getDefault().
		m_locMessage = localizeException((Locale)ApiStack.queryInterface(Locale.class), args);
	}
	
	@Override
	public String getLocalizedMessage() {
		return m_locMessage;
	}

	/**
	 * Returns true only when the English pattern is non-empty and differs from the Russian one;
	 * identical text in both locales counts as untranslated.
	 */
	public boolean isLocalized() {
		String en = "";
		Locale loc = new Locale("en");
		ApiStack.pushInterface(Locale.class, loc);
		try {
			en = getPattern();
			ApiAlgs.getLog(this).trace(en);
		}finally {
			ApiStack.popInterface(1);
		}
		
		String ru = "";
		Locale ruLoc = new Locale("ru");
		ApiStack.pushInterface(Locale.class, ruLoc);
		try {
			ru = getPattern();
			ApiAlgs.getLog(this).trace(ru);
		}finally {
			ApiStack.popInterface(1);
		}
		
		if(en.length() == 0) {
			ApiAlgs.getLog(this).trace("No en message");
			return false;
		}
		
		if(en.equals(ru)) {
			ApiAlgs.getLog(this).trace("en message equals ru message");
			return false;
		}
		
		return true;
	}
}
