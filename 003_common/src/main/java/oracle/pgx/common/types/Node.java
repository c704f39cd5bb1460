/*
 * Sentinels for a missing vertex, its table, its string form and labels.
 */
package oracle.pgx.common.types;

import java.util.Collections;
import java.util.Set;

public interface Node {
  int NIL_NODE = -1;
  int NIL_NODE_TABLE = -1;
  String NIL_NODE_STRING = "NIL";
  Set<String> NO_VERTEX_LABELS = Collections.emptySet();
}
