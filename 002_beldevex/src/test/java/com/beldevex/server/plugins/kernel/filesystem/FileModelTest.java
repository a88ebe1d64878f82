package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.cd.BLOBHistory;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTTag;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_IDS;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Err;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICommand;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Files through the requests a client sends (ModificationRequest, CollectionViewRequest): their
 * life cycle, access by project role and datasets computed from the data.
 */
public class FileModelTest extends QuickServerTest {

	private static PlainAuthScheme scheme(String user, String pwd) {
		PlainAuthScheme sch = new PlainAuthScheme();
		sch.setUserName(user);
		sch.setPassword(pwd);
		return sch;
	}

	private static List<Object> childIds(long parentId, AuthScheme sch, Map<String, Object> where) {
		return collectionViewRequest(parentId, sch, FTFolder.class.getName(),
				new String[]{TFile.id.getName()}, where, null).values();
	}

	private static long createFolder(long parentId, AuthScheme sch, String name) {
		return createFileT(parentId, sch, FTFolder.class, new NamedVar[]{new NamedVar(TFile.name.getName(), name)});
	}

	public void testFolderCreateRenameDeleteRestore() {
		long parent = getTestId();
		long id = createFolder(parent, null, "f1");
		assertEquals("f1", getFileFields(id, TFile.name)[0]);

		updateFileField(id, TFile.name.getName(), "f2");
		assertEquals("f2", getFileFields(id, TFile.name)[0]);

		// deleting makes the file inactive: it drops out of the listing, but is still stored
		updateFileField(id, TFile.is_active.getName(), 0);
		assertFalse(childIds(parent, null, null).contains(id));
		assertTrue(childIds(parent, null, Collections.<String, Object>singletonMap(TFile.is_active.getName(), 0)).contains(id));

		updateFileField(id, TFile.is_active.getName(), 1);
		assertTrue(childIds(parent, null, null).contains(id));
	}

	public void testDescriptionKeepsOneVersionPerChange() {
		long id = createFile(getTestId(), "d1", "first text");
		updateFileField(id, TFile.descr.getName(), new CLOBValue("text/tfwiki", "second text"));

		CollectionViewRequest req = new CollectionViewRequest();
		req.setScheme(DEFAULT_AUTH_SCHEME);
		req.setParentId(id);
		req.setTarget(BLOBHistory.class.getName());
		req.getColumns().add(BLOBHistory.f_ver.getName());
		req.getArgs().add(TFile.descr.getName());
		List<Object> versions = collectionView(req).values();
		assertEquals(2, versions.size());
		// newest first
		assertTrue(((Number) versions.get(0)).intValue() > ((Number) versions.get(1)).intValue());

		CLOBValue descr = (CLOBValue) getFileFields(id, TFile.descr)[0];
		assertTrue(descr.getValue(), descr.getValue().contains("second text"));
	}

	public void testDataLongerThan16MBIsStoredWhole() {
		// the data field is a blob of the database store
		char[] chars = new char[17 * 1024 * 1024];
		Arrays.fill(chars, 'd');
		String data = new String(chars);
		long id = createFileT(getTestId(), FTFolder.class, new NamedVar[]{new NamedVar(TFile.name.getName(), "big data"),
				new NamedVar(FTFile.f_data.getName(), data)});
		assertEquals(data, getFileFields(id, FTFile.f_data)[0]);
	}

	public void testMemberAddsFolderOnlyWithProjectRole() {
		long project;
		ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
		try {
			project = createProject(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), "acc-project");
		} finally {
			ICurrentUser.Helper.popUser();
		}
		long folder = createFolder(project, null, "managed");
		long user = createUser("member1", "pwd1");
		PlainAuthScheme member = scheme("member1", "pwd1");

		try {
			createFolder(project, member, "x");
			fail("a user outside the project must not add files to it");
		} catch (Err.ENoCollectionInsertPermission e) {
			// the text comes from the shipped bundle, not the "!key!" stand-in of a missing one
			assertFalse(e.getMessage(), e.getMessage().startsWith("!"));
		}
		assertTrue(childIds(project, member, null).isEmpty());

		ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
		try {
			connectUserToProject(project, user, SrvApiConsts.Groups.Manager);
		} finally {
			ICurrentUser.Helper.popUser();
		}
		// as between two client requests: the memberships are recalculated after the transaction
		commitAndStartTran();
		long id = createFolder(project, member, "x");
		assertEquals(user, ((Number) getFileFields(id, TFile.creator)[0]).longValue());
		assertTrue(childIds(project, member, null).contains(folder));

