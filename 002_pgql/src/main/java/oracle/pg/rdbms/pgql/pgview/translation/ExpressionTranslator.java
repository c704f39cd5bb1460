/*
 * Turns a PGQL expression tree into a SQL string by recursion through translate. Each node is
 * first offered to the scope. A Branch resolves variables, properties, endpoint tests, built-in
 * functions and element comparisons of its own pattern. Without a branch, the QueryTranslator's
 * column lookup is used instead. Only the nodes that the scope leaves unresolved reach the generic
 * switch. References that are still unresolved go to the parent translator of the query, and each
 * subquery is translated by a new QueryTranslator that receives this translator. Boolean literals
 * in condition position become the 1=1 and 1=0 strings, which AND, OR and NOT fold away.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.CaseExpression;
import oracle.pgql.lang.ir.QueryExpression.Cast;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.SelectQuery;

/**
 * Translates PGQL expressions into SQL. References to the variables of the query are resolved by the
 * scope (a branch of the pattern, or the columns of the union of branches); references to variables
 * of an enclosing query go to the translator in whose scope the subquery stands.
 */
class ExpressionTranslator {

  /**
   * The same strings that Branch returns for conditions it decides alone, so the equality checks
   * below recognise them.
   */
  private static final String TRUE = GraphPatternTranslator.TRUE, FALSE = GraphPatternTranslator.FALSE;

  private final QueryTranslator query;
  /** The branch whose tables the variables read; null above the union, where they read its columns. */
  final GraphPatternTranslator.Branch branch;

  ExpressionTranslator(QueryTranslator query, GraphPatternTranslator.Branch branch) {
    this.query = query;
    this.branch = branch;
  }

  QueryTranslator query() {
    return query;
  }

  /**
   * The vertex or edge variable that owns the columns a property access reads.
   */
  static QueryVariable getQueryVariable(QueryVariable v) {
    return v;
  }

  /** The expression as a SQL condition. */
  String predicate(QueryExpression e) {
    // A boolean literal used as a condition becomes 1=1 or 1=0 so that logical and NOT can fold
    // it; used as a value, translate gives 'Y' or 'N' instead.
    if (e.getExpType() == QueryExpression.ExpressionType.BOOLEAN) {
      return (Boolean) ((Constant<?>) e).getValue() ? TRUE : FALSE;
    }
    return translate(e);
  }

