// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;

/** x.prop = value, in INSERT ... PROPERTIES ( ... ) and UPDATE x SET ( ... ). */
public class SetPropertyExpression {

  private final PropertyAccess propertyAccess;
  private QueryExpression valueExpression;

  public SetPropertyExpression(PropertyAccess propertyAccess, QueryExpression valueExpression) {
    this.propertyAccess = propertyAccess;
    this.valueExpression = valueExpression;
  }

  public PropertyAccess getPropertyAccess() {
    return propertyAccess;
  }

  public QueryExpression getValueExpression() {
    return valueExpression;
  }

  @Override
  public String toString() {
    return propertyAccess + " = " + valueExpression;
  }
}
