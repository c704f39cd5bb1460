// Stand-in for the visualization server, written from this project's callers: a result's columns and rows.
package oracle.pgx.graphviz.formatter;

import java.util.List;

import javax.annotation.Nonnull;

public interface Table {
  @Nonnull
  List<String> getHeader();

  @Nonnull
  Iterable<List<Object>> getRows();
}
