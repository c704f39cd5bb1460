/*
 * Tests connection retry and table lookup against an H2 in-memory database reached through a proxy
 * data source that throws a chosen error on its first calls. Recoverable errors are retried up to
 * three attempts in all, while any other SQLException ends the attempt at once.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DbUtilsTest {

  /** A data source over an H2 in-memory database whose first {@code failures} calls throw {@code error}. */
  private static DataSource source(AtomicInteger calls, int failures, SQLException error) {
    // Each call on any proxy method is counted, so calls records how many times the data source
    // was asked for a connection.
    return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(),
        new Class<?>[] {DataSource.class}, (proxy, method, args) -> {
          if (calls.incrementAndGet() <= failures) {
            throw error;
          }
          // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so a
          // table created once stays visible.
          return DriverManager.getConnection("jdbc:h2:mem:dbutils;DB_CLOSE_DELAY=-1");
        });
  }

  @Test
  void connectsAfterRecoverableFailureAndFindsTables() throws SQLException {
    AtomicInteger calls = new AtomicInteger();
    DataSource ds = source(calls, 1, new SQLRecoverableException("network down"));
    try (Connection conn = DbUtils.getConnectionWithRetry(ds); Statement st = conn.createStatement()) {
      assertEquals(2, calls.get());
      st.execute("CREATE TABLE IF NOT EXISTS GRAPH_NODES (ID INT)");
      assertTrue(DbUtils.checkIfTableExists(conn, null, "GRAPH_NODES", "TABLE_SCHEM"));
      assertTrue(DbUtils.checkIfTableExists(conn, "public", "GRAPH_NODES", "TABLE_SCHEM"));
      assertFalse(DbUtils.checkIfTableExists(conn, null, "NO_SUCH_TABLE", "TABLE_SCHEM"));
      assertFalse(DbUtils.checkIfTableExists(conn, "OTHER", "GRAPH_NODES", "TABLE_SCHEM"));
    }
  }

  @Test
  void retriesOnlyRecoverableErrorsAndGivesUpAfterThreeTries() {
    AtomicInteger calls = new AtomicInteger();
    assertThrows(SQLException.class,
        () -> DbUtils.getConnectionWithRetry(source(calls, 1, new SQLException("bad login"))));
    assertEquals(1, calls.get());

    AtomicInteger downCalls = new AtomicInteger();
    assertThrows(SQLRecoverableException.class, () -> DbUtils
        .getConnectionWithRetry(source(downCalls, 5, new SQLRecoverableException("down"))));
    // Five failures are queued but only three attempts are made, and the last recoverable
    // exception propagates.
    assertEquals(3, downCalls.get());
  }
}
