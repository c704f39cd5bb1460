// Stand-in for the visualization server, written from this project's callers: a graph that holds the vertices and edges it is given.
package oracle.pgx.graphviz.library.graph;

import java.util.Set;

import oracle.pgx.graphviz.formatter.Edge;
import oracle.pgx.graphviz.formatter.Vertex;

public class Graph implements oracle.pgx.graphviz.formatter.Graph {
  private final Set<Vertex> vertices;
  private final Set<Edge> edges;
  private final Set<? extends oracle.pgx.graphviz.formatter.Property> properties;

  public Graph(Set<Vertex> vertices, Set<Edge> edges,
      Set<? extends oracle.pgx.graphviz.formatter.Property> properties) {
    this.vertices = vertices;
    this.edges = edges;
    this.properties = properties;
  }

  public Set<Vertex> getVertices() {
    return vertices;
  }

  public Set<Edge> getEdges() {
    return edges;
  }

  public Set<? extends oracle.pgx.graphviz.formatter.Property> getProperties() {
    return properties;
  }
}
