package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Label {
  private final String label;
  private final Map<String, Property> properties;

  public Label(String label){
    this.label = label;
    this.properties = new HashMap<>();
  }

  public String getLabel(){
    return this.label;
  }

  public Set<String> getProperties(){
    return this.properties.keySet();
  }

  public void addProperty(Property property){
    // Properties are keyed by name, so adding one with the same name replaces the earlier one.
    properties.put(property.getName(),property);
  }

  public Property getProperty(String propertyName) {
    return properties.get(propertyName);
  }

  public boolean hasProperty(String propertyName) {
    return properties.containsKey(propertyName);
  }


  /**
   * Get the type of a column in a graph's element table, which forms the label
   * @param columnName name of the column
   * @param appendLength whether to append the length to the type
   * @return the column type, or null if no property of this label uses the column
   */
  public String getColumnType(String columnName, boolean appendLength){
    // HashMap iteration order is unspecified, so if several properties map to the same column,
    // which one's type is returned is not fixed.
    for (Property property : properties.values()) {
      if(property.getColumn().getName().equals(columnName))
        return property.getColumn().getType(appendLength);
    }
    return null;
  }
}
