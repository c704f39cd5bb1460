// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.util;

import java.util.ArrayList;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpressionVisitor;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * A visitor whose every visit walks into the child expressions, and into subqueries (select list, graph
 * pattern, group by, having, order by, limit, offset). Override the visits of interest.
 */
public abstract class AbstractQueryExpressionVisitor implements QueryExpressionVisitor {

  /** Visits each child of the expression. */
  protected void visitChildren(QueryExpression e) {
    for (QueryExpression child : new ArrayList<>(e.children())) {
      if (child != null) {
        child.accept(this);
      }
    }
  }

  @Override
  public void visit(QueryExpression.VarRef e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.PropertyAccess e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.BindVariable e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstInteger e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstDecimal e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstString e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstBoolean e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstDate e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstTime e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Constant.ConstTimestamp e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.ArithmeticExpression.Add e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.ArithmeticExpression.Sub e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.ArithmeticExpression.Mul e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.ArithmeticExpression.Div e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.ArithmeticExpression.Mod e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.ArithmeticExpression.UMin e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.StringConcat e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.LogicalExpression.And e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.LogicalExpression.Or e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.LogicalExpression.Not e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.RelationalExpression.Equal e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.RelationalExpression.NotEqual e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.RelationalExpression.Greater e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.RelationalExpression.GreaterEqual e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.RelationalExpression.Less e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.RelationalExpression.LessEqual e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrCount e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrMin e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrMax e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrSum e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrAvg e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrArrayAgg e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Aggregation.AggrListagg e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Function.Exists e) {
    visitChildren(e);
    e.getQuery().accept(this);
  }

  @Override
  public void visit(QueryExpression.ScalarSubquery e) {
    visitChildren(e);
    e.getQuery().accept(this);
  }

  @Override
  public void visit(QueryExpression.FunctionCall e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.Cast e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.CaseExpression e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.IsNull e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.IsNotNull e) { visitChildren(e); }

  @Override
  public void visit(QueryExpression.SourceDestinationPredicate e) { visitChildren(e); }

  @Override
  public void visit(SelectQuery q) {
    for (ExpAsVar e : q.getProjection().getElements()) {
      e.accept(this);
    }
    visitGraphQuery(q);
  }

  /** Walks graph pattern, group by, having, order by, limit and offset. */
  protected void visitGraphQuery(GraphQuery q) {
    if (q.getGraphPattern() != null) {
      q.getGraphPattern().accept(this);
    }
    if (q.getGroupBy() != null) {
      for (ExpAsVar e : q.getGroupBy().getElements()) {
        e.accept(this);
      }
    }
    if (q.getHaving() != null) {
      q.getHaving().accept(this);
    }
    if (q.getOrderBy() != null) {
      for (OrderByElem e : q.getOrderBy().getElements()) {
        e.accept(this);
      }
    }
    if (q.getLimit() != null) {
      q.getLimit().accept(this);
    }
    if (q.getOffset() != null) {
      q.getOffset().accept(this);
    }
  }

  @Override
  public void visit(GraphPattern p) {
    for (VertexPairConnection c : new ArrayList<>(p.getConnections())) {
      if (c instanceof QueryPath) {
        ((QueryPath) c).accept(this);
      }
    }
    for (QueryExpression e : new ArrayList<>(p.getConstraints())) {
      e.accept(this);
    }
  }

  @Override
  public void visit(QueryPath p) {
    for (QueryExpression e : new ArrayList<>(p.getConstraints())) {
      e.accept(this);
    }
  }

  @Override
  public void visit(ExpAsVar e) {
    e.getExp().accept(this);
  }

  @Override
  public void visit(OrderByElem e) {
    e.getExp().accept(this);
  }
}
