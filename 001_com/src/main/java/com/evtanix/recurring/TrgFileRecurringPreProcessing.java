/*
 * Pre-processing trigger for files matching flag 32 that parses the period and, when set, the
 * timezone. A value the parsers reject raises its exception here, before the post-flush trigger
 * uses the same fields.
 */
package com.evtanix.recurring;

import com.beldevex.server.plugins.kernel.recurring.RTPeriod;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;

import org.joda.time.DateTimeZone;

public class TrgFileRecurringPreProcessing implements IFileTriggers.IFileTrigger {

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(32L);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_PROCESSING;
	}

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		// values are parsed only to validate them
		RTPeriod.fromDbValue((Integer)data.getFieldData(TFilePeriod.period));
		// The null check matters because Joda's forID returns the default zone for a null id
		// instead of rejecting it.
		if (null != data.getFieldData(TFilePeriod.period_timezone))
			DateTimeZone.forID((String) data.getFieldData(TFilePeriod.period_timezone));
	}

}
