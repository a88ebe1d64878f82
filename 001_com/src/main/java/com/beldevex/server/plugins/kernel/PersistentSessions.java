/*
 * Keeps login sessions in the sessions table. Writes run in a pushed server transaction that is
 * committed and then popped in finally, and reads use a statement container closed in finally.
 * Each method is synchronized on the instance, so calls do not interleave.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.server.plugins.kernel.tables.TSessions;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.auth.IPersistentSessions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersistentSessions implements IPersistentSessions {

	public synchronized void dropSession(String session) {
		ISrvSmartTranFactory.Helper.push();
		try{
			TSessions.PQDelete.exec(session);
			// If the delete throws, commit is skipped and pop still runs.
			ISrvSmartTranFactory.Helper.commit();
		}finally{
			ISrvSmartTranFactory.Helper.pop();			
		}
	}

	public synchronized List<Session> getUserSessions(long userId) {

		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		
		List<Session> res;
		try {
			PrepStmt ps = sc.prepareStatement(TSessions.PQGetUsrSessions.class);
			ps.setLong(1, userId);
			ResSet rs = ps.executeQuery();
			// No rows give the shared empty list; otherwise column 1 is the session id and column
			// 2 the creation time.
			if (!rs.next())
				res = Collections.emptyList();
			else {
				res = new ArrayList<Session>(); 
				do{
					Session session = new Session();
					session.setSession((String)rs.getObject(1));
					session.setUserId(userId);
					session.setCreationTime(rs.getLong(2));
					res.add(session);
				}while(rs.next());
			}
			return res;
		} finally{
			sc.close();
		}
	}

	public synchronized Session querySession(String session) {
		
		Session res = null;

		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			PrepStmt ps = sc.prepareStatement(TSessions.PQGet.class);
			ps.setObject(1, session);
			ResSet rs = ps.executeQuery();
			// An unknown session id returns null; column 1 is the user id and column 2 the
			// creation time.
			if (rs.next()) {
				res = new Session();
				res.setSession(session);
				res.setUserId(rs.getLong(1));
				res.setCreationTime(rs.getLong(2));
			}
		} finally{
			sc.close();
		}

		return res;
	}

	public synchronized void saveSession(Session session) {
		
		ISrvSmartTranFactory.Helper.push();
		try{

			// Deleting first makes a save replace any existing row for the same session id.
			TSessions.PQDelete.exec(session.getSession());
			TSessions.PQInsert.exec(session.getSession(), session.getUserId(), session.getCreationTime());
			
			ISrvSmartTranFactory.Helper.commit();
		}finally{
			ISrvSmartTranFactory.Helper.pop();			
		}

	}

	
}
