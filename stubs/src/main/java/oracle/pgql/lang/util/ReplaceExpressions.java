// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.SelectQuery;

/**
 * Walks like {@link AbstractQueryExpressionVisitor} and substitutes every child expression for which
 * {@link #matches} holds by {@link #replace} (the replacement is not walked). The expression an
 * {@code accept} starts from is never replaced itself.
 */
public abstract class ReplaceExpressions extends AbstractQueryExpressionVisitor {

  protected abstract boolean matches(QueryExpression exp);

  public abstract QueryExpression replace(QueryExpression exp);

  /** Returns the replacement of exp, or exp walked in place. */
  protected QueryExpression substitute(QueryExpression exp) {
    if (exp == null) {
      return null;
    }
    if (matches(exp)) {
      return replace(exp);
    }
    exp.accept(this);
    return exp;
  }

  @Override
  protected void visitChildren(QueryExpression e) {
    List<QueryExpression> children = e.children();
    for (int i = 0; i < children.size(); i++) {
      QueryExpression child = children.get(i);
      QueryExpression replaced = substitute(child);
      if (replaced != child) {
        e.setChild(i, replaced);
      }
    }
  }

  private void substituteAll(Set<QueryExpression> exps) {
    List<QueryExpression> result = new ArrayList<>();
    for (QueryExpression exp : new ArrayList<>(exps)) {
      result.add(substitute(exp));
    }
    // rebuilt in place: children may have changed the hash codes
    exps.clear();
    exps.addAll(result);
  }

  @Override
  protected void visitGraphQuery(GraphQuery q) {
    if (q.getGraphPattern() != null) {
      q.getGraphPattern().accept(this);
    }
    if (q.getGroupBy() != null) {
      q.getGroupBy().getElements().forEach(e -> e.accept(this));
    }
    if (q.getOrderBy() != null) {
      q.getOrderBy().getElements().forEach(e -> e.accept(this));
    }
    q.setHaving(substitute(q.getHaving()));
    q.setLimit(substitute(q.getLimit()));
    q.setOffset(substitute(q.getOffset()));
  }

  @Override
  public void visit(SelectQuery q) {
    for (ExpAsVar e : q.getProjection().getElements()) {
      e.accept(this);
    }
    visitGraphQuery(q);
  }

  @Override
  public void visit(GraphPattern p) {
    p.getConnections().stream().filter(c -> c instanceof QueryPath).forEach(c -> ((QueryPath) c).accept(this));
    substituteAll(p.getConstraints());
  }

  @Override
  public void visit(QueryPath p) {
    substituteAll(p.getConstraints());
  }

  @Override
  public void visit(ExpAsVar e) {
    e.setExp(substitute(e.getExp()));
  }

  @Override
  public void visit(OrderByElem e) {
    e.setExp(substitute(e.getExp()));
  }
}
