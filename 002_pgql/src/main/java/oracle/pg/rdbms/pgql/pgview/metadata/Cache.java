package oracle.pg.rdbms.pgql.pgview.metadata;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * A class that represents a cache for elements whose `value` is unmodifiable.
 * <p>
 * Make sure the provided `keyComponents` uniquely identify a cache value.
 * <p>
 * E.g., combining graph name and column name in
 * TableToColumnProperties maps, to retrieve the properties of a
 * column with specific name in a graph we need to know the graph name
 *
 */
public abstract class Cache<V>{
  /**
   * Default upper bound on entries; setMaxCapacity can change it per cache.
   */
  private final static int MAX_CAPACITY = 1000; // max capacity of the cache map
  private final LinkedHashMap<CacheKey, Pair<V, LocalDateTime>> cache; // the map that represents the cache
  private boolean isEnabled = true;
  private int maxCapacity = MAX_CAPACITY;

  public Cache() {
    // The map keeps insertion order, so once size exceeds maxCapacity after a put, the oldest
    // inserted entry is evicted first. Lowering maxCapacity only takes effect on the next put.
    cache = new LinkedHashMap<CacheKey, Pair<V, LocalDateTime>>(MAX_CAPACITY) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxCapacity;
      }
    };
  }

  /**
   * Returns the cached `value` that corresponds to the given parameters. If
   * no `value` corresponds to the given parameters, computes the `value` and
   * adds it to the cache.
   *
   * @param keyComponents parameters that uniquely identify a `value`.
   * @param pgqlConn {@link PgqlConnection}
   * @param syncCache whether to synchronize the cache to the database or not.
   * @return cached `value`, or new `value`
   */
  public Pair<V, LocalDateTime> get(PgqlConnection pgqlConn, boolean syncCache, String... keyComponents) {
    CacheKey key = new CacheKey(keyComponents);
    // Callers must pass at least two key components; the second is read as the graph name, and
    // fewer components throw ArrayIndexOutOfBoundsException.
    String graphName = keyComponents[1];
    synchronized(cache) {
      // A cached entry is returned only if sync is off, if it is the PROPERTY_GRAPH_METADATA entry
      // (which is never checked against refresh times), or if MetadataRefreshTimes reports the
      // graph as refreshed. Otherwise the value is rebuilt and replaces the old entry.
      if (isEnabled && cache.containsKey(key)
          && (!syncCache || graphName.equals("PROPERTY_GRAPH_METADATA")
              || MetadataRefreshTimes.isRefreshed(pgqlConn, keyComponents[0], keyComponents[1])) )
        return cache.get(key);
      else {
        // Building happens inside the lock, so concurrent lookups on this cache wait for the
        // database work to finish.
        Pair<V, LocalDateTime> value = buildValue(pgqlConn, keyComponents);
        // A null value is never stored, so a lookup that built nothing is retried on the next
        // call.
        if (isEnabled && value != null)
          cache.put(key, value);
        return value;
      }
    }
  }

  /**
   * Adds a record to the cache whose `value` corresponds to the given parameters.
   *
   * @param keyComponents parameters that uniquely identify a `value`.
   * @param value value corresponding to the supplied <code>keyComponents</code>
   */
  public void cacheValue(String[] keyComponents, V value) {
    CacheKey key = new CacheKey(keyComponents);

    synchronized(cache){
      // The stored timestamp is the insert time, not the metadata's own modification time.
      if(isEnabled)
        cache.put(key,new Pair<>(value,LocalDateTime.now()));
    }
  }

  /**
   * Removes the record from the cache, if it is there, whose `value`
   * corresponds to the given parameters.
   *
   * @param keyComponents parameters that uniquely identify a `value`.
   */
  public void removeEntry(String... keyComponents) {
    CacheKey key = new CacheKey(keyComponents);
    synchronized(cache) {
      cache.remove(key);
    }
  }

  /**
   * Returns true if this cache contains a record for the specified key.
   *
   * @param keyComponents parameters that uniquely identify a `value`.
   * @return true if this cache contains a record for the specified key.
   */
  public boolean containsKey(String... keyComponents) {
    CacheKey key = new CacheKey(keyComponents);
    synchronized(cache) {
      // A disabled cache reports no entries even though the map still holds them; enabling it
      // again makes those entries visible.
      if (isEnabled)
        return cache.containsKey(key);
      return false;
    }
  }

  /**
   * Sets the maximum capacity of the cache.
   *
   * @param maxCapacity the maximum allowed capacity of the cache.
   */
  public void setMaxCapacity(int maxCapacity) {
    if (maxCapacity < 1) {
      throw new PgqlToSqlException("Max capacity should be a positive number");
    }
    synchronized (cache) {
      this.maxCapacity = maxCapacity;
    }
  }

  /**
   * Removes all mappings from this cache.
   *
   */
  public void clear() {
    synchronized (cache) {
      cache.clear();
    }
  }

  /**
   * Enables the cache.
   *
   */
  public void enable() {
    // isEnabled is written outside the lock and is not volatile, so other threads may not see the
    // change right away.
    isEnabled = true;
  }

  /**
   * Disables the cache.
   *
   */
  public void disable() {
    isEnabled = false;
  }

  /**
   * Returns the `value` that corresponds to the given parameters,
   * by computing it from metadata stored in the database.
   *
   * @param valueParameters parameters for building a `value`
   * @return new `value`
   */
  Pair<V, LocalDateTime> buildValue(PgqlConnection pgqlConn, String... valueParameters) { return null; }

  /**
   * Specifies the format of the keys for the {@link Cache}
   * <p>
   *   <code>keyComponents</code> parameter is an array holding various cache keys defining a key.
   *   By passing several components to the cache key, we are able to use the cache for different
   *   values (i.e., not a single value). For example, all graph metadata are stored in the cache
   *   as a single value (hence only one <code>keyComponent</code>, the user name of the currently
   *   open DB connection). To get the property names of a specific table we need to give 2
   *   <code>keyComponent</code>s; user name of the currently open connection and the table name.
   *   Hence the cache key element list length may vary. As the getter, equals, and hashCode
   *   methods of this class use this parameter without assuming a key-length, this design flexibility
   *   provides value for the cache class.
   * </p>
   */
  static class CacheKey {
    /**
     * The array is stored as passed, not copied, so changing it after use breaks lookups because
     * the hash depends on its contents.
     */
    String[] keyComponents; // to be able to create a key out of several fields

    /**
     * Constructs a new CacheKey instance.
     *
     * @param keyComponents constituents of a key
     */
    public CacheKey(String... keyComponents){
      this.keyComponents = keyComponents;
    }

    @Override
    public String toString() {
      return "CacheKey{" +
          "keyComponents=" + Arrays.toString(keyComponents) +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if(o == null)
        return false;
      if (!(o instanceof CacheKey))
        return false;
      CacheKey that = (CacheKey) o;
      if(keyComponents == null) {
        if(that.keyComponents == null)
          return true;
        return false;
      }
      if(that.keyComponents == null)
        return false;
      if(keyComponents.length != that.keyComponents.length)
        return false;
      for(int i=0; i<keyComponents.length; i++) {
        if(!Objects.equals(keyComponents[i], that.keyComponents[i]))
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Casting to Object[] makes each component hash separately, which matches the element-wise
      // equals.
      return Objects.hash((Object[]) keyComponents);
    }
  }

}
