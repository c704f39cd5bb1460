// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

public class QueryVertex extends QueryVariable {

  public QueryVertex(String name, boolean anonymous) {
    super(name, anonymous);
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.VERTEX;
  }
}
