// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.Objects;

/** [schema.]name; the schema is null when the query omits it. */
public class SchemaQualifiedName {

  private String schemaName;
  private String name;

  public SchemaQualifiedName(String schemaName, String name) {
    this.schemaName = schemaName;
    this.name = name;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  public String getName() {
    return name;
  }

  /** With alwaysQuote, every part is double-quoted (usable as SQL text); otherwise as {@link #toString()}. */
  public String toString(boolean alwaysQuote) {
    return (schemaName == null ? "" : PgqlUtils.printIdentifier(schemaName, alwaysQuote) + ".")
        + PgqlUtils.printIdentifier(name, alwaysQuote);
  }

  @Override
  public String toString() {
    return toString(false);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SchemaQualifiedName)) {
      return false;
    }
    SchemaQualifiedName that = (SchemaQualifiedName) o;
    return Objects.equals(schemaName, that.schemaName) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(schemaName, name);
  }
}
