/*
 * Gives expression walkers one overridable hook per kind of variable-reading node, so a subclass
 * overrides only the hooks it needs. The correlation and column checks in QueryTranslator, for
 * example, override the variable, property, aggregation and subquery hooks to set flags. The visit
 * overrides hand each node to its hook, and function calls are routed by exact name. Names with no
 * matching case fall through to the base visitor's ordinary walk.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Walks expressions and patterns, nested subqueries included, and routes each node that refers to a
 * variable to a hook. By default a hook walks into the node's children.
 */
abstract class SubqueryVisitor extends AbstractQueryExpressionVisitor {

  /**
   * Names the function call that stands for a reference into an enclosing query. Such calls reach
   * visitVarRefSubqueryFunction, which the checks in QueryTranslator treat as reading another
   * scope.
   */
  static final String VARREF_FUNCTION = "_ora_varref_function_";

  @Override
  public void visit(VarRef varRef) {
    visitVarRef(varRef);
  }

  @Override
  public void visit(PropertyAccess propertyAccess) {
    visitPropertyAccess(propertyAccess);
  }

  @Override
  public void visit(FunctionCall functionCall) {
    // The String switch matches case-sensitively, so a name spelled differently, such as "ID",
    // takes the default branch and is walked as an ordinary call.
    switch (functionCall.getFunctionName()) {
      case "id":
      case "label":
      case "labels":
        visitIdOrLabelFunction(functionCall);
        break;
      case "vertex_key":
      case "edge_key":
        visitKeyColumnsFunction(functionCall);
        break;
      case VARREF_FUNCTION:
        visitVarRefSubqueryFunction(functionCall);
        break;
      case "is_source_of":
      case "is_destination_of":
        visitIsSourceOrIsDestOfFunction(functionCall);
        break;
      case "has_label":
        visitHasLabelFunction(functionCall);
        break;
      case "matchnum":
      case "element_number":
        visitMatchnumOrElementNumber(functionCall);
        break;
      default:
        super.visit(functionCall);
    }
  }

  @Override
  public void visit(SourceDestinationPredicate predicate) {
    visitSrcDstPredicate(predicate);
  }

  @Override
  public void visit(Aggregation.AggrCount aggregation) {
    // COUNT(*) has no expression to look into
    if (aggregation.getExp() != null) {
      // visitAggregation reads getExp without a null check, so this guard is what keeps COUNT(*)
      // out of it; hooks therefore never see COUNT(*).
      visitAggregation(aggregation);
    }
  }

  @Override
  public void visit(Aggregation.AggrMin aggregation) {
    visitAggregation(aggregation);
  }

  @Override
  public void visit(Aggregation.AggrMax aggregation) {
    visitAggregation(aggregation);
  }

  @Override
  public void visit(Aggregation.AggrSum aggregation) {
    visitAggregation(aggregation);
  }

  @Override
  public void visit(Aggregation.AggrAvg aggregation) {
    visitAggregation(aggregation);
  }

  @Override
  public void visit(Aggregation.AggrArrayAgg aggregation) {
    visitAggregation(aggregation);
  }

  @Override
  public void visit(Aggregation.AggrListagg aggregation) {
    visitAggregation(aggregation);
  }

  /**
   * Empty by default, so a walk that does not override this hook ignores variable references.
   */
  public void visitVarRef(VarRef varRef) {
  }

  /**
   * Empty by default, so the accessed variable is reported only when overridden; QueryTranslator
   * forwards it to visitVarRef.
   */
  public void visitPropertyAccess(PropertyAccess propertyAccess) {
  }

  /**
   * This hook and the ones below default to super.visit, the base visitor's walk into the node's
   * arguments.
   */
  public void visitIdOrLabelFunction(FunctionCall functionCall) {
    super.visit(functionCall);
  }

  public void visitKeyColumnsFunction(FunctionCall functionCall) {
    super.visit(functionCall);
  }

  public void visitVarRefSubqueryFunction(FunctionCall functionCall) {
    super.visit(functionCall);
  }

  public void visitIsSourceOrIsDestOfFunction(FunctionCall functionCall) {
    super.visit(functionCall);
  }

  public void visitSrcDstPredicate(SourceDestinationPredicate predicate) {
    super.visit(predicate);
  }

  public void visitHasLabelFunction(FunctionCall functionCall) {
    super.visit(functionCall);
  }

  public void visitMatchnumOrElementNumber(FunctionCall functionCall) {
    super.visit(functionCall);
  }

  public void visitAggregation(AbstractAggregation aggregation) {
    aggregation.getExp().accept(this);
  }
}
