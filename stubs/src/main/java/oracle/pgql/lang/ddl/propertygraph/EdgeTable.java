// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * SOURCE [KEY (edgeSourceKey) REFERENCES] alias [(sourceVertexKey)] and the same for DESTINATION; absent keys are
 * null. The vertex tables are the same objects as in {@link CreatePropertyGraph#getVertexTables()}.
 */
public class EdgeTable extends ElementTable {

  private VertexTable sourceVertexTable;
  private Key edgeSourceKey;
  private Key sourceVertexKey;
  private VertexTable destinationVertexTable;
  private Key edgeDestinationKey;
  private Key destinationVertexKey;

  public EdgeTable(SchemaQualifiedName tableName, String tableAlias, Key key, VertexTable sourceVertexTable,
      Key edgeSourceKey, Key sourceVertexKey, VertexTable destinationVertexTable, Key edgeDestinationKey,
      Key destinationVertexKey, List<Label> labels) {
    super(tableName, tableAlias, key, labels);
    this.sourceVertexTable = sourceVertexTable;
    this.edgeSourceKey = edgeSourceKey;
    this.sourceVertexKey = sourceVertexKey;
    this.destinationVertexTable = destinationVertexTable;
    this.edgeDestinationKey = edgeDestinationKey;
    this.destinationVertexKey = destinationVertexKey;
  }

  public VertexTable getSourceVertexTable() {
    return sourceVertexTable;
  }

  public void setSourceVertexTable(VertexTable sourceVertexTable) {
    this.sourceVertexTable = sourceVertexTable;
  }

  public Key getEdgeSourceKey() {
    return edgeSourceKey;
  }

  public void setEdgeSourceKey(Key edgeSourceKey) {
    this.edgeSourceKey = edgeSourceKey;
  }

  public Key getSourceVertexKey() {
    return sourceVertexKey;
  }

  public void setSourceVertexKey(Key sourceVertexKey) {
    this.sourceVertexKey = sourceVertexKey;
  }

  public VertexTable getDestinationVertexTable() {
    return destinationVertexTable;
  }

  public void setDestinationVertexTable(VertexTable destinationVertexTable) {
    this.destinationVertexTable = destinationVertexTable;
  }

  public Key getEdgeDestinationKey() {
    return edgeDestinationKey;
  }

  public void setEdgeDestinationKey(Key edgeDestinationKey) {
    this.edgeDestinationKey = edgeDestinationKey;
  }

  public Key getDestinationVertexKey() {
    return destinationVertexKey;
  }

  public void setDestinationVertexKey(Key destinationVertexKey) {
    this.destinationVertexKey = destinationVertexKey;
  }

  private static String printEnd(Key edgeKey, VertexTable vt, Key vertexKey) {
    return (edgeKey == null ? "" : "KEY " + edgeKey + " REFERENCES ") + PgqlUtils.printIdentifier(vt.getTableAlias())
        + (vertexKey == null ? "" : " " + vertexKey);
  }

  @Override
  public String toString() {
    return printHead() + " SOURCE " + printEnd(edgeSourceKey, sourceVertexTable, sourceVertexKey) + " DESTINATION "
        + printEnd(edgeDestinationKey, destinationVertexTable, destinationVertexKey) + printLabels();
  }
}
