/*
 * Keeps a static, process-wide pool of proxy connections grouped by database id; each entry
 * records when it was created and last handed out, and whether it is free. getFreeConnection hands
 * out a free entry that is young enough and still valid, closes and drops stale ones, and
 * otherwise opens a new connection through DsProxyDriver unless too many entries are busy.
 * releasePooledConnection only marks an entry free again, and purgePool closes and removes every
 * free entry. All three work on the same map under one ReentrantLock.
 */
package de.ixvinix.dsproxy;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DsProxyConnectionPool {

    private static final Logger LOGGER = Logger.getLogger(DsProxyDriver.class.getPackage().getName());

    /**
     * Limits come from system properties named after the package, for example the package name
     * plus ".pool.maxOpenConnections". They are read once, when the class loads.
     */
    private static final int MAX_POOL_DEPTH = Integer.getInteger(DsProxyDriver.class.getPackage().getName() + ".pool.maxOpenConnections", 30);  
    private static final int MAX_CONNECTION_AGE = Integer.getInteger(DsProxyDriver.class.getPackage().getName() + ".pool.maxConnectionAgeInMinutes", 60);
    /**
     * -1 means wait for the lock without limit. Any other value is a tryLock timeout in
     * milliseconds; 0 or a negative value other than -1 makes tryLock return at once without
     * waiting.
     */
    private static final int AQUIRE_CONNECTION_TIMEOUT = Integer.getInteger(DsProxyDriver.class.getPackage().getName() + ".pool.maxWaitForConnectionInMillis", -1);

    /**
     * Entries use identity equality, so each set holds each entry object once. The fields are read
     * and written only while the pool lock is held.
     */
    private static class PooledConnection {
        public long createdAt;
        public long openedAt;
        public DsProxyConnection con;
        public boolean isFree;
    }
    /**
     * A plain HashMap and HashSets, which are not thread-safe; every access below happens under
     * the lock.
     */
    private static Map<Long, Set<PooledConnection>> pool = new HashMap<>();
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * A timed-out or interrupted wait becomes an SQLException with SQL state 08000. When no
     * exception is thrown, the caller holds the lock.
     */
    private static void doLock() throws SQLException {
        boolean lockAquired = true;
        try {
            if (AQUIRE_CONNECTION_TIMEOUT == -1) {
                lock.lock();
            } else {
                if (!lock.tryLock(AQUIRE_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    lockAquired = false;
                }
            }
        } catch (InterruptedException e) {
            lockAquired = false;
        }
        if (!lockAquired) {
            throw new SQLException("No available Connections in Pool", "08000");
        }
    }

    public static DsProxyConnection getFreeConnection(Long databaseId) throws SQLException {
        doLock();
        try {
            Set<PooledConnection> dbPool = pool.get(databaseId);
            if (dbPool != null) {
                Iterator<PooledConnection> iter = dbPool.iterator();
                // Counts only the busy entries seen before a usable free one is returned. Free
                // entries that are closed for age or validity are not counted.
                int poolDepth = 0;
                while (iter.hasNext()) {
                    PooledConnection pc = iter.next();
                    if (pc.isFree) {
                        pc.isFree = false;
                        pc.openedAt = System.currentTimeMillis();
                        // Age is checked before isValid, so a stale entry skips the validity round
                        // trip. With the default 60 minutes, the limit is 60*60*1000 = 3,600,000
                        // ms, which fits in an int.
                        if (pc.openedAt - pc.createdAt < MAX_CONNECTION_AGE * 60 * 1000  // min -> ms
                            && pc.con.isValid(2)  // s
                            ) {
                            pc.con.setConnectionNumber();
                            return pc.con;
                        }
                        // The entry is already marked busy, so nobody else can take it while it is
                        // closed.
                        try {
                            pc.con.forceClose();
                        } catch (SQLException e) {
                            LOGGER.log(Level.SEVERE, "Error during closing conenction", e);
                        }
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while the set is being iterated.
                        iter.remove();
                    } else {
                        poolDepth++;
                    }
                }
                // With the default limit of 30, a request that finds 30 busy connections fails.
                if (poolDepth >= MAX_POOL_DEPTH) {
                    throw new SQLException("Connection pool depth exceeded", "08000");
                }
            } else {
                dbPool = new HashSet<>();
                pool.put(databaseId, dbPool);
            }

            // A new entry starts busy, with createdAt equal to openedAt. The connection is opened
            // while the lock is held, so other callers wait for the whole connect.
            PooledConnection pc = new PooledConnection();
            pc.createdAt = System.currentTimeMillis();
            pc.openedAt = pc.createdAt;
            pc.isFree = false;
            pc.con = DsProxyDriver.createConnection(databaseId.longValue());
            pc.con.setIsPooled(true);
            dbPool.add(pc);

            return pc.con;
        } finally {
            // doLock either took the lock or threw before the try block, so this check only guards
            // against unlocking a lock the thread does not own.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Matches by reference across all databases; a connection that is not in the pool is ignored.
     * Null returns before taking the lock. openedAt is left unchanged.
     */
    public static void releasePooledConnection(DsProxyConnection con) throws SQLException {
        if (con == null) {
            return;
        }
        doLock();
        try {
        	for (Set<PooledConnection> dbPool : pool.values()) {
        		for (PooledConnection pc : dbPool) {
        			if (pc.con == con) {
                        pc.isFree = true;
                    }
        		}
        	}
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
    
    /**
     * Uses lock() directly, so it waits however long it takes, ignoring the configured timeout.
     * Returns the number of busy entries left. Sets emptied by the purge stay in the map.
     */
    public static int purgePool() throws SQLException {
    	lock.lock();
    	int remaining = 0;
        try {
            for (Set<PooledConnection> dbPool : pool.values()) {
                Iterator<PooledConnection> iter = dbPool.iterator();
                while (iter.hasNext()) {
                	PooledConnection pc = iter.next();
                	if (pc.isFree) {
                        try {
                            pc.con.forceClose();
                        } catch (SQLException e) {
                            LOGGER.log(Level.SEVERE, "Error during closing conenction", e);
                        }
                        iter.remove();
                	} else {
                		remaining++;
                	}
                }
            }
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    	return remaining;
    }
    
}
