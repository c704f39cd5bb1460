/*
 * Checks that SQL property graph support is denied for a database whose major version is below 23,
 * with the check method throwing the matching message, and that a metadata failure on a closed
 * connection becomes IllegalStateException.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class PgSqlPreconditionsTest {

  @Test
  void refusesDatabaseBeforeVersion23() throws SQLException {
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
      // Confirms the database really reports a major version under 23, so the refusal comes from
      // the version rule.
      assertTrue(conn.getMetaData().getDatabaseMajorVersion() < 23);
      assertFalse(PgSqlPreconditions.isSqlPropertyGraphSupported(conn));
      UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
          () -> PgSqlPreconditions.checkSqlPropertyGraphSupport(conn));
      assertEquals(ErrorMessages.getMessage("PG_SQL_LOADING_NOT_SUPPORTED"), e.getMessage());
    }
  }

  @Test
  void metadataFailureIsIllegalState() throws SQLException {
    Connection closed = DriverManager.getConnection("jdbc:h2:mem:");
    closed.close();
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> PgSqlPreconditions.checkSqlPropertyGraphSupport(closed));
    assertTrue(e.getMessage().startsWith("cannot determine"), e.getMessage());
  }
}
