// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** All MATCH patterns of a query: vertices, connections (edges and paths) and constraints (labels, WHERE). */
public class GraphPattern {

  private Set<QueryVertex> vertices;
  private Set<VertexPairConnection> connections;
  private Set<QueryExpression> constraints;

  public GraphPattern(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints) {
    this.vertices = vertices;
    this.connections = connections;
    this.constraints = constraints;
  }

  public Set<QueryVertex> getVertices() {
    return vertices;
  }

  public Set<VertexPairConnection> getConnections() {
    return connections;
  }

  public void setConnections(Set<VertexPairConnection> connections) {
    this.connections = connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }

  public void setConstraints(Set<QueryExpression> constraints) {
    this.constraints = constraints;
  }

  public void accept(QueryExpressionVisitor v) {
    v.visit(this);
  }

  /** MATCH clauses, one per connection and per unconnected vertex, each with the ON clause given. */
  public String toString(String onClause) {
    List<String> matches = new ArrayList<>();
    Set<QueryVertex> connected = new HashSet<>();
    for (VertexPairConnection c : connections) {
      connected.add(c.getSrc());
      connected.add(c.getDst());
      matches.add("MATCH " + (c instanceof QueryPath ? ((QueryPath) c).toPattern() : ((QueryEdge) c).toPattern())
          + onClause);
    }
    for (QueryVertex v : vertices) {
      if (!connected.contains(v)) {
        matches.add("MATCH (" + v + ")" + onClause);
      }
    }
    String where = constraints.isEmpty() ? ""
        : " WHERE " + constraints.stream().map(c -> "(" + c + ")").collect(Collectors.joining(" AND "));
    return String.join(", ", matches) + where;
  }

  @Override
  public String toString() {
    return toString("");
  }
}
