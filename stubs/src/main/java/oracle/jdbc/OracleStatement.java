// Stand-in for the database's JDBC driver: its statement interface (see OracleDriver).
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {

  @Override
  String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException;
}
