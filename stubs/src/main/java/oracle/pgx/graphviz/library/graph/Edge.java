// Stand-in for the visualization server, written from this project's callers: an edge that holds what it is given.
package oracle.pgx.graphviz.library.graph;

import java.util.Collection;
import java.util.List;

import oracle.pgx.graphviz.formatter.Property;

public class Edge implements oracle.pgx.graphviz.formatter.Edge {
  private final String id;
  private final String source;
  private final String target;
  private final boolean directed;
  private final Collection<String> labels;
  private final List<Property> properties;
  private final Collection<String> groups;

  public Edge(String id, String source, String target, boolean directed, Collection<String> labels,
      List<Property> properties, Collection<String> groups) {
    this.id = id;
    this.source = source;
    this.target = target;
    this.directed = directed;
    this.labels = labels;
    this.properties = properties;
    this.groups = groups;
  }

  public String getId() {
    return id;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }

  public boolean isDirected() {
    return directed;
  }

  public Collection<String> getLabels() {
    return labels;
  }

  public List<Property> getProperties() {
    return properties;
  }

  public Collection<String> getGroups() {
    return groups;
  }
}
