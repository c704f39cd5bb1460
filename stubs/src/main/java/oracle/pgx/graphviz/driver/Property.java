// Stand-in for the visualization server, written from this project's callers: a property name of a graph's vertices or edges.
package oracle.pgx.graphviz.driver;

import java.util.Objects;

public class Property {
  private final String name;

  public Property(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Property && Objects.equals(name, ((Property) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
