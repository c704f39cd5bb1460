// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

public class DropPropertyGraph implements PgqlStatement {

  private final SchemaQualifiedName graphName;

  public DropPropertyGraph(SchemaQualifiedName graphName) {
    this.graphName = graphName;
  }

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.DROP_PROPERTY_GRAPH;
  }

  @Override
  public String toString() {
    return "DROP PROPERTY GRAPH " + graphName;
  }
}
