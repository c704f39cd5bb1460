// Stand-in for the visualization server, written from this project's callers: a vertex of a result graph.
package oracle.pgx.graphviz.formatter;

import java.util.Collection;

public interface Vertex {
  Collection<? extends Property> getProperties();

  Collection<? extends String> getLabels();

  Collection<? extends String> getGroups();
}
