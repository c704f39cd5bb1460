// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

public class SelectQuery extends GraphQuery {

  private Projection projection;

  public SelectQuery(Projection projection, SchemaQualifiedName graphName, GraphPattern graphPattern, GroupBy groupBy,
      QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    super(graphName, graphPattern, groupBy, having, orderBy, limit, offset);
    this.projection = projection;
  }

  public Projection getProjection() {
    return projection;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.SELECT;
  }

  public void accept(QueryExpressionVisitor v) {
    v.visit(this);
  }

  @Override
  public String toString() {
    return projection + printTail();
  }
}
