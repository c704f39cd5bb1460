package oracle.pg.rdbms.sqlpgq;

import java.util.Objects;

/**
 * A property of a SQL/PGQ vertex label and the column expression that defines it. Two properties
 * are equal when their names are, since each name becomes one result column.
 */
class SqlPgqProperty {
  private final String name;

  private String columnExpression;

  SqlPgqProperty(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }

  /**
   * Returns the column expression, or null when none was given.
   */
  String getColumnExpression() {
    return columnExpression;
  }

  void setColumnExpression(String columnExpression) {
    this.columnExpression = columnExpression;
  }

  @Override
  public boolean equals(Object o) {
    // columnExpression is not compared. A property with the same name but another expression
    // counts as a duplicate in a set.
    return o instanceof SqlPgqProperty && Objects.equals(name, ((SqlPgqProperty) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
