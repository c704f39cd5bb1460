/*
 * Placeholder expression that reports itself as a scalar subquery and prints as the literal null;
 * visiting it throws IllegalStateException, so it can only be rendered through toString.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpressionVisitor;

/**
 * Represents a null subquery.
 *
 */
public class NullExpression implements QueryExpression {

  @Override
  public ExpressionType getExpType() {

    return QueryExpression.ExpressionType.SCALAR_SUBQUERY;
  }

  @Override
  public void accept(QueryExpressionVisitor v) {

    throw new IllegalStateException();
  }

  @Override
  public String toString() {

    return "null";
  }

}
