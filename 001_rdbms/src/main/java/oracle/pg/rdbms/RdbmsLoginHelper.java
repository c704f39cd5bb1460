package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;
import oracle.pgx.graphviz.driver.KerberosAuthentication;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and tears down per-login UCP pools and maps Oracle error codes to login messages.
 */
public class RdbmsLoginHelper {
  private static final Logger LOG = LoggerFactory.getLogger(RdbmsLoginHelper.class);

  private static final String MAX_POOL_SIZE =
      "graphviz.driver.rdbms.max_pool_size";
  /**
   * Kept as a string because configured values are parsed with Integer.parseInt; a non-numeric
   * value fails construction with NumberFormatException.
   */
  private static final String DEFAULT_POOL_SIZE = "10";
  private static final String CONNECTION_FACTORY_NAME =
      "oracle.jdbc.pool.OracleDataSource";

  /**
   * Makes JSON column values come back as InputStream from getObject by default.
   */
  private static final String JSON_GET_OBJECT_TYPE_CLASS =
      "java.io.InputStream";

  // Ora error codes.
  private static final int ORA_01017_INVALID_USERNAME_PASSWORD = 1017;
  private static final int ORA_28000_ACCOUNT_LOCKED = 28000;
  private static final int ORA_28001_EXPIRED_PASSWORD = 28001;
  private static final int ORA_12543_HOST_UNREACHABLE = 12543;
  private static final int ORA_12154_COULD_NOT_RESOLVE = 12154;
  private static final int ORA_12203_UNABLE_CONNECT = 12203;
  private static final int ORA_17002_DB_IO_EXCEPTION = 17002;
  private static final int ORA_12514_NO_LISTENER = 12514;
  private static final int ORA_12505_LISTENER_DOES_NOT_KNOW_SID = 12505;

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * One process-wide manager holds every pool, so pool names must be unique; each login uses a
   * random UUID.
   */
  private static final UniversalConnectionPoolManager UCPM;


  static {
    try {
      UCPM = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
    } catch (UniversalConnectionPoolException e) {
      throw new IllegalStateException(e);
    }
  }

  private final int maxPoolSize;
  private final boolean isKerberosAuthEnabled;

  public RdbmsLoginHelper(Map<String, Object> properties) {
    this.maxPoolSize =
        Integer.parseInt((String) properties.getOrDefault(MAX_POOL_SIZE, DEFAULT_POOL_SIZE));
    // The property is absent or not "true" means password authentication.
    this.isKerberosAuthEnabled = Boolean.parseBoolean((String)
        properties.get("graphviz.driver.auth.kerberos"));
  }

  /**
   * Retrieve a data source based on user credentials
   * @param jdbcUrl the database URL
   * @param username database username
   * @param password database password
   * @param properties properties that will be associated with the session
   * @return the data source
   */
  private DataSource getDataSourceFromUserCredentials(String jdbcUrl,
                                                      String username, String password,
                                                      Map<String, Object> properties) throws SQLException, UniversalConnectionPoolException {
    // The pool id is written into the caller's map so destroySession can later find and destroy
    // this pool.
    String poolName = UUID.randomUUID().toString();
    Properties connProps = new Properties();
    connProps.setProperty("oracle.jdbc.jsonDefaultGetObjectType",
        JSON_GET_OBJECT_TYPE_CLASS);
    properties.put(RdbmsDriver.CONNECTION_POOL_ID, poolName);
    PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
    pds.setConnectionPoolName(poolName);
    pds.setConnectionFactoryClassName(CONNECTION_FACTORY_NAME);
    pds.setMaxPoolSize(maxPoolSize);
    pds.setURL(jdbcUrl);
    pds.setUser(username);
    pds.setPassword(password);
    pds.setConnectionProperties(connProps);
    LOG.info("registering connection pool {} at UCP manager",
        poolName);
    // A pool must be created at the manager before startConnectionPool can be called with its
    // name; one that fails to start is destroyed again, so the manager keeps no failed pool.
    UCPM.createConnectionPool((UniversalConnectionPoolAdapter) pds);
    try {
      UCPM.startConnectionPool(poolName);
    } catch (UniversalConnectionPoolException e) {
      UCPM.destroyConnectionPool(poolName);
      throw e;
    }
    return pds;
  }

  /**
   * Retrieve a data source based on Kerberos password
   * @param okinitPath okinit command path
   * @param jdbcUrl the database URL
   * @param username database username
   * @param password database password
   * @param properties properties that will be associated with the session
   * @return the data source
   */
  private DataSource getDataSourceFromKerberos(String okinitPath,
                                               String jdbcUrl,
                                               String username, String password,
                                               Map<String, Object> properties) throws SQLException, UniversalConnectionPoolException {
    String poolName = UUID.randomUUID().toString();
    // The ticket path must already be in properties, which connect stores; call connect first.
    properties.put(RdbmsDriver.CONNECTION_POOL_ID, poolName);
    String kerberosTicketPath = (String) properties.get(
        RdbmsDriver.KERBEROS_TICKET_PATH);
    Properties connProps = new Properties();
    connProps.setProperty("oracle.net.authentication_services",
        "( KERBEROS5 )");
    connProps.setProperty("oracle.net.kerberos5_mutual_authentication",
        "true");
    connProps.setProperty("oracle.net.kerberos5_cc_name",
        kerberosTicketPath);
    connProps.setProperty("oracle.jdbc.jsonDefaultGetObjectType",
        JSON_GET_OBJECT_TYPE_CLASS);

    PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
    pds.setConnectionPoolName(poolName);
    pds.setConnectionFactoryClassName(CONNECTION_FACTORY_NAME);
    pds.setMaxPoolSize(maxPoolSize);
    pds.setURL(jdbcUrl);
    pds.setConnectionProperties(connProps);
    LOG.info("registering connection pool {} at UCP manager",
        poolName);
    UCPM.createConnectionPool((UniversalConnectionPoolAdapter) pds);
    try {
      UCPM.startConnectionPool(poolName);
    } catch (UniversalConnectionPoolException e) {
      UCPM.destroyConnectionPool(poolName);
      throw e;
    }
    return pds;
  }

