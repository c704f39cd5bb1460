// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** An expression with a name: select item, GROUP BY item. */
public class ExpAsVar extends QueryVariable {

  private QueryExpression exp;

  public ExpAsVar(QueryExpression exp, String name, boolean anonymous) {
    super(name, anonymous);
    this.exp = exp;
  }

  public QueryExpression getExp() {
    return exp;
  }

  public void setExp(QueryExpression exp) {
    this.exp = exp;
  }

  public void accept(QueryExpressionVisitor v) {
    v.visit(this);
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EXP_AS_VAR;
  }

  @Override
  public String toString() {
    return exp + (anonymous ? "" : " AS " + PgqlUtils.printIdentifier(name));
  }
}
