// Stand-in for the database's JDBC driver: the database built-ins that H2 lacks, bound into each
// stand-in database with CREATE ALIAS (see OracleDriver) and used by the PL/SQL block runner.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class DictionaryFunctions {

  private static final String NAME = "(\\s*([A-Za-z][\\w$#]*|\"[^\"]+\")\\s*)";
  private static final Pattern QUALIFIED = Pattern.compile(NAME + "(\\." + NAME + ")*(@" + NAME + "(\\." + NAME + ")*)?");
  private static final Map<String, Timestamp> DDL_TIMES = new ConcurrentHashMap<>();

  private DictionaryFunctions() {
  }

  /** SYS_CONTEXT('USERENV', 'SID'): the session id. */
  public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException {
    if (!"USERENV".equalsIgnoreCase(namespace) || !"SID".equalsIgnoreCase(parameter)) {
      return null;
    }
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT SESSION_ID()")) {
      rs.next();
      return rs.getString(1);
    }
  }

  public static String toClob(String value) {
    return value;
  }

  public static String enquoteName(String name) throws SQLException {
    return enquoteName(name, true);
  }

  /** DBMS_ASSERT.ENQUOTE_NAME: a quoted name is kept, else it is quoted (upper-cased if asked). */
  public static String enquoteName(String name, boolean capitalize) throws SQLException {
    if (name == null) {
      return null;
    }
    if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
        && name.indexOf('"', 1) == name.length() - 1) {
      return name;
    }
    if (name.indexOf('"') >= 0) {
      throw new SQLException("ORA-44003: invalid SQL name", "44003", 44003);
    }
    return '"' + (capitalize ? name.toUpperCase() : name) + '"';
  }

  /** DBMS_ASSERT.QUALIFIED_SQL_NAME: the input when it is a (qualified) SQL name. */
  public static String qualifiedSqlName(String name) throws SQLException {
    if (name == null || !QUALIFIED.matcher(name).matches()) {
      throw new SQLException("ORA-44004: invalid qualified SQL name", "44004", 44004);
    }
    return name;
  }

  /**
   * LAST_DDL_TIME of ALL_OBJECTS: H2 keeps no DDL times, so the time the stand-in first saw the
   * object at its current modification count is used.
   */
  public static Timestamp lastDdlTime(Connection conn, String owner, String name, long modification)
      throws SQLException {
    String key = conn.getCatalog() + '\u0000' + owner + '\u0000' + name + '\u0000' + modification;
    return DDL_TIMES.computeIfAbsent(key,
        k -> Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)));
  }
}
