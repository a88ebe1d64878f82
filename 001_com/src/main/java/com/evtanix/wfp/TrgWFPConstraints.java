/*
 * Validates core fields of each file before flush. The state must be present and decode to a known
 * FTFile.State, and a filetype without FF_CAN_BE_ACTIVATED may only hold NOT_STARTED. The secret
 * level must be one of the listed values. For persistent filetypes, wf_id and wf_status_id must
 * both be set when the type can be activated and both be null when it cannot.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.IName;
import com.beldevex.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TrgWFPConstraints implements IFileTriggers.IFileTrigger{
	/**
	 * null is a member of the set, so a missing secret level passes, while any other unlisted
	 * value, such as 50, is rejected.
	 */
	static final Set<Short> ALLOWED_SL_VALUES = new HashSet<Short>(Arrays.asList(
			(short)0, (short)100, (short)200, (short)300, (short)400, null
			));
	static final Set<Short> ALLOWED_SEVERITY_VALUES = new HashSet<Short>(Arrays.asList((short)150, (short)500, (short)800, (short)950, null));
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		Object vStatus = data.getFieldData(TFile.state);
		IFiletype ft = data.getFiletype();
		if(null == vStatus) throw new EFiles.EFieldMustHaveValue(ft, TFile.state);
		FTFile.State st = null;
		// An unknown code makes fromDbValue throw IllegalArgumentException, which is reported as a
		// constraint violation on the state field carrying the raw value.
		try {
			st = FTFile.State.fromDbValue(vStatus);
		} catch (IllegalArgumentException e) {
			throw new EFiles.EFieldConstraintViolation(TFile.state.getName(), vStatus, null);
		}
		if(!ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED) && !FTFile.State.NOT_STARTED.equals(st)) throw new EFiles.EFieldConstraintViolation(TFile.state.getName(), st.name(), null);
		Short sl = Utils.asShort(data.getFieldData(TFile.secret_level));
		if(!ALLOWED_SL_VALUES.contains(sl)) throw new EFiles.EFieldConstraintViolation(TFile.secret_level.getName(), sl, null);
		// Files of FF_NOT_PERSISTENT types skip both workflow-field checks.
		if(!ft.containsFlag(IFiletype.FF_NOT_PERSISTENT)){
			checkRequiredActivatedField(data, ft, TFileWorkflow.wf_id);
			checkRequiredActivatedField(data, ft, TFileWorkflow.wf_status_id);
		}
	}

	/**
	 * Ties the field to the activation flag in both directions: activatable types need a value and
	 * all other types must leave it null.
	 */
	private void checkRequiredActivatedField(IFileData data, IFiletype ft,
			IName field) {
		Object wfId = data.getFieldData(field);
		if(!ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)){
			if(null != wfId) throw new EFiles.EFieldMustBeNull(field.getName());
		}else{
			if(null == wfId) throw new EFiles.EFieldMustHaveValue(ft, field);
		}
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(0L);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_FLUSH;
	}

}
