/*
 * Turns the per-column vertex and edge queries held by SqlPgqMetadata into a renderable Graph.
 * build runs every vertex query first, merging rows that share an id into one vertex. It then runs
 * every edge query, keeping an edge only when both of its endpoint ids are already among the built
 * vertices. The two caches hold the merged elements between these steps, and the vertices and
 * edges sets are snapshots of them handed to the Graph.
 */
package oracle.pg.rdbms.sqlpgq;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import oracle.pgx.graphviz.formatter.Edge;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Property;
import oracle.pgx.graphviz.formatter.Vertex;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that builds instances of {@link Graph}
 */
public class SqlPgqGraphBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(SqlPgqGraphBuilder.class);

  @Nonnull
  private SqlPgqMetadata metadata;

  @Nonnull
  private Set<Vertex> vertices = Collections.emptySet();

  @Nonnull
  private Set<Edge> edges = Collections.emptySet();

  /**
   * Keyed by vertex id; a later row with the same id replaces the entry with a merged copy.
   */
  private Map<String, Vertex> cacheForVertices = new HashMap<>();

  private Map<String, Edge> cacheForEdges = new HashMap<>();

  private Set<String> allVertexProperties;

  private Set<String> allEdgeProperties;

  public SqlPgqGraphBuilder(SqlPgqMetadata metadata) {
    this.metadata = metadata;
    allVertexProperties = metadata.getAllVertexProperties();
    allEdgeProperties = metadata.getAllEdgeProperties();
  }

  /**
   * Builds the {@link Graph} object based on a set of vertices and edges.
   *
   * @return the {@link Graph} to be rendered
   */
  public Graph build() throws SQLException {
    createVertices();
    createEdges();

    return new oracle.pgx.graphviz.library.graph.Graph(vertices, edges, Collections.emptySet());
  }

  /**
   * Reads every named property by column label, so each vertex or edge query result must contain
   * all of these columns. Values that are SQL NULL or the literal text "null" are skipped, as are
   * names starting with ID_.
   */
  private List<Property> getProperties(ResultSet rs, Set<String> entityProperties) throws SQLException {
    List<Property> properties = new ArrayList<>();
    for (String property : entityProperties) {
      String value = rs.getString(property);
      if (value != null && !property.startsWith("ID_") && !value.equals("null")) {
        properties.add(new oracle.pgx.graphviz.library.graph.Property(property, value, false));
      }
    }
    return properties;
  }

  private void createVertex(ResultSet rs, String vertexName) throws SQLException {
    String id = rs.getString(vertexName);

    List<Property> properties = new ArrayList<>();
    Collection<String> labels = new HashSet<>();
    Collection<String> groups = new HashSet<>();

    // If the id appeared in an earlier row or column, its properties, labels and groups are
    // carried over. For example, id 7 seen under columns A and B ends with groups {A, B}.
    // Properties are kept in a list, so a name can appear more than once.
    if (cacheForVertices.containsKey(id)) {
      Vertex originalVertex = cacheForVertices.get(id);
      properties.addAll(originalVertex.getProperties());

      labels.addAll(originalVertex.getLabels());
      groups.addAll(originalVertex.getGroups());
    }

    properties.addAll(getProperties(rs, allVertexProperties));
    labels.add(rs.getString("label"));

    // The group records which result column the vertex came from.
    groups.add(vertexName);

    Vertex vertex = new oracle.pgx.graphviz.library.graph.Vertex(id, labels, properties, groups);
    cacheForVertices.put(id, vertex);
  }

  /**
   * Creates the visualized vertices from the result set.
   */
  public void createVertices() throws SQLException {
    Map<String, String> vertexQueries = metadata.getVertexQueries();
    for (Map.Entry<String, String> entry : vertexQueries.entrySet()) {
      String vertexName = entry.getKey();
      String query = entry.getValue();
      LOG.debug("Vertex query: {} = {}", vertexName, query);
      // The connection belongs to the metadata and stays open; only the statement and result set
      // are closed here.
      Connection conn = metadata.getConnection();
      try (PreparedStatement preparedStatement = conn.prepareStatement(query);
           ResultSet rs = preparedStatement.executeQuery()) {

        while (rs.next()) {
          createVertex(rs, vertexName);
        }
      }
    }

    // A snapshot of the cache at this point.
    vertices = new HashSet<>(cacheForVertices.values());
  }

  private void createEdge(ResultSet rs, String edgeName) throws SQLException {
    // The id is read only when the column value is a stream; otherwise it stays empty. Edges that
    // share an id replace one another in cacheForEdges, so the last row wins.
    String id = "";
    try {
      Object value = rs.getObject(edgeName);
      if (value instanceof InputStream) {
        id = IOUtils.toString((InputStream) value, StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }

    Collection<String> labels = new HashSet<>();
    Collection<String> groups = new HashSet<>();

    List<Property> properties = getProperties(rs, allEdgeProperties);

    String sourceId = rs.getString("srcid");
    String destinationId = rs.getString("dstid");
    // Edges whose source or destination did not come from a vertex query are dropped, which is why
    // createVertices must run first.
    if (cacheForVertices.containsKey(sourceId) && cacheForVertices.containsKey(destinationId)) {
        labels.add(rs.getString("label"));
      groups.add(edgeName);
      Edge edge = new oracle.pgx.graphviz.library.graph.Edge(id,
              sourceId,
              destinationId, false, labels,
              properties, groups);
      cacheForEdges.put(id, edge);
    }
  }

  /**
   * Creates the visualized edges from the result set.
   */
  public void createEdges() throws SQLException {
    Map<String, String> edgeQueries = metadata.getEdgeQueries();
    for (Map.Entry<String, String> entry : edgeQueries.entrySet()) {
      String edgeName = entry.getKey();
      String query = entry.getValue();

      Connection conn = metadata.getConnection();
      try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
        LOG.debug("Edge query: {} = {}", edgeName, query);
        try (ResultSet rs = preparedStatement.executeQuery()) {

          while (rs.next()) {
            createEdge(rs, edgeName);
          }
        }
      }
    }

    edges = new HashSet<>(cacheForEdges.values());
  }
}
