package oracle.pg.rdbms.sqlpgq;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SQL/PGQ vertex element: its label, its element name (the alias that vertex ids carry as
 * ELEM_TABLE), its key columns and its properties.
 */
class VertexTable {
  private final String label;

  /**
   * Prefix of every vertex id built for this table, and the ELEM_TABLE value the vertex query
   * matches.
   */
  private final String tableAlias;

  private final List<String> columnIds = new ArrayList<>();

  /**
   * SqlPgqProperty is equal by name, so a second property with the same name is dropped and the
   * first one's column expression stays.
   */
  private final Set<SqlPgqProperty> properties = new LinkedHashSet<>();

  VertexTable(String label, String tableAlias) {
    this.label = label;
    this.tableAlias = tableAlias;
  }

  String getLabel() {
    return label;
  }

  String getTableAlias() {
    return tableAlias;
  }

  List<String> getColumnIds() {
    return columnIds;
  }

  Set<SqlPgqProperty> getProperties() {
    return properties;
  }
}
