/*
 * Wraps chosen expressions in a function call named by SubqueryVisitor.VARREF_FUNCTION while the
 * ReplaceExpressions pass walks the tree; only expressions found in the given set are replaced.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Set;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.util.ReplaceExpressions;

class ExpressionToVarRefReplacer extends ReplaceExpressions{

    private final Set<QueryExpression> replacedExpressions;

    ExpressionToVarRefReplacer(Set<QueryExpression> replacedExpressions) {
        this.replacedExpressions = replacedExpressions;
    }

    @Override
    protected boolean matches(QueryExpression expression) {
        return replacedExpressions.contains(expression);
    }

    @Override
    public QueryExpression replace(QueryExpression expression) {
        // The matched expression becomes the call's only argument, so it is wrapped rather than
        // dropped.
        return new FunctionCall(SubqueryVisitor.VARREF_FUNCTION, PgqlUtils.buildList(expression));
    }
}
