// Stand-in for the visualization server, written from this project's callers: a vertex that holds what it is given.
package oracle.pgx.graphviz.library.graph;

import java.util.Collection;
import java.util.List;

import oracle.pgx.graphviz.formatter.Property;

public class Vertex implements oracle.pgx.graphviz.formatter.Vertex {
  private final String id;
  private final Collection<String> labels;
  private final List<Property> properties;
  private final Collection<String> groups;

  public Vertex(String id, Collection<String> labels, List<Property> properties, Collection<String> groups) {
    this.id = id;
    this.labels = labels;
    this.properties = properties;
    this.groups = groups;
  }

  public String getId() {
    return id;
  }

  @Override
  public Collection<String> getLabels() {
    return labels;
  }

  @Override
  public List<Property> getProperties() {
    return properties;
  }

  @Override
  public Collection<String> getGroups() {
    return groups;
  }
}
