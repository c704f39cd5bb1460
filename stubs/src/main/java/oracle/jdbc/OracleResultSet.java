// Stand-in for the database's JDBC driver: its result set interface (see OracleDriver).
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.sql.TIMESTAMPTZ;

public interface OracleResultSet extends ResultSet {

  TIMESTAMPTZ getTIMESTAMPTZ(int columnIndex) throws SQLException;

  TIMESTAMPTZ getTIMESTAMPTZ(String columnLabel) throws SQLException;
}
