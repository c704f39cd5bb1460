// Stand-in for the visualization server, written from this project's callers: the server's rewriter of a PGQL query into one whose result can be drawn.
package oracle.pgx.graphviz.library.enhancer;

import java.util.List;

import oracle.pgx.graphviz.formatter.Pair;

public interface Enhancer {
  /** First: whether the result can be drawn; second: why not, when it cannot. */
  Pair<Boolean, String> checkIfVisualizable();

  List<String> getOriginalHeader();

  Enhancement enhance();
}
