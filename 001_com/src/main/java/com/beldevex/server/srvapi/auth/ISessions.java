package com.beldevex.server.srvapi.auth;

import com.beldevex.server.srvapi.IModeRunning;
import com.beldevex.server.srvapi.auth.EAuth.ESessionIsOfAnotherUser;
import com.beldevex.server.srvapi.auth.EAuth.ESessionNotFound;
import com.beldevex.server.srvapi.auth.EAuth.ESessionObsolete;

import java.util.Collection;
import java.util.List;

/**
 * Sessions data and management for one server instance 
 *
 */
public interface ISessions extends IModeRunning{

	public static final int DEFAULT_SESSION_CACHE_SIZE = 5000; //cache size (max amount of stored items in cache)
	/**
	 * 3600*24*7 = 604800 seconds, one week of idle time before a session counts as expired.
	 */
	public static final int DEFAULT_TTL_IN_SECONDS = 3600*24*7;
	public static final int DEFAULT_MAX_SESSIONS_PER_USER = 20;
	/**
	 * 300 seconds is 5 minutes.
	 */
	public static final int DEFAULT_SESSION_CACHING_TIME_SECONDS = 300; //5 minutes

	/**
	 * Separate from DEFAULT_SESSION_CACHE_SIZE: 40 keys queued for write-out versus up to 5000
	 * sessions held in memory.
	 */
	public static final int DEFAULT_WRITE_CACHE_SIZE = 40; //sessionId keys for last used sessions (for storing in permanent storage)

	/**
	 * Session cache size (max amount of stored items in cache)
	 */
	public int getSessionCacheSize();	
	/**
	 * Bounds the number of sessions kept in memory, not the number stored permanently.
	 */
	public void setSessionCacheSize(int size);

	/**
	 * Time to live for sessions - period when session is valid after last succesful access to it
	 * @param ttlTimeSecs
	 */
	public void setTTLSeconds(int ttlTimeSecs); //number of seconds after which session expired

	/**
	 * if user has too many sessions we drop some of his session data from the cache
	 * to fit limit
	 * @param maxSessionsPerUser
	 */
	public void setMaxSessionsPerUser(int maxSessionsPerUser);	

	/**
	 * Create new session for user and return it's ID
	 * @param userId
	 * @return
	 */
	public String createNewSession(long userId);


	/**
	 * Get user associated with session
	 * @param sessionId
	 * @return userId
	 * @throws ESessionNotFound
	 * @throws ESessionObsolete
	 */
	public long getSessionUser(String sessionId) throws ESessionNotFound, ESessionObsolete;

	public int getMaxSessionsPerUser();

	public int getTTLSeconds();

	/**
	 * Number of sessions currently held for userId.
	 */
	public int getNumOfSessionsForUser(long userId);

	/**
	 * Remove session with id sessionId
	 * @param sessionId
	 * @param userId
	 * @throws ESessionIsOfAnotherUser
	 */
	public void destroySession(long userId, String sessionId) throws ESessionIsOfAnotherUser;

	/**
	 * Flush sessions write cache interval in seconds (-1: if do not use timer-driven flush,
	 * for example if writefileToDb used instead
	 * @return
	 */
	public int getWriteCacheFlushIntervalSecs();


	/**
	 * Pass -1 to turn off timer-driven flushing, as the getter describes.
	 */
	public void setWriteCacheFlushIntervalSecs(int sessionsWriteCacheFlushIntervalSecs);	

	/**
	 * How much most recently used sessions is remembered for delayed write out to permanent storage
	 * @return
	 */
	public int getWriteCacheMaxSize();


	/**
	 * Upper bound for getWriteCacheSize, the count of queued session keys.
	 */
	public void setWriteCacheMaxSize(int sessionsWriteCacheMaxSize);

	/**
	 * Sessions write cache size
	 * @return amount of session keys in write out queue
	 */
	public int getWriteCacheSize();

	/**
	 * Get keys from cache (for selective dump for example) 
	 */
	public Collection<String> getWriteCacheKeys();

	/**
	 * Flush write cache now 
	 */
	public void flushWriteCache();

	/**
	 * Return sessions of user
	 * @param userId
	 * @return
	 */
	public List<String> getUserSessions(long userId);
}
