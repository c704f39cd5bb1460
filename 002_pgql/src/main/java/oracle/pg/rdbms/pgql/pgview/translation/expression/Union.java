/*
 * Joins the rendered left and right expressions with UNION ALL, which keeps duplicate rows, and
 * passes the combined text through wrapSubquery.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

public class Union extends TableExpression {

  private final TableExpression left;
  private final TableExpression right;

  public Union(TableExpression left, TableExpression right) {

    this.left = left;
    this.right = right;
  }

  @Override
  public String prettyPrint() {

    String query = left.prettyPrint() + "\nUNION ALL\n" + right.prettyPrint();
    return wrapSubquery(query);
  }
}
