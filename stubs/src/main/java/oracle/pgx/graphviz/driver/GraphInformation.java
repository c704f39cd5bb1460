// Stand-in for the visualization server, written from this project's callers: the labels and properties of one graph.
package oracle.pgx.graphviz.driver;

import java.util.Set;

public interface GraphInformation {
  String getSchema();

  String getGraphName();

  Set<Property> getVertexProperties();

  Set<Property> getEdgeProperties();

  Set<String> getEdgeLabels();

  Set<String> getVertexLabels();
}
