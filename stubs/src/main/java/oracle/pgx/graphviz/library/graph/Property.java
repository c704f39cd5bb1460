// Stand-in for the visualization server, written from this project's callers: a property value of a vertex or edge.
package oracle.pgx.graphviz.library.graph;

public class Property implements oracle.pgx.graphviz.formatter.Property {
  private final String name;
  private final String value;
  /** Held as given; the callers always pass false and its meaning is not known from them. */
  private final boolean flag;

  public Property(String name, String value, boolean flag) {
    this.name = name;
    this.value = value;
    this.flag = flag;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isFlag() {
    return flag;
  }
}