  String translate(QueryExpression e) {
    // The scope goes first, and a non-null result replaces the switch entirely, so a Branch can
    // turn EQUAL between two vertex references into a key comparison.
    String resolved = branch != null ? branch.resolve(e, this) : query.column(e);
    if (resolved != null) {
      return resolved;
    }
    switch (e.getExpType()) {
      case VARREF:
        QueryVariable var = ((VarRef) e).getVariable();
        // A variable that names an expression is replaced by the translation of that expression.
        if (var instanceof ExpAsVar) {
          return translate(((ExpAsVar) var).getExp());
        }
        // A variable reference that neither the scope nor an expression alias accounts for must
        // belong to an enclosing query.
        return outer(e);
      case PROP_ACCESS:
        return outer(e);
      case BIND_VARIABLE:
        return BindValueInfo.getBvEncoding((QueryExpression.BindVariable) e);
      case INTEGER:
      case DECIMAL:
        return String.valueOf(((Constant<?>) e).getValue());
      case STRING:
        return DbmsUtils.escapeAndEnquoteLiteral((String) ((Constant<?>) e).getValue(), false);
      case BOOLEAN:
        // As a value, a boolean is the character Y or N, not a SQL condition.
        return (Boolean) ((Constant<?>) e).getValue() ? "'Y'" : "'N'";
      case DATE:
        return "DATE '" + ((Constant<?>) e).getValue() + "'";
      case TIME:
        return "TIME '" + ((Constant<?>) e).getValue() + "'";
      case TIMESTAMP:
        // Nine fractional digits keep full nanosecond precision, so half a second prints as
        // .500000000.
        return "TIMESTAMP '" + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS")
            .format((java.time.temporal.TemporalAccessor) ((Constant<?>) e).getValue()) + "'";
      case ADD:
        return binary(e, " + ");
      case SUB:
        return binary(e, " - ");
      case MUL:
        return binary(e, " * ");
      case DIV:
        return binary(e, " / ");
      case MOD:
        // PGQL modulo is written as the MOD function, not as an infix operator.
        return "MOD(" + translate(((BinaryExpression) e).getExp1()) + ", " + translate(((BinaryExpression) e).getExp2())
            + ")";
      case UMIN:
        // The operand is parenthesised, so negating a - b gives -(a - b) and not -a - b.
        return "-(" + translate(((UnaryExpression) e).getExp()) + ")";
      case STRING_CONCAT:
        return binary(e, " || ");
      case AND:
        // For AND, 1=1 is neutral and 1=0 absorbs; for OR the roles swap.
        return logical((BinaryExpression) e, " AND ", TRUE, FALSE);
      case OR:
        return logical((BinaryExpression) e, " OR ", FALSE, TRUE);
      case NOT:
        String not = predicate(((UnaryExpression) e).getExp());
        // NOT of a folded constant flips the constant, so NOT over 1=1 yields 1=0 rather than NOT
        // (1=1).
        return not.equals(TRUE) ? FALSE : not.equals(FALSE) ? TRUE : "NOT (" + not + ")";
      case EQUAL:
        return binary(e, " = ");
      case NOT_EQUAL:
        return binary(e, " <> ");
      case GREATER:
        return binary(e, " > ");
      case GREATER_EQUAL:
        return binary(e, " >= ");
      case LESS:
        return binary(e, " < ");
      case LESS_EQUAL:
        return binary(e, " <= ");
      case IS_NULL:
        return "(" + translate(((UnaryExpression) e).getExp()) + " IS NULL)";
      case IS_NOT_NULL:
        return "(" + translate(((UnaryExpression) e).getExp()) + " IS NOT NULL)";
      case CAST:
        return "CAST(" + translate(((Cast) e).getExp()) + " AS " + ((Cast) e).getTargetTypeName() + ")";
      case CASE:
        return caseExpression((CaseExpression) e);
      case AGGR_COUNT:
        return aggregation("COUNT", (AbstractAggregation) e);
      case AGGR_MIN:
        return aggregation("MIN", (AbstractAggregation) e);
      case AGGR_MAX:
        return aggregation("MAX", (AbstractAggregation) e);
      case AGGR_SUM:
        return aggregation("SUM", (AbstractAggregation) e);
      case AGGR_AVG:
        return aggregation("AVG", (AbstractAggregation) e);
      case AGGR_ARRAY_AGG:
        return aggregation("JSON_ARRAYAGG", (AbstractAggregation) e);
      case AGGR_LISTAGG:
        AggrListagg listagg = (AggrListagg) e;
        // Without a separator LISTAGG gets one argument; otherwise the separator is escaped,
        // quoted and passed as the second argument.
        String separator = listagg.getSeparator() == null ? ""
            : ", " + DbmsUtils.escapeAndEnquoteLiteral(listagg.getSeparator(), false);
        return "LISTAGG(" + (listagg.isDistinct() ? "DISTINCT " : "") + translate(listagg.getExp()) + separator + ")";
      case EXISTS:
        return "EXISTS " + subquery(((QueryExpression.Function.Exists) e).getQuery());
      case SCALAR_SUBQUERY:
        return subquery(((QueryExpression.ScalarSubquery) e).getQuery());
      case FUNCTION_CALL:
        return function((FunctionCall) e);
      default:
        throw new PgqlToSqlException("Expression " + e + " is not supported");
    }
  }

  /** AND and OR, folding the constant conditions of label tests. */
  private String logical(BinaryExpression e, String operator, String neutral, String absorbing) {
    // Both operands are translated before any folding, so an unsupported expression on either side
    // still throws, even when the other side absorbs.
    String p1 = predicate(e.getExp1()), p2 = predicate(e.getExp2());
    // For example, a has_label that is false on this branch, ANDed with x, gives 1=0, and 1=1 OR x
    // gives 1=1.
    if (p1.equals(absorbing) || p2.equals(absorbing)) {
      return absorbing;
    }
    // A neutral side is dropped, so 1=1 AND (a = b) gives (a = b); with no constant on either side
    // the result is (p1 AND p2).
    return p1.equals(neutral) ? p2 : p2.equals(neutral) ? p1 : "(" + p1 + operator + p2 + ")";
  }

