// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryVertex;

public class VertexInsertion extends AbstractInsertion {

  private final QueryVertex vertex;

  public VertexInsertion(QueryVertex vertex, List<String> labels, List<SetPropertyExpression> properties) {
    super(labels, properties);
    this.vertex = vertex;
  }

  @Override
  public QueryVertex getVariable() {
    return vertex;
  }

  @Override
  public String toString() {
    return "VERTEX " + vertex + printLabelsAndProperties();
  }
}
