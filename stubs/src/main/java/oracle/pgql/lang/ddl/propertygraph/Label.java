// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlUtils;

/**
 * LABEL name with its properties: properties is null with PROPERTIES ARE ALL COLUMNS (the default when no
 * properties clause is given), empty with NO PROPERTIES.
 */
public class Label {

  private final String name;
  private List<Property> properties;
  private boolean propertiesAreAllColumns;
  private List<String> propertiesAreAllColumnsExcept;

  public Label(String name, List<Property> properties) {
    this(name, properties, false, null);
  }

  public Label(String name, List<Property> properties, boolean propertiesAreAllColumns,
      List<String> propertiesAreAllColumnsExcept) {
    this.name = name;
    this.properties = properties;
    this.propertiesAreAllColumns = propertiesAreAllColumns;
    this.propertiesAreAllColumnsExcept = propertiesAreAllColumnsExcept;
  }

  public String getName() {
    return name;
  }

  public List<Property> getProperties() {
    return properties;
  }

  public void setProperties(List<Property> properties) {
    this.properties = properties;
  }

  public boolean isPropertiesAreAllColumns() {
    return propertiesAreAllColumns;
  }

  public void setPropertiesAreAllColumns(boolean propertiesAreAllColumns) {
    this.propertiesAreAllColumns = propertiesAreAllColumns;
  }

  /** null when there is no EXCEPT. */
  public List<String> getPropertiesAreAllColumnsExcept() {
    return propertiesAreAllColumnsExcept;
  }

  public void setPropertiesAreAllColumnsExcept(List<String> propertiesAreAllColumnsExcept) {
    this.propertiesAreAllColumnsExcept = propertiesAreAllColumnsExcept;
  }

  @Override
  public String toString() {
    String s = "LABEL " + PgqlUtils.printIdentifier(name);
    if (propertiesAreAllColumns) {
      return s + " PROPERTIES ARE ALL COLUMNS" + (propertiesAreAllColumnsExcept == null ? ""
          : " EXCEPT (" + propertiesAreAllColumnsExcept.stream().map(PgqlUtils::printIdentifier)
              .collect(Collectors.joining(", ")) + ")");
    }
    return s + (properties == null ? "" : properties.isEmpty() ? " NO PROPERTIES"
        : " PROPERTIES (" + properties.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")");
  }
}
