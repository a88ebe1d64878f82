/*
 * Test that builds a sample project tree. test first creates the users User1 and User2 under the
 * root as admin. createProjectStructure then adds, under the test node, a project with both users
 * as executors, two requirement containers each holding one issue with an assignee and a due time,
 * and two documentation items. createProjectStructure looks its users up by name and uses the gen
 * field, so it depends on test having created the users and set gen first.
 */
package com.evtanix.utils;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.Calendar;

//Пример построения дерева объектов и готовые объекты для скриптов
public class PatternCreation extends QuickServerTest{
	/**
	 * Assigned in test; null before that.
	 */
	IFileApi.IGeneral gen;
	public void createProjectStructure(Long parentId) {
		String projectName = "My Project";
		String usr1Name = "User1";
		String usr2Name = "User2";
		final int START_YEAR = 2011;
		final int START_MONTH = Calendar.JULY;
		final int START_DAY = 20;
		
		// The pushed user is removed again by popUser in finally, even if a creation fails.
		ICurrentUser.Helper.pushUser(ICurrentUser.Helper.getCurrentUserID(), SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		try {
			Long projectId = gen.createFile(parentId, "FTProject",
					"name",				projectName,
					"status",			0
			);
			// view filters FTUser by name and takes the first id; get(0) fails if no such user
			// exists.
			Long usr1Id = (Long)(gen.view(null, "FTUser", new String[]{"id"}, new String[]{"name"}, new String[]{usr1Name}).get(0));
			Long usr2Id = (Long)(gen.view(null, "FTUser", new String[]{"id"}, new String[]{"name"}, new String[]{usr2Name}).get(0));
			// Добавляем участников проекта
			gen.createFile(projectId, "FTUserToProject",
				"user_id",				usr1Id,
				"group_id",				SrvApiConsts.ReservedKeys.GRP_EXECUTOR.getKey(),
				"manager_level",		0,
				"access_level",			0
			);
			gen.createFile(projectId, "FTUserToProject",
				"user_id",				usr2Id,
				"group_id",				SrvApiConsts.ReservedKeys.GRP_EXECUTOR.getKey(),
				"manager_level",		0,
				"access_level",			0
			);	
			// The date fields come from the START_ constants, and all other fields keep the
			// current time.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, START_YEAR);
			cal.set(Calendar.MONTH, START_MONTH);
			cal.set(Calendar.DATE, START_DAY);
			
			Long reqs1 = gen.createFile(projectId, "FTRequirements",
					"name",				"reqs1",
					"status",			0
			);
			
			
			// issueCal is cloned before the hour is set, so issue1 is due five days after the
			// start date at the current time of day; cal is set to 18:00 only afterwards.
			Calendar issueCal = (Calendar)cal.clone();
			
			issueCal.add(Calendar.DATE, 5);
			cal.set(Calendar.HOUR_OF_DAY, 18);
			cal.set(Calendar.MINUTE, 0);
			
			Long issue1 = (Long) gen.createFile(reqs1, "FTIssue", 
					"name",				"issue1",
					"status",			0,
					"assignee_id",		usr1Id,
					"due_datetime",		issueCal.getTimeInMillis()
			);
			
			
			Long reqs2 = gen.createFile(projectId, "FTRequirements",
					"name",				"reqs2",
					"status",			0
			);
			
			// issueCal1 is cloned after that change, so issue2 is due two days after the start
			// date at 18:00, with seconds and milliseconds taken from the current time.
			Calendar issueCal1 = (Calendar)cal.clone();
			issueCal1.add(Calendar.DATE, 2);
			cal.set(Calendar.HOUR_OF_DAY, 18);
			cal.set(Calendar.MINUTE, 0);
			
			Long issue2 = (Long) gen.createFile(reqs2, "FTIssue", 
					"name",				"issue2",
					"status",			0,
					"assignee_id",		usr2Id,
					"due_datetime",		issueCal1.getTimeInMillis()
			);
			
			Long doc1 = (Long) gen.createFile(projectId, "FTDocumentation", 
					"name",				"doc1"
			);
			
			Long doc2 = (Long) gen.createFile(projectId, "FTDocumentation", 
					"name",				"doc2"
			);
		}
		finally {
			ICurrentUser.Helper.popUser();
		}
	}
	@Override
	public void test() throws Exception {
		// Traces the current date and time fields before any data is created.
		Calendar cal = Calendar.getInstance();
		trace(cal.get(Calendar.YEAR));
		trace(cal.get(Calendar.MONTH));
		trace(cal.get(Calendar.DATE));
		trace(cal.get(Calendar.HOUR_OF_DAY));
		trace(cal.get(Calendar.MINUTE));
		ICurrentUser.Helper.pushAdmin();
		try {
			gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
			// Both users are created before createProjectStructure, which looks them up by name.
			gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTUser.class, 
					"name",				"User1",
					"fkey",				"User1",
					"password",			"q"
			);
			gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTUser.class, 
					"name",				"User2",
					"fkey",				"User2",
					"password",			"q"
			);
			
			
			// getTestId supplies the parent node for the project.
			createProjectStructure(getTestId());	
		}
		finally {
			ICurrentUser.Helper.popUser();
		}
	}
	
}
