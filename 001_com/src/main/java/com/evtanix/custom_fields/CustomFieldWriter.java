package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldWriter;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.List;

public class CustomFieldWriter implements IFieldWriter {
	/**
	 * The legacy columns that CDSettings reads at each node along its walk and that this writer
	 * clears.
	 */
	public static List<String> deprecatedSettingFieldNames = Arrays.asList(
			FTFile.f_default_assignee_id.getName(),
			FTFile.f_default_cur_user_assignment.getName(),
			FTFile.f_default_descr.getName(),
			FTFile.f_default_issue_subtype_id.getName(),
			FTFile.f_default_ref.getName(),
			FTFile.f_default_responsible_id.getName(),
			FTFile.f_default_subtask_wf_id.getName(),
			FTFile.f_default_wf_id.getName(),
			FTFile.f_default_wf_state.getName(),
			FTFile.f_default_view_name.getName());

	/**
	 * Saves every changed field in one applyFields call on the parent id. A field cleared to VNone
	 * whose legacy column is among the deprecated setting fields also has that column set to null.
	 * Without that, the legacy fallback in CDSettings would bring the old value back into the
	 * empty custom field.
	 */
	@Override
	public void write(IWorkingFields data, boolean isNew) {
		ICustomFields cf = (ICustomFields) ApiStack.getInterface(ICustomFields.class);
		UPMap fieldValues = UPMap.empty();
		for (String field : data.getChangedFields()) {
			IField f = data.getField(field);
			Object dbValue = f.getDbValue(data);
			fieldValues.add(field, dbValue);

			if (VNone.none.equals(dbValue)) {
				String lf = f.getLegacyFiletypeField();
				if (deprecatedSettingFieldNames.contains(lf)) {
					IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
					gen.updateFile(data.getNotNullParentId(), lf, null);
				}
			}
		}
		cf.applyFields(data.getNotNullParentId(), fieldValues);
	}
}
