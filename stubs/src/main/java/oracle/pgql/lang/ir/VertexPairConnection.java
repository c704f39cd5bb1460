// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** An edge or a path between two vertices. */
public abstract class VertexPairConnection extends QueryVariable {

  private QueryVertex src;
  private QueryVertex dst;

  protected VertexPairConnection(QueryVertex src, QueryVertex dst, String name, boolean anonymous) {
    super(name, anonymous);
    this.src = src;
    this.dst = dst;
  }

  public QueryVertex getSrc() {
    return src;
  }

  public QueryVertex getDst() {
    return dst;
  }

  public void setSrc(QueryVertex src) {
    this.src = src;
  }

  public void setDst(QueryVertex dst) {
    this.dst = dst;
  }
}
