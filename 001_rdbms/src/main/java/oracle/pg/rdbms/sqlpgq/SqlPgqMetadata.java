/*
 * Collects what is needed to visualize a SQL/PGQ query: temporary view names, the graph's name and
 * owner, its vertex and edge tables and properties, and one generated query per result column that
 * holds a vertex or edge id. createVertexAndEdgeQueries reads the first row of the original result
 * and takes the graph identity from its first JSON column. It then loads the table metadata and
 * row count, and classifies each JSON column by its element table. SqlPgqQueryGenerator builds its
 * statements from this object's state, so these steps must run in this order. The view methods
 * create and drop the temporary view and materialized view.
 */
package oracle.pg.rdbms.sqlpgq;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structure that contains the metadata of the logical view and a materialized view.
 *
 */
public class SqlPgqMetadata {
  private static final Logger LOG = LoggerFactory.getLogger(SqlPgqMetadata.class);

  /**
   * Prefix shared by the view and materialized view names; with the underscore and 22 UUID
   * characters, each name is 43 characters long.
   */
  private static final String GRAPHVIZ_PREFIX = "$GRAPHVIZ_TEMP_TABLE";

  private final Connection conn;

  private final String originalQuery;

  private final String viewName;

  private final String materializedViewName;

  /**
   * Set from the first JSON column seen by createVertexAndEdgeQueries; getGraphName returns null
   * before that call.
   */
  private String graphName;

  private String graphOwner;

  /**
   * Column names of the original result, filled only when that result has at least one row.
   */
  private List<String> originalHeader = new ArrayList<>();

  private Set<String> allVertexProperties = new HashSet<>();

  private Set<String> allEdgeProperties = new HashSet<>();

  /**
   * Vertex columns are matched against the table aliases of these values, and edge columns against
   * the keys of edgeTables.
   */
  private Map<String, VertexTable> vertexInformation = new HashMap<>();

  private Map<String, EdgeTable> edgeTables = new HashMap<>();

  private Map<String, String> vertexQueries = new HashMap<>();

  private Map<String, String> edgeQueries = new HashMap<>();

  /**
   * Row count from the count query; it stays 0 until setSize runs, and also when the count query
   * returns no row.
   */
  private long size;


  public SqlPgqMetadata(String originalQuery, Connection conn) {
    this.originalQuery = originalQuery;
    this.conn = conn;

    // The two names come from independently drawn random UUIDs.
    this.viewName = String.format("%s_%s", GRAPHVIZ_PREFIX, UUID.randomUUID().toString().substring(0, 22));
    this.materializedViewName = String.format("%s_%s", GRAPHVIZ_PREFIX, UUID.randomUUID().toString().substring(0, 22));

    this.size = 0;
  }

  /**
   * Returns true if this query is visualizable.
   * i.e. it returns either a vertex id or edge id.
   */
  public boolean isVisualizable() {
    // True once at least one result column has been classified as a vertex or edge id by
    // createVertexAndEdgeQueries.
    return vertexQueries.size() > 0 || edgeQueries.size() > 0;
  }

  @Nonnull
  public String getGraphName() {
    return graphName;
  }

  @Nonnull
  public String getGraphSchemaName() {
    return graphOwner;
  }

  public String getOriginalQuery() {
    return originalQuery;
  }

  public Connection getConnection() {
    return conn;
  }

  public String getViewName() {
    return viewName;
  }

  public String getMaterializedViewName() {
    return materializedViewName;
  }

  /**
   * These getters return the live fields, so callers share this object's collections and can
   * change them.
   */
  public List<String> getOriginalHeader() {
    return originalHeader;
  }

  public Map<String, VertexTable> getVertexTables() {
    return vertexInformation;
  }

  public Map<String, EdgeTable> getEdgeTables() {
    return edgeTables;
  }

  public Set<String> getAllVertexProperties() {
    return allVertexProperties;
  }

  public Set<String> getAllEdgeProperties() {
    return allEdgeProperties;
  }

  public Map<String, String> getVertexQueries() {
    return vertexQueries;
  }

  public Map<String, String> getEdgeQueries() {
    return edgeQueries;
  }

  public void addVertexQuery(String vertexName, String query) {
    this.vertexQueries.put(vertexName, query);
  }

  public void addEdgeQuery(String edgeName, String query) {
    this.edgeQueries.put(edgeName, query);
  }

  public long getSize() {
    return size;
  }

  /**
   * Replaces the four property and table collections with what SqlPgqMetadataUtils reads for the
   * current graph name and owner, so graphName and graphOwner must be set first.
   */
  private void fillMetadata() throws SQLException {
    SqlPgqMetadataUtils utils = new SqlPgqMetadataUtils(graphName, graphOwner, conn);
    allVertexProperties = utils.getAllVertexProperties();
    vertexInformation = utils.getVertexTables();
    edgeTables = utils.getEdgeTables();
    allEdgeProperties = utils.getAllEdgeProperties();
  }

  private void setSize() throws SQLException {
    try (Statement statement = conn.createStatement()) {

      // The count query is built from this object's state; its result set closes with the
      // statement.
      ResultSet rs = statement.executeQuery(SqlPgqQueryGenerator.generateCountQuery(this));

      if (rs.next()) {
        size = rs.getLong(1);
      }
    }
  }

