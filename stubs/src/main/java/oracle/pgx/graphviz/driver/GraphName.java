// Stand-in for the visualization server, written from this project's callers: a graph's schema and name.
package oracle.pgx.graphviz.driver;

import java.util.Objects;

public class GraphName {
  private final String schema;
  private final String graphName;

  public GraphName(String schema, String graphName) {
    this.schema = schema;
    this.graphName = graphName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GraphName && Objects.equals(schema, ((GraphName) o).schema)
        && Objects.equals(graphName, ((GraphName) o).graphName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(schema, graphName);
  }

  @Override
  public String toString() {
    return schema + "." + graphName;
  }
}
