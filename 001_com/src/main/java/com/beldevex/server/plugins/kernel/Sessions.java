/*
 * Keeps login sessions in a persistent store with an in-memory cache in front of it. The cache is
 * an access-ordered LinkedHashMap capped at the session cache size. A separate ordered key set
 * tracks sessions whose refreshed time still has to be saved, and it is flushed after an interval,
 * when it fills, or on finit. The methods that change the cache are synchronized on this object.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.IPersistentSessions;
import com.beldevex.server.srvapi.auth.IPersistentSessions.Session;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IFinitable;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Sessions implements ISessions, IFinitable{
	
	private LinkedHashMap<String, Session> m_sessions;
	private int m_maxUsrSessions;
	private int m_sessionCacheSize;
	private long m_ttlMillis;
	private int m_cahingTime;
	private int m_writeCacheMaxSize;
	private Set<String> m_writeCacheKeys;
	private long m_lastFlushTime;

	public Sessions() {
		this(20);
	}
	
	public Sessions(int maxUserSessions) {
		m_maxUsrSessions = maxUserSessions;
		// The true flag orders iteration from least recently accessed to most recently accessed,
		// and removeElderSessions drops entries from the least recent end.
		m_sessions = new LinkedHashMap<String, Session>(16, 0.75f, true);
		m_sessionCacheSize = 5000;
		m_ttlMillis = 7L*24*60*60*1000;//7 days
		m_cahingTime = 300;
		m_writeCacheMaxSize = 40;
		m_writeCacheKeys = new LinkedHashSet<String>();
		m_lastFlushTime = ApiAlgs.getITime().currentTimeMillis();
	}

	@Override
	synchronized public String createNewSession(long userID) {
		
		long time = ApiAlgs.getITime().currentTimeMillis();
		
		IPersistentSessions ps = (IPersistentSessions) ApiStack.getApi().getIntfImplementor(IPersistentSessions.class);
		
		List<Session> usrSessions = new ArrayList<Session>(ps.getUserSessions(userID));
		
		// Sorted with the oldest creation time first, so expired sessions form a prefix and the
		// first loop can stop at the first live one.
		Collections.sort(usrSessions, new Comparator<Session>() {

			@Override
			public int compare(Session arg0, Session arg1) {
				return Long.valueOf(arg0.getCreationTime()).compareTo(arg1.getCreationTime());
			}
		});

		//Remove outdated sessions first
		Iterator<Session> iUS = usrSessions.iterator();
		//get expire time
		long expireTime = time - m_ttlMillis;
		while (iUS.hasNext()){
			Session s = iUS.next();
			if (s.getCreationTime() >= expireTime)
				break;
			
			ps.dropSession(s.getSession());
			m_sessions.remove(s.getSession());
			m_writeCacheKeys.remove(s.getSession());
			iUS.remove();
		}
		
		//remove elder sessions if necessary
		int nDel = usrSessions.size()+1 - getMaxSessionsPerUser();
		// nDel makes room for the new session: with a limit of 20 and 22 live sessions, nDel is 22
		// + 1 - 20 = 3, so the three oldest are dropped, leaving 19 plus the new one.
		Iterator<Session> iUS1 = usrSessions.iterator();
		while (nDel-->0 && iUS1.hasNext()){
			Session s = iUS1.next();
			ps.dropSession(s.getSession());
			m_sessions.remove(s.getSession());
			m_writeCacheKeys.remove(s.getSession());
			iUS1.remove();
		}
		
		//create new session
		String sID = createSessionString(userID, time);

		//save session in db
		Session session = new Session();
		session.setUserId(userID);
		session.setCreationTime(time);
		session.setSession(sID);
		m_sessions.put(sID, session);
		
		// The new session enters the cache before trimming, so if the cache is already at its
		// limit, the least recently used entry is the one removed.
		removeElderSessions();
		ps.saveSession(session);

		return sID;
	}

	private String createSessionString(long userID, long createTime) {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Expired means created more than the TTL before time. For example, with a 7-day TTL a session
	 * created 8 days ago is dropped from the store, the cache and the write cache, and true is
	 * returned.
	 */
	private boolean dropIfExpired(IPersistentSessions ps, String sessionId, Session s, long time) {
		if (s.getCreationTime() >= time - m_ttlMillis)
			return false;
		ps.dropSession(sessionId);
		m_sessions.remove(sessionId);
		m_writeCacheKeys.remove(sessionId);
		return true;
	}
	
	private void removeElderSessions() {
		// Removes entries from the least recently accessed end until the cache is no larger than
		// its limit; for example, 5003 entries with a limit of 5000 lose three, and a zero or
		// negative count removes nothing.
		int nDel = m_sessions.size() - getSessionCacheSize();
		Iterator<Map.Entry<String, Session>> i = m_sessions.entrySet().iterator();
		while(nDel-->0){
			i.next();
			i.remove();
		}
	}

	@Override
	synchronized public long getSessionUser(String sessionId) throws EAuth.ESessionNotFound{

		long time = ApiAlgs.getITime().currentTimeMillis();
		
		IPersistentSessions ps = (IPersistentSessions) ApiStack.getApi().getIntfImplementor(IPersistentSessions.class);
		
		Session session = m_sessions.get(sessionId);
		if (session == null){
			//read session from db
			session = ps.querySession(sessionId);
			if (null == session || dropIfExpired(ps, sessionId, session, time))
				throw new EAuth.ESessionNotFound(sessionId);
			
			//put into cache
			m_sessions.put(sessionId, session);
		} else {
			if (dropIfExpired(ps, sessionId, session, time))
				throw new EAuth.ESessionNotFound(sessionId);
			//update session creation time
			session.setCreationTime(time);
		}
		
		//session is cached and updated
		
		//update in cache write
		m_writeCacheKeys.remove(sessionId);
		// Removing the key and then adding it again moves it to the end of the ordered set, so
		// each session appears once, in order of last use.
		m_writeCacheKeys.add(sessionId);

		//if timeout for writing cache or count of writing cache reached, flush write cache
		
		//remove elder caches
		removeElderSessions();

		// Flushes when more than the interval has passed since the last flush (300 seconds is
		// 300000 ms) or when the key set has reached its maximum, for example 40 keys.
		if (time - m_lastFlushTime > getWriteCacheFlushIntervalSecs()*1000 || getWriteCacheSize() >= getWriteCacheMaxSize()){
			flushWriteCache();
			m_lastFlushTime = time;
		}
		return session.getUserId();
	}

	@Override
	public int getTTLSeconds() {
		return (int)(m_ttlMillis/1000);
	}

	@Override
	public int getMaxSessionsPerUser() {
		return m_maxUsrSessions;
	}

	@Override
	synchronized public int getNumOfSessionsForUser(long userID) {
		return getUserSessions(userID).size();
	}

	@Override
	synchronized public void destroySession(long user, String session) throws EAuth.ESessionIsOfAnotherUser{
		Session s = m_sessions.get(session);
		// Ownership is compared only when the session is cached; once that check passes, the
		// stored session is dropped in either case.
		if (s != null && s.getUserId() != user)
			throw new EAuth.ESessionIsOfAnotherUser(user, session);
		m_sessions.remove(session);
		m_writeCacheKeys.remove(session);
		
		IPersistentSessions ps = (IPersistentSessions) ApiStack.getApi().getIntfImplementor(IPersistentSessions.class);
		ps.dropSession(session);
	}

	@Override
	public int getSessionCacheSize() {
		return m_sessionCacheSize;
	}

	@Override
	public void setSessionCacheSize(int value) {
		m_sessionCacheSize = value;
	}

	@Override
	public void setTTLSeconds(int ttl) {
		// The long multiplier keeps large values from overflowing int, for example 3,000,000
		// seconds.
		m_ttlMillis = ttl * 1000L;
	}

	@Override
	public void setMaxSessionsPerUser(int value) {
		m_maxUsrSessions = value;
	}
	
	@Override
	public int getWriteCacheFlushIntervalSecs() {
		return m_cahingTime;
	}

	@Override
	public void setWriteCacheFlushIntervalSecs(int value) {
		m_cahingTime = value;
	}

	@Override
	synchronized public void flushWriteCache() {
		IPersistentSessions ps = (IPersistentSessions) ApiStack.getApi().getIntfImplementor(IPersistentSessions.class);
		//write sessions on write cache
		for (Session s : getWriteCacheSessions())
			ps.saveSession(s);

		m_writeCacheKeys.clear();
	}

	public Collection<Session> getWriteCacheSessions()
	{
		// A live view over the write-cache keys, with each key resolved through the session cache;
		// a key with no cached session fails the not-null assertion.
		return new AbstractCollection<Session>(){

			@Override
			public Iterator<Session> iterator() {
				return new Iterator<Session>(){
					Iterator<String> inner = m_writeCacheKeys.iterator();

					@Override
					public boolean hasNext() {
						return inner.hasNext();
					}

					@Override
					public Session next() {
						String key = inner.next();
						Session res = m_sessions.get(key);
						ApiAlgs.assertNotNull(res, "Session key: "+key);
						return res;
					}

					@Override
					public void remove() {
						
					}
				};
			}

			@Override
			public int size() {
				return m_writeCacheKeys.size();
			}
		};
	}

	@Override
	public Collection<String> getWriteCacheKeys() {
		return m_writeCacheKeys;
	}

	@Override
	public int getWriteCacheSize() {
		return m_writeCacheKeys.size();
	}

	@Override
	public int getWriteCacheMaxSize() {
		return m_writeCacheMaxSize;
	}

	@Override
	public void setWriteCacheMaxSize(int value) {
		// The write cache may not be larger than the session cache; a bigger value is rejected,
		// with the value as the message.
		if (value > getSessionCacheSize())
			throw new RuntimeException(Integer.toString(value));
		m_writeCacheMaxSize = value;
	}

	@Override
	public void finit() {
		flushWriteCache();
	}

	@Override
	public List<String> getUserSessions(long userId) {
		IPersistentSessions ps = (IPersistentSessions) ApiStack.getApi().getIntfImplementor(IPersistentSessions.class);
		List<Session> sessions = ps.getUserSessions(userId);
		ArrayList<String> res = new ArrayList<String>();
		for (Session s : sessions)
			res.add(s.getSession());
		return res;
	}
}
