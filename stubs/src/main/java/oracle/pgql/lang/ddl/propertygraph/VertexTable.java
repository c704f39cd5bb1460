// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;

public class VertexTable extends ElementTable {

  public VertexTable(SchemaQualifiedName tableName, String tableAlias, Key key, List<Label> labels) {
    super(tableName, tableAlias, key, labels);
  }

  @Override
  public String toString() {
    return printHead() + printLabels();
  }
}
