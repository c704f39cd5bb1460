// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class PgqlUtils {

  private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Z][A-Z0-9_]*");

  /** The identifier as PGQL text: unquoted when it reads back the same unquoted (upper case), else quoted. */
  public static String printIdentifier(String identifier) {
    return printIdentifier(identifier, false);
  }

  /** With alwaysQuote the identifier is always double-quoted; embedded quotes are doubled. */
  public static String printIdentifier(String identifier, boolean alwaysQuote) {
    if (!alwaysQuote && PLAIN_IDENTIFIER.matcher(identifier).matches()) {
      return identifier;
    }
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /** The variables referenced (VarRef, PropertyAccess) anywhere in the expression, subqueries included. */
  public static Set<QueryVariable> getVariables(QueryExpression exp) {
    Set<QueryVariable> result = new LinkedHashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.VarRef varRef) {
        result.add(varRef.getVariable());
      }

      @Override
      public void visit(QueryExpression.PropertyAccess propertyAccess) {
        result.add(propertyAccess.getVariable());
      }
    });
    return result;
  }
}
