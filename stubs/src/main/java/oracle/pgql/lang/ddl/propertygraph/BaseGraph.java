// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * One entry of BASE GRAPHS: {@code g [ELEMENT TABLES (t, ...)]} or {@code g ALL ELEMENT TABLES [EXCEPT (t, ...)]}.
 * Element table names are the aliases in the base graph. With neither clause all element tables are taken.
 */
public class BaseGraph {

  private final SchemaQualifiedName graphName;
  private final List<String> elementTables;
  private final List<String> allElementTablesExcept;

  public BaseGraph(SchemaQualifiedName graphName, List<String> elementTables, List<String> allElementTablesExcept) {
    this.graphName = graphName;
    this.elementTables = elementTables;
    this.allElementTablesExcept = allElementTablesExcept;
  }

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  /** The ELEMENT TABLES list, null when all element tables are taken. */
  public List<String> getElementTables() {
    return elementTables;
  }

  /** The EXCEPT list of ALL ELEMENT TABLES EXCEPT, else null. */
  public List<String> getAllElementTablesExcept() {
    return allElementTablesExcept;
  }

  private static String list(List<String> l) {
    return "(" + l.stream().map(PgqlUtils::printIdentifier).collect(Collectors.joining(", ")) + ")";
  }

  @Override
  public String toString() {
    return graphName + (elementTables != null ? " ELEMENT TABLES " + list(elementTables)
        : " ALL ELEMENT TABLES" + (allElementTablesExcept == null ? "" : " EXCEPT " + list(allElementTablesExcept)));
  }
}
