// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

/** INSERT / UPDATE / DELETE clauses in query order, with an optional FROM MATCH. */
public class ModifyQuery extends GraphQuery {

  private final List<Modification> modifications;

  public ModifyQuery(List<Modification> modifications, SchemaQualifiedName graphName, GraphPattern graphPattern,
      GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    super(graphName, graphPattern, groupBy, having, orderBy, limit, offset);
    this.modifications = modifications;
  }

  public List<Modification> getModifications() {
    return modifications;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.GRAPH_MODIFY;
  }

  @Override
  public String toString() {
    return modifications.stream().map(String::valueOf).collect(Collectors.joining(" ")) + printTail();
  }
}
