// Stand-in for the visualization server, written from this project's callers: a copy of a PGQL result's rows,
// taken in the constructor so the result, its statement and its connection may be closed afterwards.
package oracle.pgx.graphviz.driver;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ResultSetMetaData;
import oracle.pgx.graphviz.formatter.Table;

public class ResultSetCache implements Table {
  private final List<String> header = new ArrayList<>();
  private final List<List<Object>> rows = new ArrayList<>();

  public ResultSetCache(ResultSet<ResultAccess> resultSet, Connection conn) throws PgqlException {
    ResultSetMetaData metaData = resultSet.getMetaData();
    for (int i = 1; i <= metaData.getColumnCount(); i++) {
      header.add(metaData.getColumnName(i));
    }
    while (resultSet.next()) {
      List<Object> row = new ArrayList<>();
      for (int i = 1; i <= header.size(); i++) {
        row.add(resultSet.getObject(i));
      }
      rows.add(row);
    }
  }

  @Nonnull
  @Override
  public List<String> getHeader() {
    return header;
  }

  @Nonnull
  @Override
  public Iterable<List<Object>> getRows() {
    return rows;
  }
}
