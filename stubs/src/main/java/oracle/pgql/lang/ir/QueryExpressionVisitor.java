// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** One visit overload per concrete IR expression class, plus the IR nodes that hold expressions. */
public interface QueryExpressionVisitor {
  /**
   * This stub has no visit overloads for the time-zone constant classes, ConstTimeWithTimezone and
   * ConstTimestampWithTimezone, which the PGQL library's visitor declares.
   */
  void visit(QueryExpression.VarRef e);

  void visit(QueryExpression.PropertyAccess e);

  void visit(QueryExpression.BindVariable e);

  void visit(QueryExpression.Constant.ConstInteger e);

  void visit(QueryExpression.Constant.ConstDecimal e);

  void visit(QueryExpression.Constant.ConstString e);

  void visit(QueryExpression.Constant.ConstBoolean e);

  void visit(QueryExpression.Constant.ConstDate e);

  void visit(QueryExpression.Constant.ConstTime e);

  void visit(QueryExpression.Constant.ConstTimestamp e);

  void visit(QueryExpression.ArithmeticExpression.Add e);

  void visit(QueryExpression.ArithmeticExpression.Sub e);

  void visit(QueryExpression.ArithmeticExpression.Mul e);

  void visit(QueryExpression.ArithmeticExpression.Div e);

  void visit(QueryExpression.ArithmeticExpression.Mod e);

  void visit(QueryExpression.ArithmeticExpression.UMin e);

  void visit(QueryExpression.StringConcat e);

  void visit(QueryExpression.LogicalExpression.And e);

  void visit(QueryExpression.LogicalExpression.Or e);

  void visit(QueryExpression.LogicalExpression.Not e);

  void visit(QueryExpression.RelationalExpression.Equal e);

  void visit(QueryExpression.RelationalExpression.NotEqual e);

  void visit(QueryExpression.RelationalExpression.Greater e);

  void visit(QueryExpression.RelationalExpression.GreaterEqual e);

  void visit(QueryExpression.RelationalExpression.Less e);

  void visit(QueryExpression.RelationalExpression.LessEqual e);

  void visit(QueryExpression.Aggregation.AggrCount e);

  void visit(QueryExpression.Aggregation.AggrMin e);

  void visit(QueryExpression.Aggregation.AggrMax e);

  void visit(QueryExpression.Aggregation.AggrSum e);

  void visit(QueryExpression.Aggregation.AggrAvg e);

  void visit(QueryExpression.Aggregation.AggrArrayAgg e);

  void visit(QueryExpression.Aggregation.AggrListagg e);

  void visit(QueryExpression.Function.Exists e);

  void visit(QueryExpression.ScalarSubquery e);

  void visit(QueryExpression.FunctionCall e);

  void visit(QueryExpression.Cast e);

  void visit(QueryExpression.CaseExpression e);

  void visit(QueryExpression.IsNull e);

  void visit(QueryExpression.IsNotNull e);

  void visit(QueryExpression.SourceDestinationPredicate e);

  void visit(SelectQuery e);

  void visit(GraphPattern e);

  void visit(QueryPath e);

  void visit(ExpAsVar e);

  void visit(OrderByElem e);
}
