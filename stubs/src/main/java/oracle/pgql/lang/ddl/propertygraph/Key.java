// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlUtils;

public class Key {

  private final List<String> columnNames;

  public Key(List<String> columnNames) {
    this.columnNames = columnNames;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }

  @Override
  public String toString() {
    return "(" + columnNames.stream().map(PgqlUtils::printIdentifier).collect(Collectors.joining(", ")) + ")";
  }
}
