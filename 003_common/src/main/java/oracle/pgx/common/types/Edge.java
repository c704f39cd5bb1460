/*
 * Sentinels for a missing edge. isValidEdge accepts any id from zero up.
 */
package oracle.pgx.common.types;

public interface Edge {
  long NIL_EDGE = -1;
  int NIL_EDGE_TABLE = -1;
  String NIL_EDGE_STRING = "NIL";
  String NO_EDGE_LABEL = "";

  static boolean isValidEdge(long edgeId) {
    return edgeId > NIL_EDGE;
  }
}
