// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.metadata;

import java.util.List;

public class VertexLabel {

  private final String label;
  private final List<Property> properties;

  public VertexLabel(String label, List<Property> properties) {
    this.label = label;
    this.properties = properties;
  }
}
