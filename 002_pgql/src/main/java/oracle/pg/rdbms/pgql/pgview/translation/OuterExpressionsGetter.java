/*
 * Walks one expression or a whole graph pattern through the SubqueryVisitor callbacks and records,
 * per variable name, the expressions that use a variable not declared in the current scope but
 * present in the outer set. Property accesses, vertex or edge references, id or label calls and
 * has_label calls are recorded whole. An aggregation is searched by a nested walker and the
 * aggregation itself is recorded. Each static entry point makes a fresh walker and returns its
 * map.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;

class OuterExpressionsGetter extends SubqueryVisitor {

    /**
     * Variables declared in the current scope; a name found here is never treated as outer, even
     * if it is also in the outer set.
     */
    private final Map<String, QueryVariable> variables;
    private final Set<String> outerVariables;
    /**
     * Variable name to the expressions that reference it; a name gets a set only on its first
     * recorded use.
     */
    private final Map<String, Set<QueryExpression>> outerExpressions;

    public OuterExpressionsGetter(Map<String, QueryVariable> variables, Set<String> outerVariables) {
        this.variables = variables;
        this.outerVariables = outerVariables;
        this.outerExpressions = new HashMap<String, Set<QueryExpression>>();
    }

    /**
     * An equal expression met twice is stored once, since each name's expressions are kept in a
     * HashSet.
     */
    private void checkOuterVariable(String varName, QueryExpression queryExpression) {
        // if variable is not inner variable but outer
        if (!variables.containsKey(varName) && outerVariables.contains(varName)) {
            if (!outerExpressions.containsKey(varName))
                outerExpressions.put(varName, new HashSet<>());

            outerExpressions.get(varName).add(queryExpression);
        }
    }

    @Override
    public void visitVarRef(VarRef varRef) {
        // Only references GraphPatternTranslator classifies as vertex or edge references are
        // recorded.
        if (GraphPatternTranslator.isVertexOrEdgeReference(varRef))
            checkOuterVariable(varRef.getVariable().getName(), varRef);
    }

    @Override
    public void visitPropertyAccess(PropertyAccess propertyAccess) {
        // Unlike plain references, property access is checked for any variable type.
        checkOuterVariable(propertyAccess.getVariable().getName(), propertyAccess);
    }

    @Override
    public void visitIdOrLabelFunction(FunctionCall functionCall) {
        // Assumes the first argument is a VarRef; the whole call is recorded, not the inner
        // reference.
        QueryVariable var = ((VarRef) functionCall.getArgs().get(0)).getVariable();
        checkOuterVariable(var.getName(), functionCall);
    }

    /**
     * This and the other empty overrides record nothing for their calls.
     */
    @Override
    public void visitKeyColumnsFunction(FunctionCall functionCall) {
        return;
    }

    @Override
    public void visitVarRefSubqueryFunction(FunctionCall functionCall) {
        return;
    }

    @Override
    public void visitIsSourceOrIsDestOfFunction(FunctionCall functionCall) {
        return;
    }

    @Override
    public void visitSrcDstPredicate(SourceDestinationPredicate sourceDestinationPredicate) {
        return;
    }

    @Override
    public void visitHasLabelFunction(FunctionCall functionCall) {
        QueryVariable var = ((VarRef) functionCall.getArgs().get(0)).getVariable();
        checkOuterVariable(var.getName(), functionCall);
    }

    @Override
    public void visitMatchnumOrElementNumber(FunctionCall functionCall) {
        return;
    }

    @Override
    public void visitAggregation(AbstractAggregation agg) {
        // The nested walker uses the same scopes, so count(x.prop) with outer x records
        // count(x.prop) under x here; the inner property access itself is not stored in this
        // walker's map.
        Map<String, Set<QueryExpression>> aggOutVars = getOuterExpressions(agg.getExp(), variables, outerVariables);
        for (String aggOutVar : aggOutVars.keySet()) {
            if (!outerExpressions.containsKey(aggOutVar))
                outerExpressions.put(aggOutVar, new HashSet<>());

            outerExpressions.get(aggOutVar).add(agg);
        }
    }

    /**
     * Each call uses a new walker, so results never carry over between calls; the returned map is
     * that walker's own.
     */
    public static Map<String, Set<QueryExpression>> getOuterExpressions(QueryExpression queryExpression, Map<String, QueryVariable> variables, Set<String> outerVariables) {
        OuterExpressionsGetter outerExpressionsGetter = new OuterExpressionsGetter(variables, outerVariables);
        queryExpression.accept(outerExpressionsGetter);
        return outerExpressionsGetter.outerExpressions;
    }

    /**
     * The third argument plays the outer-variable role, as in the expression variant.
     */
    public static Map<String, Set<QueryExpression>> getOuterExpressions(GraphPattern graphPattern, Map<String, QueryVariable> variables, Set<String> validVariables) {
        OuterExpressionsGetter outerExpressionsGetter = new OuterExpressionsGetter(variables, validVariables);
        graphPattern.accept(outerExpressionsGetter);
        return outerExpressionsGetter.outerExpressions;
    }
}
