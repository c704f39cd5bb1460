// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.metadata;

public class Property {

  private final String name;
  private final String type;

  public Property(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }
}
