/*
 * Holds one edge element's metadata as a mutable holder. The object name and label are fixed at
 * construction. Key columns and property names build up in the collections the getters return, and
 * the source and destination fields are filled by setters afterwards. The query generator reads
 * these to match each edge row by its keys and to build the ids of its source and destination
 * vertices.
 */
package oracle.pg.rdbms.sqlpgq;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SQL/PGQ edge element: the table it is defined on, its label, its key columns, its properties,
 * and which of its columns reference which column of its source and destination vertex tables.
 */
class EdgeTable {
  private final String objectName;

  private final String label;

  /**
   * Key columns in insertion order. getColumnIds returns this list itself, not a copy, so anything
   * added through it shows up here; each key becomes one KEY_VALUE match in the edge query.
   */
  private final List<String> columnIds = new ArrayList<>();

  /**
   * A LinkedHashSet drops repeated property names and keeps the order in which they were first
   * added.
   */
  private final Set<String> properties = new LinkedHashSet<>();

  private String vertexSourceId;

  /**
   * Object name of the source vertex table. The edge query uses it as the key into the metadata's
   * vertex-table map to find the alias that prefixes the source id.
   */
  private String vertexSourceTable;

  /**
   * Edge column whose value becomes the source vertex key. When it is null, the edge query emits
   * NULL as the source id.
   */
  private String edgeColumnNameSource;

  private String vertexDestinationId;

  private String vertexDestinationTable;

  private String edgeColumnNameDestination;

  EdgeTable(String objectName, String label) {
    this.objectName = objectName;
    this.label = label;
  }

  String getObjectName() {
    return objectName;
  }

  String getLabel() {
    return label;
  }

  List<String> getColumnIds() {
    return columnIds;
  }

  Set<String> getProperties() {
    return properties;
  }

  void addProperty(String property) {
    properties.add(property);
  }

  void setVertexSourceId(String vertexSourceId) {
    this.vertexSourceId = vertexSourceId;
  }

  String getVertexSourceTable() {
    return vertexSourceTable;
  }

  void setVertexSourceTable(String vertexSourceTable) {
    this.vertexSourceTable = vertexSourceTable;
  }

  String getEdgeColumnNameSource() {
    return edgeColumnNameSource;
  }

  void setEdgeColumnNameSource(String edgeColumnNameSource) {
    this.edgeColumnNameSource = edgeColumnNameSource;
  }

  void setVertexDestinationId(String vertexDestinationId) {
    this.vertexDestinationId = vertexDestinationId;
  }

  String getVertexDestinationTable() {
    return vertexDestinationTable;
  }

  void setVertexDestinationTable(String vertexDestinationTable) {
    this.vertexDestinationTable = vertexDestinationTable;
  }

  String getEdgeColumnNameDestination() {
    return edgeColumnNameDestination;
  }

  void setEdgeColumnNameDestination(String edgeColumnNameDestination) {
    this.edgeColumnNameDestination = edgeColumnNameDestination;
  }
}
