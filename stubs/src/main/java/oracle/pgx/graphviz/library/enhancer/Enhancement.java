// Stand-in for the visualization server, written from this project's callers: a rewritten PGQL query.
package oracle.pgx.graphviz.library.enhancer;

public interface Enhancement {
  /** The rewritten query; its toString() is the PGQL text. */
  Object getQuery();
}
