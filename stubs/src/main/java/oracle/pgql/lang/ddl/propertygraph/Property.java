// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;

/** A label property: value expression AS name. A plain column is a VarRef named after the column. */
public class Property {

  private final QueryExpression valueExpression;
  private final String propertyName;

  public Property(QueryExpression valueExpression, String propertyName) {
    this.valueExpression = valueExpression;
    this.propertyName = propertyName;
  }

  public QueryExpression getValueExpression() {
    return valueExpression;
  }

  public String getPropertyName() {
    return propertyName;
  }

  /** e.g. {@code SALARY * 12 AS "pay$"}: valid both as PGQL and as a SQL select item. */
  @Override
  public String toString() {
    return valueExpression + " AS " + PgqlUtils.printIdentifier(propertyName);
  }
}
