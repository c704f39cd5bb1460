// Stand-in for the database's connection pool: the manager of named pools.
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager {

  void createConnectionPool(UniversalConnectionPoolAdapter pool) throws UniversalConnectionPoolException;

  void startConnectionPool(String poolName) throws UniversalConnectionPoolException;

  void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException;
}
