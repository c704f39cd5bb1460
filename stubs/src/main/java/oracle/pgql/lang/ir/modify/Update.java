// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.QueryExpression.VarRef;

/** x SET ( x.p = e, ... ). */
public class Update {

  private final VarRef element;
  private final List<SetPropertyExpression> setPropertyExpressions;

  public Update(VarRef element, List<SetPropertyExpression> setPropertyExpressions) {
    this.element = element;
    this.setPropertyExpressions = setPropertyExpressions;
  }

  public VarRef getElement() {
    return element;
  }

  public List<SetPropertyExpression> getSetPropertyExpressions() {
    return setPropertyExpressions;
  }

  @Override
  public String toString() {
    return element + " SET (" + setPropertyExpressions.stream().map(String::valueOf)
        .collect(Collectors.joining(", ")) + ")";
  }
}
