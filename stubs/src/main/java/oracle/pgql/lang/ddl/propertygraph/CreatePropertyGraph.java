// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

/** CREATE PROPERTY GRAPH; edge tables are empty when there is no EDGE TABLES clause, options null without OPTIONS. */
public class CreatePropertyGraph implements PgqlStatement {

  private SchemaQualifiedName graphName;
  private List<VertexTable> vertexTables;
  private List<EdgeTable> edgeTables;
  private List<String> options;

  public CreatePropertyGraph(SchemaQualifiedName graphName, List<VertexTable> vertexTables,
      List<EdgeTable> edgeTables, List<String> options) {
    this.graphName = graphName;
    this.vertexTables = vertexTables;
    this.edgeTables = edgeTables;
    this.options = options;
  }

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  public List<VertexTable> getVertexTables() {
    return vertexTables;
  }

  public void setVertexTables(List<VertexTable> vertexTables) {
    this.vertexTables = vertexTables;
  }

  public List<EdgeTable> getEdgeTables() {
    return edgeTables;
  }

  public void setEdgeTables(List<EdgeTable> edgeTables) {
    this.edgeTables = edgeTables;
  }

  /** The OPTIONS identifiers as written (unquoted ones upper-cased), null without OPTIONS. */
  public List<String> getOptions() {
    return options;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.CREATE_PROPERTY_GRAPH;
  }

  protected String printBaseGraphs() {
    return "";
  }

  @Override
  public String toString() {
    return "CREATE PROPERTY GRAPH " + graphName + printBaseGraphs()
        + (vertexTables.isEmpty() ? "" : " VERTEX TABLES (" + vertexTables.stream().map(String::valueOf)
            .collect(Collectors.joining(", ")) + ")")
        + (edgeTables.isEmpty() ? "" : " EDGE TABLES (" + edgeTables.stream().map(String::valueOf)
            .collect(Collectors.joining(", ")) + ")")
        + (options == null ? "" : " OPTIONS (" + String.join(", ", options) + ")");
  }
}
