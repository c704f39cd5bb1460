package oracle.pgx.common.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DbUtils {

  private static final Logger LOG = LoggerFactory.getLogger(DbUtils.class);
  private static final int MAX_NUM_DB_CONNECTION_RETRY = 3;
  private static final int DB_CONNECTION_RETRY_TIME_OFF_SEC = 2;
  private static final int DB_CONNECTION_RETRY_BACKOFF_FACTOR = 2;

  private DbUtils() {}

  /**
   * Attempt to return a database connection with retries on exceptions representing a recoverable network issue.
   * The wait between retries doubles after each failed attempt.
   *
   * @param dataSource The data source that wraps the call to getConnection()
   * @return A Connection object
   */
  public static Connection getConnectionWithRetry(DataSource dataSource) throws SQLException {
    int dbConnectionRetryTimeSec = DB_CONNECTION_RETRY_TIME_OFF_SEC;
    Connection connection = null;
    int numRetries = 0;
    boolean connected = false;
    // Only SQLRecoverableException is retried; any other SQLException from getConnection
    // propagates on the first attempt. With 3 tries the waits are 2 s then 4 s, so a caller can
    // block about 6 s before the third failure is rethrown.
    while (!connected) {
      try {
        connection = dataSource.getConnection();
        connected = true;
      } catch (SQLRecoverableException e) {
        numRetries++;
        if (numRetries >= MAX_NUM_DB_CONNECTION_RETRY) {
          LOG.error("Aborting making a DB connection after {} tries", numRetries);
          throw e;
        }
        LOG.warn("There was a recoverable network issue while making a DB connection. will retry " +
                "after {} seconds ({}/{})", dbConnectionRetryTimeSec, numRetries, MAX_NUM_DB_CONNECTION_RETRY);
        LOG.warn(e.toString());
        // An interrupt ends the retries: it is restored on the thread and the last failure is rethrown.
        try {
          Thread.sleep(TimeUnit.SECONDS.toMillis(dbConnectionRetryTimeSec));
          // Doubling happens only after a completed sleep: 2 s, 4 s, 8 s for successive retries.
          dbConnectionRetryTimeSec *= DB_CONNECTION_RETRY_BACKOFF_FACTOR;
        } catch (InterruptedException ie) {
          LOG.debug(ie.getMessage(), ie);
          LOG.warn("The thread has been interrupted while retrying");
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
    return connection;
  }

  /**
   * Checks if a table exists in the database.
   *
   * @param connection Connection used to look up table.
   * @param schemaOrUsername Schema, if the database supports schemas, or (Oracle) user name. If null, uses schema from connection.
   * @param tableName Table name to check for.
   * @param tableColumnSchema Column name that contains the schema in the database.
   * @return True if table exists, false otherwise.
   * @throws SQLException If the table information could not be retrieved from the connection.
   */
  public static boolean checkIfTableExists(
      Connection connection, String schemaOrUsername, String tableName, String tableColumnSchema) throws SQLException {

    DatabaseMetaData meta = connection.getMetaData();

    if(schemaOrUsername == null) {
      schemaOrUsername = connection.getSchema();
      if(schemaOrUsername == null) {
        LOG.warn("Could not retrieve schema from connection, unable to verify if table exists");
        return false;
      }
    }

    // Metadata lookups use the upper-cased name, so a mixed-case quoted schema will not match.
    schemaOrUsername = schemaOrUsername.toUpperCase();

    // tableName goes in as a metadata pattern, so '_' and '%' in it act as wildcards; the schema
    // column check below narrows rows to an exact schema match only.
    try (ResultSet res = meta.getTables(null, schemaOrUsername, tableName, new String[] {"TABLE", "VIEW"})) {
      while (res.next()) {
        if (schemaOrUsername.equals(res.getString(tableColumnSchema))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tries three queries in turn and returns the first that succeeds; only the last failure is
   * thrown, the earlier two are logged at debug level.
   */
  public static long getCurrentScn(Connection rdbmsConn) throws SQLException {
    String getCurrentScnSql = "select dbms_flashback.get_system_change_number AS current_scn from sys.dual";
    try {
      return tryGetCurrentScn(getCurrentScnSql, rdbmsConn);
    } catch (SQLException e) {
      LOG.debug("Get SCN from DBMS_FLASHBACK alternative failed", e);
      getCurrentScnSql = "SELECT current_scn FROM v$database";
      try {
        return tryGetCurrentScn(getCurrentScnSql, rdbmsConn);
      } catch (SQLException ex) {
        LOG.debug("Get SCN from V$DATABASE alternative failed", ex);
        // This fallback maps the current time to an SCN and so gives an approximate value rather
        // than the exact current change number.
        getCurrentScnSql = "select timestamp_to_scn(sysdate) from sys.dual";
        return tryGetCurrentScn(getCurrentScnSql, rdbmsConn);
      }
    }
  }

  private static long tryGetCurrentScn(String sql, Connection rdbmsConn) throws SQLException {
    long scn = -1;
    try (PreparedStatement statement = rdbmsConn.prepareStatement(sql);
         ResultSet resultSet = statement.executeQuery()) {
      // The result of next() is not checked, so an empty result set surfaces as an SQLException
      // from getLong rather than as the -1 default.
      resultSet.next();
      scn = resultSet.getLong(1);
    }
    return scn;
  }
}
