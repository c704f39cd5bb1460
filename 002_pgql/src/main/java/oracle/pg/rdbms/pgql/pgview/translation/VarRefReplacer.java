/*
 * Wraps references to chosen variables in a call to SubqueryVisitor.VARREF_FUNCTION, using the
 * matches and replace hooks of ReplaceExpressions. The static helpers apply one visitor to a graph
 * pattern, a single expression, or every clause of a query.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.List;
import java.util.Set;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.ReplaceExpressions;

class VarRefReplacer extends ReplaceExpressions
{
  Set<String> variables;

  VarRefReplacer(Set<String> variables)
  {
    this.variables = variables;
  }

  @Override
  protected boolean matches(QueryExpression expression)
  {
    // Matching is by name, and vertex or edge references are skipped; with {"x"}, x + 1 becomes
    // VARREF_FUNCTION(x) + 1.
    return expression.getExpType() == QueryExpression.ExpressionType.VARREF
           && !GraphPatternTranslator.isVertexOrEdgeReference((QueryExpression.VarRef) expression)
           && variables.contains(((QueryExpression.VarRef) expression).getVariable().getName());
  }

  @Override
  public QueryExpression replace(QueryExpression expression)
  {
    // The original reference becomes the sole argument.
    return new QueryExpression.FunctionCall(SubqueryVisitor.VARREF_FUNCTION, PgqlUtils.buildList(expression));
  }

  static void replaceExpressions(GraphPattern gp, Set<String> variables)
  {
    gp.accept(new VarRefReplacer(variables));
  }

  static void replaceExpressions(QueryExpression exp, Set<String> variables)
  {
    exp.accept(new VarRefReplacer(variables));
  }

  /**
   * One visitor covers select, filters, GROUP BY, ORDER BY and HAVING; havingExp may be null.
   */
  static void replaceExpressions(List<ExpAsVar> subSelectElems, Set<QueryExpression> constraints,
      List<ExpAsVar> groupByElements, List<OrderByElem> orderByElems, QueryExpression havingExp, Set<String> variables)
  {
    VarRefReplacer visitor = new VarRefReplacer(variables);

    for (ExpAsVar selectElement : subSelectElems)
      selectElement.getExp().accept(visitor);
    for (QueryExpression constraint : constraints)
      constraint.accept(visitor);
    for (ExpAsVar groupByElement : groupByElements)
      groupByElement.getExp().accept(visitor);
    for (OrderByElem orderByElem : orderByElems)
      orderByElem.accept(visitor);
    if (havingExp != null)
      havingExp.accept(visitor);
  }
}
