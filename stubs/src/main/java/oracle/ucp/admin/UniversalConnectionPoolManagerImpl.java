// Stand-in for the database's connection pool: the one process-wide manager of named pools.
package oracle.ucp.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

  private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

  private final Map<String, UniversalConnectionPoolAdapter> pools = new ConcurrentHashMap<>();

  public static UniversalConnectionPoolManager getUniversalConnectionPoolManager()
      throws UniversalConnectionPoolException {
    return INSTANCE;
  }

  @Override
  public void createConnectionPool(UniversalConnectionPoolAdapter pool) throws UniversalConnectionPoolException {
    String name = pool.getConnectionPoolName();
    if (name == null || pools.putIfAbsent(name, pool) != null) {
      throw new UniversalConnectionPoolException("Invalid or duplicate pool name: " + name, 0, null);
    }
  }

  @Override
  public void startConnectionPool(String poolName) throws UniversalConnectionPoolException {
    pool(poolName).startPool();
  }

  @Override
  public void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException {
    pool(poolName).destroyPool();
    pools.remove(poolName);
  }

  private UniversalConnectionPoolAdapter pool(String poolName) throws UniversalConnectionPoolException {
    UniversalConnectionPoolAdapter pool = poolName == null ? null : pools.get(poolName);
    if (pool == null) {
      throw new UniversalConnectionPoolException("Unknown connection pool: " + poolName, 0, null);
    }
    return pool;
  }
}
