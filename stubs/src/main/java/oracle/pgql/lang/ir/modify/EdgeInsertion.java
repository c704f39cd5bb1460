// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryEdge;

/** EDGE e BETWEEN src AND dst; getVariable().getSrc()/getDst() are the (matched or inserted) end vertices. */
public class EdgeInsertion extends AbstractInsertion {

  private final QueryEdge edge;

  public EdgeInsertion(QueryEdge edge, List<String> labels, List<SetPropertyExpression> properties) {
    super(labels, properties);
    this.edge = edge;
  }

  @Override
  public QueryEdge getVariable() {
    return edge;
  }

  @Override
  public String toString() {
    return "EDGE " + edge + " BETWEEN " + edge.getSrc() + " AND " + edge.getDst() + printLabelsAndProperties();
  }
}
