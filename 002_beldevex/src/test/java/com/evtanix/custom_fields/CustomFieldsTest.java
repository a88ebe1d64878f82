package com.evtanix.custom_fields;

import com.beldevex.db.test.QuickServerAdminTestCase;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.utils.ApiStack;
import com.evtanix.wfp.SettingDefaultAssignee;
import com.evtanix.wfp.SettingDefaultState;

import java.util.Arrays;

/**
 * Settings kept as custom fields: their values are stored, shown by the field values dataset, and
 * used as defaults for new tasks.
 */
public class CustomFieldsTest extends QuickServerAdminTestCase {

	private void apply(long node, Class setting, Object value) {
		UPMap v = UPMap.empty();
		v.add(setting.getName(), value);
		ApiStack.getInterface(ICustomFields.class).applyFields(node, v);
	}

	/** The one row CDFieldValues gives for a custom field of node. */
	private LongListResponse fieldValues(long node, Class setting) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(CDFieldValues.class);
		cvr.setParentId(node);
		cvr.addColumn(CDFieldValues.f_name);
		cvr.addColumn(CDFieldValues.f_type);
		cvr.addColumn(CDFieldValues.f_value);
		cvr.addColumn(CDFieldValues.f_display_value);
		cvr.addParam("customFields", Arrays.asList(setting.getName()));
		LongListResponse llr = gen.view(cvr);
		assertEquals(1, llr.getRowsNumber());
		return llr;
	}

	public void testReferenceValueShownByName() {
		long prj = createProject(getTestId(), "Settings project");
		long admin = SrvApiConsts.ReservedKeys.ADMIN.getKey();
		apply(prj, SettingDefaultAssignee.class, admin);

		LongListResponse llr = fieldValues(prj, SettingDefaultAssignee.class);
		assertEquals(admin, ((Number) llr.getCell(0, CDFieldValues.f_value)).longValue());
		assertEquals(gen.getName(admin), llr.getCell(0, CDFieldValues.f_display_value));
		assertEquals(com.evtanix.custom_fields.defs.CF_FILETYPEREF.class.getName(), llr.getCell(0, CDFieldValues.f_type));
	}

	public void testStateSettingKeepsItsNumber() {
		long prj = createProject(getTestId(), "Settings project");
		// state values are Short, as FTFile.State gives them
		apply(prj, SettingDefaultState.class, FTFile.State.WAITING.getDbValue());
		LongListResponse llr = fieldValues(prj, SettingDefaultState.class);
		assertEquals(FTFile.State.WAITING.getDbValue().intValue(), ((Number) llr.getCell(0, CDFieldValues.f_value)).intValue());
	}

	public void testDefaultAssigneeGivenToNewTask() {
		long prj = createProject(getTestId(), "Settings project");
		long admin = SrvApiConsts.ReservedKeys.ADMIN.getKey();
		apply(prj, SettingDefaultAssignee.class, admin);
		long task = createIssue(prj, "Task with defaults");
		assertEquals(admin, ((Number) gen.getFileFields(task, FTFile.f_assignee_id)[0]).longValue());
	}
}
