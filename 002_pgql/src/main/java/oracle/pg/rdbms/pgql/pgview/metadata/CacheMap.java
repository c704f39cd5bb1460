package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.pg.rdbms.pgql.PgqlToSqlException;

/**
 * A class that represents a DB user specific map of caches.
 * Main purpose of the class is to create a single class for all cache map implementations, and to abstract
 * some repetitive logic of the map caches.
 *
 * @param <T> cache type for the cache map
 * @param <V> parameterized value type for the cache
 */
public abstract class CacheMap<T extends Cache<V>, V> {

  /**
   * Caches are keyed by (JDBC URL, DB user), so each user on each database gets its own cache. The
   * plain HashMap is not synchronized.
   */
  Map<Cache.CacheKey, T> userCaches;

  public CacheMap(){
    userCaches = new HashMap<>();
  }

  /**
   * Returns the JDBC URL of the connection.
   *
   * @param conn {@link Connection}
   * @return the JDBC URL of the connection
   */
  protected static String getConnectionURL(Connection conn) {
    try {
      return conn.getMetaData().getURL();
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Returns the user name of the current DB connection
   *
   * @param conn {@link Connection}
   * @return DB user name
   */
  protected static String getConnectionUser(Connection conn) {
    try {
      return conn.getMetaData().getUserName();
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Generates a key by the passed connection object.
   *
   * @param conn {@link Connection}
   * @return a key based on the connection
   */
  private Cache.CacheKey getKey(Connection conn) {
    // If either the URL or the user is null, the key is null and all such connections share one
    // cache stored under the null key.
    String url = getConnectionURL(conn);
    if(url == null)
      return null;
    String user = getConnectionUser(conn);
    if(user == null)
      return null;
    return new Cache.CacheKey(url, user);
  }

  /**
   * Return the url part of the key
   * @param key cache key
   * @return url part of the cache key
   */
  protected String getURL(Cache.CacheKey key){
    // Only valid for keys built by getKey, whose first component is the URL.
    return key.keyComponents[0];
  }

  /**
   * Returns user cache out of the cache map given particular user
   *
   * @param conn {@link Connection}
   * @return user cache
   */
  protected synchronized T getUserCache(Connection conn){
    // get the cache key of the current connection
    Cache.CacheKey key = getKey(conn);

    // if the user cache associated to the key does not exist then create
    if (!userCaches.containsKey(key)) {
      userCaches.put(key, buildUserCache());
    }

    return userCaches.get(key);
  }

  /**
   * Returns a new empty instance of the current user's cache
   *
   * @return a new empty instance of the current user's cache
   */
  protected abstract T buildUserCache();

  /**
   * Returns true if this cache contains a record for the specified key.
   *
   * @param conn {@link Connection}
   * @param keyComponents parameters that uniquely identify a `value` from a user's cache.
   * @return true if this user's cache contains a record for the specified key.
   */
  public boolean containsKey(Connection conn, String... keyComponents) {
    Cache<V> userCache = getUserCache(conn);
    return userCache.containsKey(keyComponents);
  }

  /**
   * Removes all mappings from the cache corresponding to the calling user's connection.
   *
   * @param conn {@link Connection}
   */
  public void clear(Connection conn) {
    getUserCache(conn).clear();
  }

  /**
   * Disables the current cache corresponding to the calling user's connection.
   *
   * @param conn {@link Connection}
   */
  public void disable(Connection conn) {
    getUserCache(conn).disable();
  }

  /**
   * Enables the current cache corresponding to the calling user's connection.
   *
   * @param conn {@link Connection}
   */
  public void enable(Connection conn) {
    getUserCache(conn).enable();
  }

  /**
   * Sets the maximum capacity of the cache corresponding to the calling user's connection.
   *
   * @param conn {@link Connection}
   * @param maxCapacity the maximum allowed capacity of the cache.
   */
  public void setMaxCapacity(Connection conn, int maxCapacity) {
    getUserCache(conn).setMaxCapacity(maxCapacity);
  }

}