		// the team of the project lists the new member with his role
		LongListResponse team = collectionViewRequest(project, null, ContextTeamMembers.class.getName(),
				new String[]{ContextTeamMembers.f_user_id.getName(), ContextTeamMembers.f_group_id.getName()}, null, null);
		boolean listed = false;
		for (int row = 0; row < team.getRowsNumber(); row++) {
			if (user == ((Number) team.getCell(row, 0)).longValue()) {
				listed = true;
				assertEquals(SrvApiConsts.Groups.Manager.id, ((Number) team.getCell(row, 1)).longValue());
			}
		}
		assertTrue(listed);
	}

	public void testUserListAnswersFromUserData() {
		long user = createUser("listed1", "pwd1", "listed1@example.org");
		CollectionViewRequest req = new CollectionViewRequest();
		req.setScheme(DEFAULT_AUTH_SCHEME);
		req.setParentId(SrvApiConsts.ReservedKeys.ROOT.getKey());
		req.setTarget(UserList.class.getName());
		req.getColumns().add(UserList.f_id.getName());
		req.getColumns().add(UserList.f_email.getName());
		// arg 0: the start of the user name
		req.getArgs().add("listed");
		LongListResponse res = collectionView(req);
		assertEquals(2, res.values().size());
		assertEquals(user, ((Number) res.getCell(0, 0)).longValue());
		assertEquals("listed1@example.org", res.getCell(0, 1));
	}
	public void testOwnerSetsOnlyTheProfileFieldsGrantedToHim() {
		long user = createUser("owner1", "pwd1");
		PlainAuthScheme owner = scheme("owner1", "pwd1");
		long parent = getParent(user);
		modificationRequest(parent, owner, user, FTUser.class.getName(),
				new VObject(null, new NamedVar[]{new NamedVar(FTUser.f_signature.getName(), "regards")}));
		assertEquals("regards", getFileFields(user, FTUser.f_signature)[0]);
		try {
			modificationRequest(parent, owner, user, FTUser.class.getName(),
					new VObject(null, new NamedVar[]{new NamedVar(FTUser.f_email.getName(), "other@example.org")}));
			fail("the e-mail is read-only for its owner");
		} catch (Err.ENoFieldSetPermission e) {
		}
	}

	public void testDisablingUserEndsHisSessions() {
		long user = createUser("leaver1", "pwd1");
		login("leaver1", "pwd1");
		ISessions sessions = ApiStack.getInterface(ISessions.class);
		assertFalse(sessions.getUserSessions(user).isEmpty());
		updateFileField(user, FTUser.f_enabled.getName(), 0);
		assertTrue(sessions.getUserSessions(user).isEmpty());
	}
	public void testMoveConvertsIssueToRequirement() {
		long issues = createFileT(getTestId(), FTIssues.class, new NamedVar[]{new NamedVar(TFile.name.getName(), "issues")});
		long reqs = createFileT(getTestId(), FTRequirements.class, new NamedVar[]{new NamedVar(TFile.name.getName(), "requirements")});
		long issue = createFileT(issues, FTIssue.class, new NamedVar[]{new NamedVar(TFile.name.getName(), "only task")});

		// a client moves a file by adding a move record
		modificationRequest(SrvApiConsts.ReservedKeys.ROOT.getKey(), null, "new:1", FTMove.class.getName(),
				new VObject(null, new NamedVar[]{
						new NamedVar(FTMove.recordId.getName(), issue),
						new NamedVar(FTMove.newParentId.getName(), reqs),
						new NamedVar(FTMove.newFiletypeId.getName(), Helper.getFiletypeId(FTRequirement.class))}));
		commitAndStartTran();

		assertEquals(reqs, getParent(issue).longValue());
		assertEquals(FTRequirement.class.getName(), getTarget(issue));
		assertEquals("only task", getFileFields(issue, TFile.name)[0]);
		assertTrue(collectionViewRequest(issues, null, FTIssue.class.getName(), new String[]{TFile.id.getName()}, null, null).values().isEmpty());
	}
	public void testSecretFileIsRefusedBelowItsLevel() {
		long project;
		long low = createUser("low1", "pwd1");
		long high = createUser("high1", "pwd1");
		ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
		try {
			project = createProject(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), "sl-project");
			connectUserToProject(project, low, SrvApiConsts.Groups.Manager, 0);
			connectUserToProject(project, high, SrvApiConsts.Groups.Manager, 200);
		} finally {
			ICurrentUser.Helper.popUser();
		}
		long secret = createFileT(project, FTFolder.class, new NamedVar[]{
				new NamedVar(TFile.name.getName(), "secret"), new NamedVar(TFile.secret_level.getName(), 200)});
		commitAndStartTran();

		VObject rename = new VObject(null, new NamedVar[]{new NamedVar(TFile.name.getName(), "renamed")});
		try {
			modificationRequest(project, scheme("low1", "pwd1"), secret, FTFolder.class.getName(), rename);
			fail("level 0 must not change a file of level 200");
		} catch (EFiles.ELowUserSecretLevel e) {
		}
		modificationRequest(project, scheme("high1", "pwd1"), secret, FTFolder.class.getName(), rename);
		assertEquals("renamed", getFileFields(secret, TFile.name)[0]);
	}
	public void testTagsHoldOnlyTagFiles() {
		long urgent = createFileT(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTTag.class, new NamedVar[]{new NamedVar(TFile.name.getName(), "urgent")});
		long later = createFileT(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTTag.class, new NamedVar[]{new NamedVar(TFile.name.getName(), "later")});
		long folder = createFolder(getTestId(), null, "tagged");

		updateFileField(folder, FTFile.f_tags.getName(), Arrays.asList(urgent, later));
		Object tags = getFileFields(folder, FTFile.f_tags)[0];
		assertEquals(Arrays.asList(urgent, later), FTF_IDS.parseIds(tags));
		assertEquals("urgent, later", FTF_IDS.calcDisplayValue(ApiStack.<IFileApi.IGeneral>getInterface(IFileApi.IGeneral.class), tags));

		try {
			updateFileField(folder, FTFile.f_tags.getName(), String.valueOf(folder));
			fail("a folder is no tag");
		} catch (EFiles.EWrongReferenceeType e) {
		}
	}

	public void testStoredFieldPropertyCommandSetsItsValue() {
		// a file type's table is rebuilt from its stored commands
		FiletypeFactory.Table tab = new FiletypeFactory.Table(1L, new TBase("replayed"));
		tab.addField(new FTF_SYSTEMDATETIME("closed"));
		Command.SetFieldProperty cmd = new Command.SetFieldProperty();
		cmd.setFname("closed");
		cmd.setPropName("write_denied");
		cmd.setPropVal("true");
		((ICommand) VObject.getObject(cmd.toVObject())).applyToTable(tab);
		assertTrue(tab.getField("closed").isWriteDenied());
	}
}
