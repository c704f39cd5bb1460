/*
 * Runs SQL/PGQ queries for graph visualization and returns the results as formatted JSON. execute
 * picks a formatter from the properties. The DataStudio branch hands the query to
 * SqlPgqEnhancedResultSet and DataStudioFormatter. The GVT branch first renders a tab-separated
 * page of the plain query result, then calls a SQL function whose source was read from a classpath
 * resource at construction. The function's graph JSON and the table text become one network
 * result, or the table alone when the database reports the result cannot be visualized.
 * Connections come from the DataSource under the "datasource" property and are closed after each
 * call.
 */
package oracle.pg.rdbms.sqlpgq;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.pg.rdbms.RdbmsDriver;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.formatter.Table;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver that executes SQL/PGQ queries and formats their results for visualization.
 */
public class SqlPgqDriver extends RdbmsDriver {
  private static final Logger LOG = LoggerFactory.getLogger(SqlPgqDriver.class);

  private static final String DATASTUDIO_CLASS_NAME = DataStudioFormatter.class.getName();
  private static final String GVT_CLASS_NAME = GvtFormatter.class.getName();

  /**
   * Static, so all driver instances share one copy, and each constructor call replaces it with
   * freshly read resource text; execute reads it when building the GVT statement.
   */
  private static String custSqlFunction;

  /**
   * SQL error codes that execute compares with SQLException.getErrorCode() to choose between the
   * table-only fallback and a not-supported error.
   */
  private static int ORA_CODE_NON_VISUALIZABLE_RESULT = 20_000;
  private static int ORA_CODE_FUNCTION_NOT_INSTALLED = 6_553;

  /**
   * Substrings searched for in the error message; the table-only fallback applies only when the
   * non-visualizable code comes with one of these two messages.
   */
  private static String SQL_FUNCTION_ERROR_MESSAGE = "Please add vertex_id/edge_id in CLOUMNS clause";
  private static String SQL_FUNCTION_ERROR_MESSAGE_2 = "Please add vertex_id/edge_id in both the COLUMNS and SELECT clause";

  /**
   * Shared Jackson mapper that parses the function's graph JSON and serializes the result maps.
   */
  private static ObjectMapper mapper = new ObjectMapper();

  /**
   * Constructs an {@code SqlPgqDriver}.
   *
   * @param properties
   *          a map containing the properties necessary to query the graph
   * @throws SQLException
   *           thrown if something went wrong with the SQL query execution
   * @throws IOException
   *           thrown if the SQL function cannot be read from resources
   */
  public SqlPgqDriver(Map<String, Object> properties) throws SQLException, IOException {
    super(properties);

    // Loaded after the parent constructor, so a failure reading the resource surfaces as
    // IOException from this constructor.
    custSqlFunction = readFunction();
  }

