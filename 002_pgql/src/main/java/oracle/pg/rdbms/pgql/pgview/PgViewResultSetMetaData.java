/*
 * Adapts a JDBC ResultSetMetaData to PGQL's ResultSetMetaData by forwarding the column count and
 * column names, and rethrows each SQLException as an unchecked PgqlToSqlException.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.SQLException;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.ResultSetMetaData;

public class PgViewResultSetMetaData implements ResultSetMetaData {
  private final java.sql.ResultSetMetaData metaData;

  PgViewResultSetMetaData(java.sql.ResultSetMetaData metaData){
    this.metaData = metaData;
  }

  @Override
  public int getColumnCount() {
    try {
      return metaData.getColumnCount();
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  @Override
  public String getColumnName(int column) {
    try {
      // The column number is passed through unchanged, so numbering starts at 1 as in JDBC.
      return metaData.getColumnName(column);
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }
}
