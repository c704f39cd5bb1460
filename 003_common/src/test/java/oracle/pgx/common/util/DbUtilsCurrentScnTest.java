/*
 * Reads the current SCN before and after a table is created and a row inserted, expecting it to be
 * positive and to grow, then expects a SQLException once the connection is closed.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleDriver;
import org.junit.jupiter.api.Test;

/** The current SCN read through the database driver (the stand-in over H2). */
class DbUtilsCurrentScnTest {

  @Test
  void currentScnGrowsWithChangesAndLastFailureIsThrown() throws SQLException {
    Properties login = new Properties();
    login.setProperty("user", "scn_user");
    login.setProperty("password", "pw");
    Connection conn = new OracleDriver().connect("jdbc:oracle:thin:@//localhost:1521/SCNDB", login);
    try (Statement st = conn.createStatement()) {
      long before = DbUtils.getCurrentScn(conn);
      st.execute("CREATE TABLE SCN_T (A NUMBER)");
      st.execute("INSERT INTO SCN_T VALUES (1)");
      assertTrue(before > 0);
      assertTrue(DbUtils.getCurrentScn(conn) > before);
    } finally {
      conn.close();
    }
    // The connection was closed in the finally block, so the SCN query must now fail and its
    // SQLException reach the caller.
    assertThrows(SQLException.class, () -> DbUtils.getCurrentScn(conn));
  }
}
