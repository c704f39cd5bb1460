// Stand-in for the visualization server, written from this project's callers: the kind of a formatted result.
package oracle.pgx.graphviz.formatter;

public enum ResultType {
  NETWORK,
  TABLE
}
