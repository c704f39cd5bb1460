// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.StatementType;

/** CALL [[schema.]package.]routine ( args ). */
public class CallStatement implements PgqlStatement {

  private final String schemaName;
  private final String packageName;
  private final String routineName;
  private final List<QueryExpression> argumentList;

  public CallStatement(String schemaName, String packageName, String routineName, List<QueryExpression> argumentList) {
    this.schemaName = schemaName;
    this.packageName = packageName;
    this.routineName = routineName;
    this.argumentList = argumentList;
  }

  /** null when the routine is not package-qualified. */
  public String getPackageName() {
    return packageName;
  }

  public String getRoutineName() {
    return routineName;
  }

  public List<QueryExpression> getArgumentList() {
    return argumentList;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.CALL;
  }

  @Override
  public String toString() {
    return "CALL " + (schemaName == null ? "" : PgqlUtils.printIdentifier(schemaName) + ".")
        + (packageName == null ? "" : PgqlUtils.printIdentifier(packageName) + ".")
        + PgqlUtils.printIdentifier(routineName) + "("
        + argumentList.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
  }
}
