package oracle.pg.rdbms.pgql.pgview.translation.expression;

/**
 * A SQL fragment of the PG view translation.
 */
public abstract class TableExpression {

  /**
   * Whether the fragment is used as a subquery and so printed in parentheses.
   */
  public boolean isSubquery;
  /**
   * Whether a subquery is printed as LATERAL.
   */
  public boolean isLateral;
  /**
   * Whether a projection re-selects its aliases in an outer select.
   */
  public boolean needsAliasWrap;
  /**
   * Temporary table holding the MATCH results a modification reads.
   */
  public String gttTableName;

  public abstract String prettyPrint();

  public void needsAliasWrap() {

    needsAliasWrap = true;
  }

  /**
   * Returns sql unchanged unless isSubquery is set. A lateral subquery prints as "LATERAL (sql)",
   * so isLateral has no effect on its own.
   */
  protected String wrapSubquery(String sql) {

    if (!isSubquery) {
      return sql;
    }
    return (isLateral ? "LATERAL " : "") + "(" + sql + ")";
  }
}
