// Stand-in for the visualization server, written from this project's callers: a query result as the formatters read it.
package oracle.pgx.graphviz.formatter;

import javax.annotation.Nullable;

public interface EnhancedResultSet {
  String getSchema();

  String getGraphName();

  Table getTable();

  /** The result as a graph, or null when it is only a table. */
  @Nullable
  Graph getGraph();
}
