// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.unnest.RowsPerMatch;

/**
 * A variable-length path between src and dst. Its own inner pattern describes one step: getVertices() is
 * [step source, step destination], getConnections() is [the step's edge], getConstraints() the step's
 * label and WHERE constraints. src/dst follow the same rule as {@link QueryEdge}.
 */
public class QueryPath extends VertexPairConnection {

  private final List<QueryVertex> vertices;
  private List<VertexPairConnection> connections;
  private Set<QueryExpression> constraints;
  private final int minHops;
  private final int maxHops;
  private final PathFindingGoal pathFindingGoal;
  private final int kValue;
  private final Direction direction;
  private RowsPerMatch rowsPerMatch;

  public QueryPath(QueryVertex src, QueryVertex dst, String name, boolean anonymous, List<QueryVertex> vertices,
      List<VertexPairConnection> connections, Set<QueryExpression> constraints, int minHops, int maxHops,
      PathFindingGoal pathFindingGoal, int kValue, Direction direction, RowsPerMatch rowsPerMatch) {
    super(src, dst, name, anonymous);
    this.vertices = vertices;
    this.connections = connections;
    this.constraints = constraints;
    this.minHops = minHops;
    this.maxHops = maxHops;
    this.pathFindingGoal = pathFindingGoal;
    this.kValue = kValue;
    this.direction = direction;
    this.rowsPerMatch = rowsPerMatch;
  }

  public List<QueryVertex> getVertices() {
    return vertices;
  }

  public List<VertexPairConnection> getConnections() {
    return connections;
  }

  public void setConnections(List<VertexPairConnection> connections) {
    this.connections = connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }

  public void setConstraints(Set<QueryExpression> constraints) {
    this.constraints = constraints;
  }

  public int getMinHops() {
    return minHops;
  }

  /** -1 means unbounded. */
  public int getMaxHops() {
    return maxHops;
  }

  public PathFindingGoal getPathFindingGoal() {
    return pathFindingGoal;
  }

  /**
   * SHORTEST: 1 for ANY SHORTEST, k for TOP k SHORTEST, -1 for ALL SHORTEST. REACHES: 1 for ANY, -1 for a
   * plain variable-length pattern (all paths, i.e. reachability).
   */
  public int getKValue() {
    return kValue;
  }

  public Direction getDirection() {
    return direction;
  }

  /** Never null: ONE ROW PER MATCH when the query names none. */
  public RowsPerMatch getRowsPerMatch() {
    return rowsPerMatch;
  }

  public void setRowsPerMatch(RowsPerMatch rowsPerMatch) {
    this.rowsPerMatch = rowsPerMatch;
  }

  public void accept(QueryExpressionVisitor v) {
    v.visit(this);
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.PATH;
  }

  /** Prints the path as a PGQL pattern. */
  public String toPattern() {
    String prefix = pathFindingGoal == PathFindingGoal.SHORTEST
        ? (kValue == 1 ? "ANY SHORTEST " : kValue < 0 ? "ALL SHORTEST " : "TOP " + kValue + " SHORTEST ")
        : (kValue == 1 ? "ANY " : "");
    String edge = connections.isEmpty() ? "" : connections.get(0).toString();
    String quantifier = "{" + minHops + "," + (maxHops < 0 ? "" : maxHops) + "}";
    return prefix + (isAnonymous() ? "" : this + " = ") + "(" + getSrc() + ") -[" + edge + "]"
        + (direction == Direction.ANY ? "-" : "->") + quantifier + " (" + getDst() + ")"
        + (rowsPerMatch == null ? "" : rowsPerMatch.toString());
  }
}
