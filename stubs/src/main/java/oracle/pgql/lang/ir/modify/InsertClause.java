// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.SchemaQualifiedName;

public class InsertClause implements Modification {

  private final SchemaQualifiedName graphName;
  private final List<AbstractInsertion> insertions;

  public InsertClause(SchemaQualifiedName graphName, List<AbstractInsertion> insertions) {
    this.graphName = graphName;
    this.insertions = insertions;
  }

  /** The INTO graph, null when there is no INTO. */
  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  public List<AbstractInsertion> getInsertions() {
    return insertions;
  }

  @Override
  public ModificationType getModificationType() {
    return ModificationType.INSERT;
  }

  @Override
  public String toString() {
    return "INSERT " + (graphName == null ? "" : "INTO " + graphName + " ")
        + insertions.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
