/*
 * Compares the database major version from the connection metadata with a minimum of 23;
 * checkSqlPropertyGraphSupport calls isSqlPropertyGraphSupported and turns a false result into
 * UnsupportedOperationException.
 */
package oracle.pgx.common.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class PgSqlPreconditions {

  private static final int PG_SQL_MINIMUM_MAJOR_VERSION = 23;

  public static boolean isSqlPropertyGraphSupported(Connection connection) {
    try {
      DatabaseMetaData metaData = connection.getMetaData();
      int oracleMajorVersion = metaData.getDatabaseMajorVersion();
      // For example, major version 21 gives false and 23 gives true.
      return oracleMajorVersion >= PG_SQL_MINIMUM_MAJOR_VERSION;
    } catch (SQLException e) {
      // A failure to read the metadata is raised as IllegalStateException rather than returning
      // false.
      throw new IllegalStateException(ErrorMessages.getMessage("FAILED_TO_DETERMINE_DB_COMPATIBLE_VERSION", e));
    }
  }

  public static void checkSqlPropertyGraphSupport(Connection connection) {
    if (!isSqlPropertyGraphSupported(connection)) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("PG_SQL_LOADING_NOT_SUPPORTED"));
    }
  }
}
