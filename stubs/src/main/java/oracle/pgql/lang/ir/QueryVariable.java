// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.Objects;

/** A variable of a query; two variables are equal when they have the same class and name. */
public abstract class QueryVariable {

  public enum VariableType {
    VERTEX, EDGE, PATH, EXP_AS_VAR
  }

  protected final String name;
  protected final boolean anonymous;

  protected QueryVariable(String name, boolean anonymous) {
    this.name = name;
    this.anonymous = anonymous;
  }

  public String getName() {
    return name;
  }

  /** true when the query gave no name (the name is then generated). */
  public boolean isAnonymous() {
    return anonymous;
  }

  public abstract VariableType getVariableType();

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Objects.equals(name, ((QueryVariable) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return PgqlUtils.printIdentifier(name);
  }
}