  private String binary(QueryExpression e, String operator) {
    BinaryExpression b = (BinaryExpression) e;
    return "(" + translate(b.getExp1()) + operator + translate(b.getExp2()) + ")";
  }

  private String aggregation(String name, AbstractAggregation a) {
    // A missing operand means COUNT(*); otherwise the output looks like COUNT(DISTINCT x).
    return name + "(" + (a.isDistinct() ? "DISTINCT " : "") + (a.getExp() == null ? "*" : translate(a.getExp())) + ")";
  }

  private String caseExpression(CaseExpression c) {
    StringBuilder sql = new StringBuilder("CASE");
    if (c.getOperand() != null) {
      sql.append(' ').append(translate(c.getOperand()));
    }
    List<QueryExpression> whenThen = c.getWhenThenExps();
    // The WHEN and THEN expressions alternate in one flat list, so stepping by two puts each WHEN
    // at i and its THEN at i + 1.
    for (int i = 0; i < whenThen.size(); i += 2) {
      QueryExpression when = whenThen.get(i);
      // A searched CASE has no operand, so its WHEN parts are conditions and go through predicate;
      // a simple CASE compares values, so plain translate is used.
      sql.append(" WHEN ").append(c.getOperand() == null ? predicate(when) : translate(when)).append(" THEN ")
          .append(translate(whenThen.get(i + 1)));
    }
    if (c.getElseExp() != null) {
      sql.append(" ELSE ").append(translate(c.getElseExp()));
    }
    return sql.append(" END").toString();
  }

  private String function(FunctionCall f) {
    List<QueryExpression> args = f.getArgs();
    if (f.getSchemaName() == null && f.getPackageName() == null) {
      switch (f.getFunctionName()) {
        // The SubqueryVisitor puts this call in place of a reference to an outer query, and its
        // single argument is translated in the enclosing scope.
        case SubqueryVisitor.VARREF_FUNCTION:
          return outer(args.get(0));
        case "vertex_equal":
        case "edge_equal":
          return "(" + translate(args.get(0)) + " = " + translate(args.get(1)) + ")";
        // Emits every pair once, n(n-1)/2 inequalities: with arguments a, b and c it gives (a <> b
        // AND a <> c AND b <> c), and with fewer than two arguments it gives 1=1.
        case "all_different":
          List<String> different = new ArrayList<>();
          for (int i = 0; i < args.size(); i++) {
            for (int j = i + 1; j < args.size(); j++) {
              different.add(translate(args.get(i)) + " <> " + translate(args.get(j)));
            }
          }
          return different.isEmpty() ? TRUE : "(" + String.join(" AND ", different) + ")";
        // A Branch answers these when their first argument is one of its variables, so reaching
        // this point means no scope resolved them.
        case "id":
        case "vertex_id":
        case "edge_id":
        case "label":
        case "labels":
        case "has_label":
        case "vertex_key":
        case "edge_key":
        case "in_degree":
        case "out_degree":
        case "is_source_of":
        case "is_destination_of":
        case "matchnum":
        case "element_number":
          throw new PgqlToSqlException("Function " + f.getFunctionName() + " is not supported for " + args);
        default:
          break;
      }
    }
    // Any other call becomes a SQL function call with its schema and package prefixes when
    // present, as in S.P.F(a, b).
    String name = (f.getSchemaName() == null ? "" : f.getSchemaName() + ".")
        + (f.getPackageName() == null ? "" : f.getPackageName() + ".") + f.getFunctionName();
    return name + "(" + args.stream().map(this::translate).collect(Collectors.joining(", ")) + ")";
  }

  /** A reference to a variable of an enclosing query. */
  private String outer(QueryExpression e) {
    // A top-level query has no parent, so a reference that no scope resolved ends here with an
    // error.
    if (query.parent == null) {
      throw new PgqlToSqlException("Unresolved reference " + e);
    }
    return query.parent.translate(e);
  }

  private String subquery(SelectQuery select) {
    // The subquery's translator is handed this translator, which is where its outer references
    // come back to through query.parent.
    TableExpression te = new QueryTranslator(query.mc, query.ctx, this).translate(select);
    te.isSubquery = true;
    return te.prettyPrint();
  }
}
