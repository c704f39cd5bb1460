// Stand-in for the database's connection pool: what the pool manager needs of a pool data source.
package oracle.ucp;

public interface UniversalConnectionPoolAdapter {

  String getConnectionPoolName();

  /** Lets connections be handed out. */
  void startPool() throws UniversalConnectionPoolException;

  /** Closes every connection of the pool; no further connections are handed out. */
  void destroyPool() throws UniversalConnectionPoolException;
}