  /**
   * Retrieve connection using the given username and password
   * @param jdbcUrl the database URL
   * @param username database username
   * @param password database password
   * @param properties properties
   * @return the JDBC connection
   */
  public Connection connect(String jdbcUrl, String username, String password, Map<String, Object> properties)
          throws SQLException {
    // Rejects null or "" for any of the three before any network or Kerberos work.
    if (StringUtils.isAnyEmpty(jdbcUrl, username, password)) {
      throw new IllegalArgumentException(
              "The username, password or the JDBC URL is empty, please verify.");
    }

    LOG.info("connecting using JDBC URL {}", jdbcUrl);
    Properties props = new Properties();
    if (isKerberosAuthEnabled) {
      // Each login gets its own ticket cache file, stored in properties so the pool and later
      // removal use the same path.
      String kerberosTicketPath = KerberosAuthentication.getUniqueFileName(properties);
      properties.put(RdbmsDriver.KERBEROS_TICKET_PATH, kerberosTicketPath);
      // The ticket is obtained before the connection is opened, since the JDBC connection reads
      // its credentials from this cache.
      KerberosAuthentication.getKerberosTicket(properties, kerberosTicketPath, username, password);
      props.setProperty("oracle.net.authentication_services",
              "( KERBEROS5 )");
      props.setProperty("oracle.net.kerberos5_mutual_authentication",
              "true");
      props.setProperty("oracle.net.kerberos5_cc_name",
              kerberosTicketPath);
    } else {
      props.setProperty("user", username);
      props.setProperty("password", password);
    }

    return DriverManager.getConnection(jdbcUrl, props);
  }

  /**
   * Retrieve a data source based on properties
   * @param jdbcUrl the database URL
   * @param username database username
   * @param password database password
   * @param properties properties that will be associated with the session
   * @return the data source
   */
  public DataSource createDataSource(String jdbcUrl, String username, String password, Map<String, Object> properties)
          throws SQLException, UniversalConnectionPoolException {
    if (isKerberosAuthEnabled) {
      String okinitPath = (String) properties.get(
            "graphviz.driver.auth.kerberos.okinit-location");

      return getDataSourceFromKerberos(okinitPath, jdbcUrl, username, password, properties);
    } else {
      return getDataSourceFromUserCredentials(jdbcUrl, username, password, properties);
    }
  }

  /**
   * Destroy the connection pool of the session and delete its Kerberos ticket, if any
   * @param properties properties
   */
  public void removeExistingConnectionPool(Map<String, Object> properties) {
    // A missing pool id reaches destroyConnectionPool as null; the ticket file is deleted before
    // the pool is destroyed.
    String poolName = null;
    try {
      poolName = (String) properties.get(RdbmsDriver.CONNECTION_POOL_ID);
      LOG.info("destroying connection pool {}", poolName);
      if (isKerberosAuthEnabled) {
        String ticketPath = (String) properties.get(RdbmsDriver.KERBEROS_TICKET_PATH);
        if (ticketPath != null) {
          KerberosAuthentication.deleteKerberosTicket(ticketPath);
        }
      }
      UCPM.destroyConnectionPool(poolName);
    } catch (UniversalConnectionPoolException e) {
      // Rethrown unchecked, so a failed destroy propagates out of destroySession.
      throw new RuntimeException("failed to destroy connection pool", e);
    }
  }

  /**
   * manage sql exceptions
   * @param errorCode Oracle error code
   * @return Login error message
   */
  public String manageSqlException(int errorCode) {

    // Map the error code to a login error message
    switch (errorCode) {
      case ORA_01017_INVALID_USERNAME_PASSWORD:
        return "Invalid username/password";
      case ORA_28000_ACCOUNT_LOCKED:
        return "The account is locked";
      case ORA_28001_EXPIRED_PASSWORD:
        return "Password has expired";
      case ORA_12543_HOST_UNREACHABLE:
      case ORA_12154_COULD_NOT_RESOLVE:
      case ORA_12203_UNABLE_CONNECT:
      case ORA_17002_DB_IO_EXCEPTION:
      case ORA_12514_NO_LISTENER:
      case ORA_12505_LISTENER_DOES_NOT_KNOW_SID:
        return "Could not connect to database";
      default:
        return "Authentication failed due to a database"
                + " error. This is most likely a server configuration problem."
                + " Please consult with the server administrator";
    }
  }
}