  private String readFunction() throws IOException {
    // Reads the whole resource at the classpath root as UTF-8; try-with-resources closes the
    // stream once it has been copied into the string.
    try (InputStream function = getClass().getResourceAsStream("/cust_sqlgraph_json.sql")) {
      return IOUtils.toString(function, StandardCharsets.UTF_8);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EnhancedResultSet query(@Nonnull String query, String graphName, @Nullable String schema, Map<String, Object> properties) throws PgqlException, SQLException {
    // In this driver, getGraphs, execute and executeAsync do the work; query, modify, getGraph and
    // the two capability checks throw, and close does nothing.
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String modify(@Nonnull String pgqlQuery, String graphName, Map<String, Object> properties) throws PgqlException, SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<GraphName> getGraphs(Map<String, Object> properties) throws SQLException {
    // The value under "datasource" must be a DataSource for the cast to succeed; the connection is
    // closed once the graph names are read.
    DataSource ods = (DataSource) properties.get("datasource");
    try (Connection conn = ods.getConnection()) {
      return SqlPgqMetadataUtils.getGraphNames(conn);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public GraphInformation getGraph(@Nullable String schemaName, @Nonnull String name, Map<String, Object> properties) throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDirectedSupported() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsMultipleIterations() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
  }

  /**
   * Renders one page of the query result as text: a tab-joined header line, a newline, then rows
   * joined by newlines with tab-separated cells. For example, start 100 and size 50 skip the first
   * 100 rows and emit at most the next 50; the header line is present even when no rows remain.
   */
  private String constructTable(Connection conn, String query, int start, int size) throws SQLException {
    List<String> header = new ArrayList<>();
    try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
        // The result set is not closed on its own; it is read fully into the returned string
        // before the try block closes the statement, which under JDBC also closes the result set.
        ResultSet rs = preparedStatement.executeQuery();

        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        int count = resultSetMetaData.getColumnCount();
        for (int i = 1; i <= count; i++) {

          // Header names come from the JDBC metadata, 1-based and in column order.
          String columnName = resultSetMetaData.getColumnName(i);
          header.add(columnName);
        }

        Table table = new SqlPgqResultSetTable(rs, header);

        // Each cell is turned into text by DataStudioFormatter.toStringValue before the tabs are
        // joined in.
        return String.join("\t", table.getHeader()) + "\n"
                + StreamSupport.stream(table.getRows().spliterator(), false)
                  .skip(start)
                  .limit(size)
                  .map(cells -> cells.stream()
                    .map(DataStudioFormatter::toStringValue)
                    .collect(Collectors.joining("\t")))
                  .collect(Collectors.joining("\n"));
    }
  }


  /**
   * Parses the function output into a ResultGraph so it is embedded as a nested object rather than
   * a string. It then adds the name, the schema, the table text and a fresh random resultSetId,
   * and tags the result as NETWORK.
   */
  private Optional<Result> constructFullJson(String graph, String table, String schema, String graphName) throws JsonProcessingException {
    Map<String,Object> ret = new HashMap<>();
    ResultGraph resultGraph = mapper.readValue(graph, ResultGraph.class);
    ret.put("graph", resultGraph);
    ret.put("name", graphName);
    ret.put("schema", schema);

    ret.put("resultSetId", UUID.randomUUID().toString());
    ret.put("table", table);
    String json = mapper.writeValueAsString(ret);

    LOG.debug("Result as JSON: {}", json);

    return Optional.of(new Result(ResultType.NETWORK, json));
  }

  /**
   * Fallback for results that carry no vertex or edge ids: the JSON holds only the table text and
   * is tagged as a TABLE result.
   */
  private Optional<Result> constructTableJson(String table, String schema, String graphName) throws JsonProcessingException {
    Map<String,Object> ret = new HashMap<>();

    ret.put("table", table);
    String json = mapper.writeValueAsString(ret);

    return Optional.of(new Result(ResultType.TABLE, json));
  }

  @Override
  public Optional<Result> execute(String query, @Nullable String schema, String graphName, Map<String, Object> properties) {
    DataSource ods = (DataSource) properties.get("datasource");
    String formatterClass;
    try (Connection conn = ods.getConnection()) {
      // A missing schema defaults to the connection's current schema, and that value is written
      // into the result JSON.
      if (schema == null) {
        schema = conn.getSchema();
      }

      // The defaults are the GVT formatter, size 100 and start 0. size and start are parsed from
      // toString(), so both Integer and numeric String values work; a non-numeric value throws
      // NumberFormatException, which the catch below does not wrap.
      formatterClass = (String)properties.getOrDefault("graphviz.formatter.class", GVT_CLASS_NAME);
      int size = Integer.parseInt(properties.getOrDefault("size", 100).toString());
      int start = Integer.parseInt(properties.getOrDefault("start", 0).toString());
      if (formatterClass.equals(DATASTUDIO_CLASS_NAME)) {
        SqlPgqEnhancedResultSet resultSet = new SqlPgqEnhancedResultSet(query, conn, properties);
        DataStudioFormatter formatter = new DataStudioFormatter();
        return Optional.of(formatter.format(resultSet, properties));
      } else if (formatterClass.equals(GVT_CLASS_NAME)) {
        String table = null;

        // The resource text is placed directly in front of the SELECT. One statement therefore
        // carries both the function source and its call, with three placeholders: the user query,
        // start and size.
        String usingCustFunction = custSqlFunction + "SELECT CUST_SQLGRAPH_JSON(?, ?, ?) AS RESULT FROM SYS.DUAL";
        try (PreparedStatement statement = conn.prepareStatement(usingCustFunction)) {
          // The table is built before the function is bound and run, so it is already set when the
          // catch block needs it for the table-only fallback; if this call itself fails, table
          // stays null.
          table = constructTable(conn, query, start, size);

          statement.setString(1, query);
          statement.setInt(2, start);
          statement.setInt(3, size);

          ResultSet rs = statement.executeQuery();

          if (rs.next()) {

            String resultStr = rs.getString("RESULT");
            LOG.debug("Result from function {}", resultStr);

            // A null RESULT is an error rather than an empty graph. A query containing ONE ROW
            // PER, matched case-insensitively, gets a specific message about aliased vertex or
            // edge tables.
            if (resultStr == null) {
              if (StringUtils.containsIgnoreCase(query, "ONE ROW PER")) {
                throw new IllegalStateException("Visualizing queries that use ONE ROW PER clause cannot use graphs with aliases for vertex or edge tables. Please create a graph without aliases for vertex or edge tables and re-try your query.");
              } else {
                throw new IllegalStateException("The result is empty.");
              }
            } else {
              return constructFullJson(resultStr, table, schema, graphName);
            }
          }
        } catch (SQLException e) {
          // The non-visualizable code together with a matching message yields a table-only result.
          // The not-installed code becomes an IllegalArgumentException. Any other error is
          // rethrown and then wrapped by the outer catch.
          int oraCode = e.getErrorCode();
          if (oraCode == ORA_CODE_NON_VISUALIZABLE_RESULT) {
            if (e.getMessage().contains(SQL_FUNCTION_ERROR_MESSAGE) || e.getMessage().contains(SQL_FUNCTION_ERROR_MESSAGE_2)) {
              return constructTableJson(table, schema, graphName);
            }
          } else if (oraCode == ORA_CODE_FUNCTION_NOT_INSTALLED) {
            throw new IllegalArgumentException("This feature is only supported on Oracle Database version 23.4 or newer");
          }
          throw e;
        }
      }
      // Thrown for a formatter class name other than the two constants above.
      throw new IllegalArgumentException("The formatter specified does not exist");
    } catch (SQLException | IOException ex) {
      // SQL and IO failures, including Jackson's JsonProcessingException, are wrapped in
      // SqlPgqVisualizationException; the runtime exceptions thrown above pass through unwrapped.
      throw new SqlPgqVisualizationException(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Future<Optional<Result>> executeAsync(String query, String schema, String graphName, Map<String, Object> properties) {
    // supplyAsync without an executor runs execute on the common ForkJoinPool; exceptions from
    // execute surface when the Future's result is read.
    return CompletableFuture
        .supplyAsync(
            () -> {
              return execute(query, schema, graphName, properties);
            }
        );
  }
}
