// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

/** CREATE PROPERTY GRAPH ... BASE GRAPHS ( ... ) [VERTEX TABLES ...] [EDGE TABLES ...] [OPTIONS ...]. */
public class CreateSuperPropertyGraph extends CreatePropertyGraph {

  private final List<BaseGraph> baseGraphs;

  public CreateSuperPropertyGraph(SchemaQualifiedName graphName, List<BaseGraph> baseGraphs,
      List<VertexTable> vertexTables, List<EdgeTable> edgeTables, List<String> options) {
    super(graphName, vertexTables, edgeTables, options);
    this.baseGraphs = baseGraphs;
  }

  public List<BaseGraph> getBaseGraphs() {
    return baseGraphs;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.CREATE_SUPER_PROPERTY_GRAPH;
  }

  @Override
  protected String printBaseGraphs() {
    return " BASE GRAPHS (" + baseGraphs.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
  }
}
