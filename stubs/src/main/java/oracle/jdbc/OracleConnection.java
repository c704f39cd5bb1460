// Stand-in for the database's JDBC driver: its connection interface (see OracleDriver).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

  /** The session's time zone offset, e.g. "+05:30". */
  String getSessionTimeZoneOffset() throws SQLException;
}
