// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

public enum TableExpressionType {
  GRAPH_PATTERN, DERIVED_TABLE
}
