/*
 * Collects one property graph's vertex and edge labels and property names into four sets, all
 * filled by the constructor through the given connection. The graph named PROPERTY_GRAPH_METADATA
 * is read with two PGQL MATCH queries; any other graph is first checked for an element table, then
 * its _LABEL$ and _PROPERTY$ tables are read with SQL and split by ET_TYPE. A static helper lists
 * every owner and graph name that has an element table.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import oracle.pg.rdbms.pgql.PgProperty;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlPreparedStatement;
import oracle.pg.rdbms.pgql.PgqlResultSet;
import oracle.pgql.lang.PgqlException;

import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PgViewMetadataInformation implements GraphInformation {

  /**
   * The helpers only add to these sets, so repeated names collapse.
   */
  @Nonnull
  private Set<String> edgeProperties = new HashSet<>();

  @Nonnull
  private Set<String> vertexProperties = new HashSet<>();

  @Nonnull
  private Set<String> edgeLabels = new HashSet<>();

  @Nonnull
  private Set<String> vertexLabels = new HashSet<>();

  /**
   * Appended to the graph name to form the element table name that checkIfGraphExists looks for.
   */
  private static String PG_VIEW_POSTFIX = "_ELEM_TABLE$";
  private final Connection conn;
  private final String graphName;
  private final String schemaName;

  // Strips the 12-character "_ELEM_TABLE$" suffix to obtain the graph name
  private static final String PGVIEW_NAMES_QUERY = "SELECT OWNER, SUBSTR("
                                                   + "TABLE_NAME, 1, LENGTH(TABLE_NAME) - 12) "
                                                   + "FROM SYS.ALL_TABLES "
                                                   + "WHERE TABLE_NAME LIKE '%ELEM_TABLE$'";

  /**
   * Both metadata queries take the graph name as the first parameter and the owner as the second;
   * they differ only in following has_edge_table or has_vertex_table.
   */
  private static final String EDGE_QUERY_WITH_SCHEMA_PGM =
      "SELECT DISTINCT l.label_name, p.property_name " + "FROM MATCH "
      + "(g:property_graph)-[:has_edge_table]->(v)-[:has_label]->(l:label)"
      + "-[:has_property]->(p:property) " + "ON property_graph_metadata "
      + "WHERE g.graph_name = ? AND " + "g.owner = ?";

  private static final String VERTEX_QUERY_WITH_SCHEMA_PGM =
      "SELECT DISTINCT l.label_name, p.property_name " + "FROM MATCH "
      + "(g:property_graph)-[:has_vertex_table]->(v)-[:has_label]->(l:label)"
      + "-[:has_property]->(p:property) " + "ON property_graph_metadata "
      + "WHERE g.graph_name = ? AND g.owner = ?";

  /**
   * %s receives a quoted schema.table name; ET_TYPE routes each row to the vertex or edge sets.
   */
  private static final String LABELS_QUERY = "SELECT LABEL_NAME, ET_TYPE FROM %s";
  private static final String PROPERTIES_QUERY = "SELECT PROPERTY_NAME, ET_TYPE FROM %s";

  private static final Logger LOG = LoggerFactory.getLogger(PgViewMetadataInformation.class);

  public PgViewMetadataInformation(String schemaName, String graphName, Connection conn)
      throws PgqlException, SQLException {

    this.conn = conn;
    // The field, not the argument, is what the helpers bind or quote.
    this.schemaName = schemaName == null ? this.conn.getSchema() : schemaName;
    this.graphName = graphName;

    // The match is case-sensitive. On the table path the existence check runs first, so a missing
    // graph throws NoSuchElementException before any metadata table is queried.
    if ("PROPERTY_GRAPH_METADATA".equals(graphName)) {
        getGraphMetadataFromPropertyGraphMetadata(EDGE_QUERY_WITH_SCHEMA_PGM,
            false);
        getGraphMetadataFromPropertyGraphMetadata(VERTEX_QUERY_WITH_SCHEMA_PGM,
            true);
    } else {
        checkIfGraphExists(schemaName, graphName);
        getGraphMetadataFromPgViewMetadataTables(LABELS_QUERY, false);
        getGraphMetadataFromPgViewMetadataTables(PROPERTIES_QUERY, true);
    }
  }

  /**
   * For graph BANK the LIKE parameter is BANK_ELEM_TABLE$; an empty result throws
   * NoSuchElementException.
   */
  private void checkIfGraphExists(String schema, String graphName) throws SQLException {

    String query = "";
    if (schemaName == null) {
      query = "SELECT TABLE_NAME FROM SYS.ALL_TABLES WHERE TABLE_NAME LIKE ? OR OWNER = ?";
    } else {
      query = "SELECT TABLE_NAME FROM SYS.ALL_TABLES WHERE TABLE_NAME LIKE ? AND OWNER = ?";
    }
    try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
      preparedStatement.setString(1, graphName + PG_VIEW_POSTFIX);
      preparedStatement.setString(2, schemaName);
      try (ResultSet rs = preparedStatement.executeQuery()) {
        if (!rs.next()) {
          throw new NoSuchElementException(
              String.format("no graph named %s found in database", graphName));
        }
      }
    }
  }

  /**
   * A null label or a null property is skipped separately, so a label without properties is still
   * recorded; isVertex picks vertex or edge sets for the whole query. The underlying connection is
   * left open.
   */
  private void getGraphMetadataFromPropertyGraphMetadata(String query, boolean isVertex)
      throws PgqlException {
    PgqlConnection pgqlConnection = PgqlConnection.getConnection(conn);
    try (PgqlPreparedStatement statement = pgqlConnection.prepareStatement(query)) {
      statement.setString(1, graphName);
      if (schemaName != null) {
        statement.setString(2, schemaName);
      }
      try (PgqlResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          String label = rs.getString(1);
          String property = rs.getString(2);
          if (label != null) {
            if (isVertex) {
              LOG.debug("Adding vertex label: {}", label);
              vertexLabels.add(label);
            } else {
              LOG.debug("Adding edge label: {}", label);
              edgeLabels.add(label);
            }
          }
          if (property != null) {
            if (isVertex) {
              LOG.debug("Adding vertex property: {}", property);
              vertexProperties.add(property);
            } else {
              LOG.debug("Adding edge property: {}", property);
              edgeProperties.add(property);
            }
          }
        }
      }
    }
  }

  /**
   * Graph BANK in schema HR with isProperties set gives SELECT PROPERTY_NAME, ET_TYPE FROM
   * "HR"."BANK_PROPERTY$"; otherwise the _LABEL$ table is read. Rows with a null name or type are
   * skipped.
   */
  private void getGraphMetadataFromPgViewMetadataTables(String query, boolean isProperties)
      throws SQLException {
    try (Statement stmnt = conn.createStatement()) {
      String tableName = graphName + "_LABEL$";
      if (isProperties) {
        tableName = graphName + "_PROPERTY$";
      }
      String queryWithTableName = String.format(query,
          quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName));
      try (ResultSet rs = stmnt.executeQuery(queryWithTableName)) {
        while (rs.next()) {
          String metadata = rs.getString(1);
          String type = rs.getString(2);
          if (metadata != null && type != null) {
            // Only the exact value VERTEX goes to the vertex sets; every other type goes to the
            // edge sets.
            if (type.equals("VERTEX")) {
              if (isProperties) {
                vertexProperties.add(metadata);
              } else {
                vertexLabels.add(metadata);
              }
            } else {
              if (isProperties) {
                edgeProperties.add(metadata);
              } else {
                edgeLabels.add(metadata);
              }
            }
            LOG.debug("PG View metadata added to graph information: {}", metadata);
          }
        }
      }
    }
  }


  /**
   * Doubles embedded quotes and wraps the result, so a"b becomes "a""b" and the name is matched
   * case-sensitively.
   */
  private static String quoteIdentifier(String identifier) {
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /**
   * Keeps one GraphName per row whose owner and name are both non-null; the result set closes with
   * its statement.
   */
  public static Set<GraphName> getPgViewNames(Connection conn) throws SQLException {
    Set<GraphName> pgViews = new HashSet<>();
    try (Statement stmnt = conn.createStatement()) {
      ResultSet rs = stmnt.executeQuery(PGVIEW_NAMES_QUERY);
      while (rs.next()) {
        String schema = rs.getString(1);
        String graphName = rs.getString(2);
        if (schema != null && graphName != null) {
          GraphName graphNameObject = new GraphName(schema, graphName);
          LOG.debug("PG View name added to the list: {}", graphNameObject.toString());
          pgViews.add(graphNameObject);
        }
      }
    }
    return pgViews;
  }

  public String getSchema() {
    return schemaName;
  }

  public String getGraphName() {
    return graphName;
  }

  @Nonnull
  public Set<Property> getVertexProperties() {
      // Each call builds a new set of PgProperty wrappers, so edits to it do not reach this
      // object.
      return vertexProperties.stream().map(PgProperty::new).collect(Collectors.toSet());
  }

  @Nonnull
  public Set<Property> getEdgeProperties() {
      return edgeProperties.stream().map(PgProperty::new).collect(Collectors.toSet());
  }

  @Nonnull
  public Set<String> getEdgeLabels() {
    // Returns the internal set itself, so a caller's changes alter this object's labels.
    return edgeLabels;
  }

  @Nonnull
  public Set<String> getVertexLabels() {
    return vertexLabels;
  }
}