  /**
   * Creates both logical and materialized view
   */
  public void createMaterializedView() throws SQLException {
    // The logical view is created before the materialized view, each from SQL that the generator
    // builds from this object.
    try (Statement statement = conn.createStatement()) {
      String createViewQuery = SqlPgqQueryGenerator.generateCreateViewStatement(this);
      statement.execute(createViewQuery);

      // then, create materialized view
      String createMaterializedView = SqlPgqQueryGenerator.generateCreateMaterializedView(this);
      statement.execute(createMaterializedView);
    }
  }

  public void dropViewAndMaterializedView() throws SQLException {
    try (Statement statement = conn.createStatement()) {
      // Both drops depend on this existence check. When it returns no row or a count of 0, neither
      // the materialized view nor the view is dropped; when it is positive, the materialized view
      // is dropped before the view.
      String checkIfMaterializedViewExistsQuery = SqlPgqQueryGenerator.generateCheckIfMaterializedViewExists(this);
      ResultSet resultSet = statement.executeQuery(checkIfMaterializedViewExistsQuery);

      // materialized view exists
      if (resultSet.next()) {
        int result = resultSet.getInt(1);

        if (result > 0) {
          String dropMaterializedView = SqlPgqQueryGenerator.dropMaterializedView(this);
          statement.execute(dropMaterializedView);

          String dropView = SqlPgqQueryGenerator.dropView(this);
          statement.execute(dropView);
        }
      }
    }
  }

  private void generateVertexOrEdgeQuery(String columnName, String tableName) {
    // Vertex tables are identified by alias and edge tables by key. The vertex check runs first,
    // so a name found in both yields a vertex query, and a column matching neither gets no query.
    Set<String> vertexTableNames = vertexInformation.values()
            .stream()
            .map(VertexTable::getTableAlias)
            .collect(Collectors.toSet());
    Set<String> edgeTableNames = edgeTables.keySet();

    if (vertexTableNames.contains(tableName)) {
      LOG.debug("Vertex table name {}", tableName);
      String generatedVertexQuery = SqlPgqQueryGenerator.generateVertexQuery(columnName, this);
      this.vertexQueries.put(columnName, generatedVertexQuery);
    } else if (edgeTableNames.contains(tableName)) {
      LOG.debug("Edge table name {}", tableName);
      String generatedEdgeQuery = SqlPgqQueryGenerator.generateEdgeQuery(columnName, this);
      LOG.debug("Edge query {}", generatedEdgeQuery);
      this.edgeQueries.put(columnName, generatedEdgeQuery);
    } else {
      LOG.debug("Variable is not vertex or edge ID");
      // non-visualizable query
    }
  }

  /**
   * Collects vertex and edge queries for the given query.
   */
  public void createVertexAndEdgeQueries() throws SQLException {
    ObjectMapper mapper = new ObjectMapper();
    try (Statement statement = conn.createStatement()) {
      String selectAll = SqlPgqQueryGenerator.generateSelectQueryAgainstOriginalResultSet(this);
      ResultSet resultSetOriginalQuery = statement.executeQuery(selectAll);

      boolean firstIterationOfJsonValue = true;
      ResultSetMetaData resultSetMetaData = resultSetOriginalQuery.getMetaData();
      int count = resultSetMetaData.getColumnCount();
      // Only the first row is inspected. An empty result leaves the header and both query maps
      // empty, so the query is not visualizable.
      if (resultSetOriginalQuery.next()) {
        for (int i = 1; i <= count; ++i) {
          try {
            // parse JSON result to know which table are used for vertex / edge
            String columnName = resultSetMetaData.getColumnName(i);
            originalHeader.add(columnName);

            Object value = resultSetOriginalQuery.getObject(columnName);
            // Only values returned as streams are parsed as JSON element ids; other columns are
            // just recorded in the header.
            if (value instanceof InputStream) {
              String jsonValue = IOUtils.toString((InputStream) value, StandardCharsets.UTF_8);
              LOG.debug("Column name {} value {}", columnName, jsonValue);

              JsonNode node = mapper.readTree(jsonValue);

              // get metadata from the first JSON column
              if (firstIterationOfJsonValue) {
                // The first JSON column supplies the graph name and owner. fillMetadata and
                // setSize run before the first classification below because
                // generateVertexOrEdgeQuery reads the tables they load.
                firstIterationOfJsonValue = false;
                graphName = node.get("GRAPH_NAME").textValue();
                graphOwner = node.get("GRAPH_OWNER").textValue();

                fillMetadata();
                setSize();
              }

              // ELEM_TABLE names the table the element came from and decides whether the column
              // gets a vertex query, an edge query or neither.
              String tableName = node.get("ELEM_TABLE").textValue();
              generateVertexOrEdgeQuery(columnName, tableName);
            }
          } catch (IOException ex) {
            // A read or parse failure stops the whole scan with IllegalArgumentException;
            // Jackson's parse errors are IOExceptions and land here too.
            LOG.debug("Element is not JSON: {}", ex.getMessage());
            throw new IllegalArgumentException(ex);
          }

        }
      }
    }
  }
}
