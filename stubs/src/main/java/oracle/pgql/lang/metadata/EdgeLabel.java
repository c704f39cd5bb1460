// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.metadata;

import java.util.List;

public class EdgeLabel {

  private final String label;
  private final List<Property> properties;

  public EdgeLabel(String label, List<Property> properties) {
    this.label = label;
    this.properties = properties;
  }
}
