/*
 * Renders an SQL SELECT from pieces that are already translated: an optional WITH prefix, the
 * select list, FROM items printed by their own prettyPrint, and optional WHERE, GROUP BY, HAVING,
 * ORDER BY, OFFSET and FETCH clauses. When an alias wrap is requested, the query is nested in an
 * outer SELECT of the aliases alone and the WITH prefix is dropped.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

public class Projection extends TableExpression {

  private final boolean isDistinct;
  private String withClause;
  private final List<Pair<String, String>> selectElements;
  private final List<TableExpression> tables;
  private final String whereExpression;
  private final List<String> groupByElements;
  private final String havingExpression;
  private final List<String> orderByElements;
  private final String offset;
  private final String limit;
  /**
   * True when any FROM item is a Projection, Union or EmptyProjection that is not flagged as a
   * subquery; the whole comma-joined FROM list is then put in parentheses.
   */
  private final boolean isWrapperQuery;

  public Projection(boolean isDistinct, boolean isLateral, String withClause,
      List<Pair<String, String>> selectElements, List<TableExpression> tables,
      String whereExpression, List<String> groupByElements, String havingExpression,
      List<String> orderByElements, String offset, String limit) {

    this.isDistinct = isDistinct;
    this.isLateral = isLateral;
    this.withClause = withClause;
    this.selectElements = selectElements;
    this.tables = tables;
    this.whereExpression = whereExpression;
    this.groupByElements = groupByElements;
    this.havingExpression = havingExpression;
    this.orderByElements = orderByElements;
    this.offset = offset;
    this.limit = limit;
    isWrapperQuery = tables.stream().anyMatch(x -> !(x.isSubquery) && (x instanceof Projection
        || x instanceof Union || x instanceof EmptyProjection));
  }

  @Override
  public void needsAliasWrap() {

    super.needsAliasWrap();
    // Clearing the WITH clause also removes the NO_MERGE hint, because the hint is emitted only
    // when withClause is non-empty.
    withClause = "";
  }

  @Override
  public String prettyPrint() {

    String distinctString = isDistinct ? "DISTINCT " : "";
    String selectString = getSelectElementsString(false);
    String noMergeHint = withClause.isEmpty() ? "" : "/*+ NO_MERGE */ ";

    String fromString = tables.size() > 0 ?
        tables.stream().map(TableExpression::prettyPrint).collect(Collectors.joining(", "))
        : "SYS.DUAL";
    String whereString = getWhereString();

    String groupByString = getGroupByString();
    String havingString = havingExpression == null ? "" : "\nHAVING " + havingExpression;
    String orderByString = getOrderByString();

    // An empty string means no clause; offset 10 and limit 5 give OFFSET 10 ROWS followed by FETCH
    // NEXT 5 ROWS ONLY.
    String offsetString = "".equals(offset) ? "" : "\nOFFSET " + offset + " ROWS";
    String limitString = "".equals(limit) ? "" : "\nFETCH NEXT " + limit + " ROWS ONLY";
    if (isWrapperQuery) {
      fromString = "(" + fromString + ")";
    }
    String query = "SELECT " + noMergeHint + distinctString + selectString + "\n" + "FROM "
        + fromString + whereString + groupByString + havingString + orderByString + offsetString
        + limitString;
    if (needsAliasWrap) {
      // The outer query lists only the quoted aliases, because the inner expressions are not
      // visible outside the subquery.
      query = "SELECT " + getSelectElementsString(true) + " FROM (" + query + ")";
    }
    query = wrapSubquery(query);
    return withClause + query;
  }

  private String getSelectElementsString(boolean aliasOnly) {

    // An empty select list prints 1 so the SELECT stays valid.
    return selectElements.isEmpty() ? "1"
        : selectElements.stream().map(s -> getSelectForm(s, aliasOnly))
            .collect(Collectors.joining(", "));
  }

  private String getSelectForm(Pair<String, String> selectable, boolean aliasOnly) {

    // A pair without an alias prints its expression as is; with an alias it prints expr AS alias,
    // or only the alias when aliasOnly is set or the expression is null.
    if (selectable.second == null) {
      return selectable.first;
    }
    String alias = PgqlUtils.escapeAndEnquoteIdentifier(selectable.second);
    if (!aliasOnly && selectable.first != null) {
      return selectable.first + " AS " + alias;
    }
    return alias;
  }

  private String getWhereString() {

    // The WHERE expression must be non-null; an empty string leaves out the WHERE clause.
    if (whereExpression.isEmpty()) {
      return whereExpression;
    }
    return "\nWHERE " + whereExpression;
  }

  private String getGroupByString() {

    String groupByString = "";
    if (groupByElements.size() > 0) {
      groupByString = "\nGROUP BY " + groupByElements.stream().collect(Collectors.joining(", "));
    }
    return groupByString;
  }

  private String getOrderByString() {

    String orderByString = "";
    if (orderByElements.size() > 0) {
      orderByString = "\nORDER BY " + orderByElements.stream().collect(Collectors.joining(", "));
    }
    return orderByString;
  }
}
