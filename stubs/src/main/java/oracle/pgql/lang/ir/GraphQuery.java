// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** A SELECT or a modify query: graph pattern plus the clauses after it (all null when absent). */
public abstract class GraphQuery implements PgqlStatement {

  private SchemaQualifiedName graphName;
  private GraphPattern graphPattern;
  private GroupBy groupBy;
  private QueryExpression having;
  private OrderBy orderBy;
  private QueryExpression limit;
  private QueryExpression offset;

  protected GraphQuery(SchemaQualifiedName graphName, GraphPattern graphPattern, GroupBy groupBy,
      QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    this.graphName = graphName;
    this.graphPattern = graphPattern;
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy;
    this.limit = limit;
    this.offset = offset;
  }

  /** The ON graph, null when there is none. */
  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  public void setGraphName(SchemaQualifiedName graphName) {
    this.graphName = graphName;
  }

  /** null for a modify query without MATCH. */
  public GraphPattern getGraphPattern() {
    return graphPattern;
  }

  public void setGraphPattern(GraphPattern graphPattern) {
    this.graphPattern = graphPattern;
  }

  public GroupBy getGroupBy() {
    return groupBy;
  }

  public void setGroupBy(GroupBy groupBy) {
    this.groupBy = groupBy;
  }

  public QueryExpression getHaving() {
    return having;
  }

  public void setHaving(QueryExpression having) {
    this.having = having;
  }

  public OrderBy getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(OrderBy orderBy) {
    this.orderBy = orderBy;
  }

  public QueryExpression getLimit() {
    return limit;
  }

  public void setLimit(QueryExpression limit) {
    this.limit = limit;
  }

  public QueryExpression getOffset() {
    return offset;
  }

  public void setOffset(QueryExpression offset) {
    this.offset = offset;
  }

  /** FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT ... OFFSET ..., as PGQL text. */
  protected String printTail() {
    StringBuilder sb = new StringBuilder();
    if (graphPattern != null) {
      sb.append(" FROM ").append(graphPattern.toString(graphName == null ? "" : " ON " + graphName));
    }
    if (groupBy != null) {
      sb.append(' ').append(groupBy);
    }
    if (having != null) {
      sb.append(" HAVING ").append(having);
    }
    if (orderBy != null) {
      sb.append(' ').append(orderBy);
    }
    if (limit != null) {
      sb.append(" LIMIT ").append(limit);
    }
    if (offset != null) {
      sb.append(" OFFSET ").append(offset);
    }
    return sb.toString();
  }
}
