// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/**
 * An edge. For OUTGOING and INCOMING, src/dst are the edge's real source and destination (so
 * (a)<-[e]-(b) has src b, dst a, direction INCOMING); for ANY they are the left and right vertex.
 */
public class QueryEdge extends VertexPairConnection {

  private Direction direction;

  public QueryEdge(QueryVertex src, QueryVertex dst, String name, boolean anonymous, Direction direction) {
    super(src, dst, name, anonymous);
    this.direction = direction;
  }

  public Direction getDirection() {
    return direction;
  }

  public void setDirection(Direction direction) {
    this.direction = direction;
  }

  public boolean isDirected() {
    return direction != Direction.ANY;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EDGE;
  }

  /** Prints the edge as a PGQL pattern. */
  public String toPattern() {
    return "(" + getSrc() + ") -[" + this + "]" + (isDirected() ? "->" : "-") + " (" + getDst() + ")";
  }
}
