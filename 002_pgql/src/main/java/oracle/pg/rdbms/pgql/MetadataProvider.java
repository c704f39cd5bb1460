/*
 * Answers graph-schema lookups by first checking that a property-graph view exists for the schema
 * and graph name, then building vertex and edge labels with their property names from the metadata
 * connector held in the view metadata cache. Both public overloads resolve names against the
 * connection's current schema and graph and then use one private builder. A missing graph becomes
 * an empty Optional rather than an error.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataCache;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;
import oracle.pgql.lang.metadata.EdgeLabel;
import oracle.pgql.lang.metadata.GraphSchema;
import oracle.pgql.lang.metadata.Property;
import oracle.pgql.lang.metadata.VertexLabel;

public class MetadataProvider extends AbstractMetadataProvider {

  private final PgqlConnection pgqlConn;
  private final PgViewMetadataCache pgViewMetadataCache;

  public MetadataProvider(PgqlConnection pgqlConn, PgViewMetadataCache pgViewMetadataCache) {
    this.pgqlConn = pgqlConn;
    this.pgViewMetadataCache = pgViewMetadataCache;
  }

  @Override
  public Optional<GraphSchema> getGraphSchema() {
    return Optional.ofNullable(getGraphSchema(pgqlConn.getSchema(), pgqlConn.getGraph()));
  }

  @Override

  public Optional<GraphSchema> getGraphSchema(SchemaQualifiedName graphName) {
    // A name without a schema falls back to the connection's current schema.
    String schemaName = (graphName.getSchemaName() == null) ? pgqlConn.getSchema() : graphName.getSchemaName();
    return Optional.ofNullable(getGraphSchema(schemaName, graphName.getName()));
  }

  private GraphSchema getGraphSchema(String schemaName, String graphName) {
    if (MetadataConnector.existsPgView(pgqlConn.getJdbcConnection(), schemaName, graphName)) {
      MetadataConnector metadataConnector = pgViewMetadataCache.getGraphMetadata(pgqlConn, schemaName, graphName).first;
      // Each property is given the literal type "UNKNOWN"; only label and property names come from
      // the connector.
      List<VertexLabel> vertexLabels = metadataConnector.getAllVertexLabels().stream().map(
          x -> new VertexLabel(x, metadataConnector.getVertexPropertiesForLabel(x).stream().map(
              p -> new Property(p, "UNKNOWN")).collect(Collectors.toList()))).collect(Collectors.toList());
      List<EdgeLabel> edgeLabels = metadataConnector.getAllEdgeLabels().stream().map(
          x -> new EdgeLabel(x, metadataConnector.getEdgePropertiesForLabel(x).stream().map(
              p -> new Property(p, "UNKNOWN")).collect(Collectors.toList()))).collect(Collectors.toList());
      return new GraphSchema(vertexLabels, edgeLabels);
    }
    // Both public callers wrap this null into Optional.empty().
    return null;
  }
}
