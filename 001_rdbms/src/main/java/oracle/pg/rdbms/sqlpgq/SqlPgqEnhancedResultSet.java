package oracle.pg.rdbms.sqlpgq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Table;

/**
 * Runs a SQL/PGQ query and holds its rows start to start+size-1 (the "start" and "size"
 * properties, 0 and 100 by default) and, when the query returns vertex or edge ids, its graph. The
 * graph is read through a materialized view over the query, which is dropped again before the
 * constructor returns.
 */
public class SqlPgqEnhancedResultSet implements EnhancedResultSet {
  private final SqlPgqMetadata metadata;

  private final List<String> header = new ArrayList<>();

  private final List<List<Object>> rows = new ArrayList<>();

  private Graph graph;

  public SqlPgqEnhancedResultSet(String query, Connection conn, Map<String, Object> properties)
      throws SQLException {
    // Either value may be an Integer or a String, so it goes through toString. A non-numeric value
    // throws NumberFormatException.
    int size = Integer.parseInt(properties.getOrDefault("size", 100).toString());
    int start = Integer.parseInt(properties.getOrDefault("start", 0).toString());
    metadata = new SqlPgqMetadata(query, conn);
    metadata.createVertexAndEdgeQueries();
    try (PreparedStatement statement = conn.prepareStatement(query);
         ResultSet rs = statement.executeQuery()) {
      ResultSetMetaData resultSetMetaData = rs.getMetaData();
      for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
        header.add(resultSetMetaData.getColumnName(i));
      }
      // index counts every row read, kept or not. Rows before start are read and dropped, and
      // reading stops at start + size. With start 1 and size 2 the second and third rows are kept.
      int index = 0;
      for (List<Object> row : new SqlPgqResultSetTable(rs, header).getRows()) {
        if (index >= start + size) {
          break;
        }
        if (index++ >= start) {
          rows.add(row);
        }
      }
    }
    if (metadata.isVisualizable()) {
      // The finally drops both views even when creating the materialized view or building the
      // graph throws, so neither is left behind by a failed build.
      try {
        metadata.createMaterializedView();
        graph = new SqlPgqGraphBuilder(metadata).build();
      } finally {
        metadata.dropViewAndMaterializedView();
      }
    }
  }

  @Override
  public String getSchema() {
    return metadata.getGraphSchemaName();
  }

  @Override
  public String getGraphName() {
    return metadata.getGraphName();
  }

  @Override
  public Table getTable() {
    return new Table() {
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
    };
  }

  @Override
  public Graph getGraph() {
    return graph;
  }
}
