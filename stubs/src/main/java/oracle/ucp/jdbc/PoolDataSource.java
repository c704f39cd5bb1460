// Stand-in for the database's connection pool: the pool data source interface.
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;
import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {

  void setConnectionPoolName(String name) throws SQLException;

  void setConnectionFactoryClassName(String className) throws SQLException;

  void setMaxPoolSize(int size) throws SQLException;

  void setURL(String url) throws SQLException;

  void setUser(String user) throws SQLException;

  void setPassword(String password) throws SQLException;

  void setConnectionProperties(Properties props) throws SQLException;
}
